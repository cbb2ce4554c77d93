/*
 * Checks ImageUtil's photo handling: reading a JPEG turned upright by its EXIF orientation, and
 * compressing a bitmap to a target size in KB.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void portraitBitmapTurnsExifRotationUpright() throws Exception {
        Bitmap landscape = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ImageUtil.bitmapToBytes(landscape));
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The tag is written after the JPEG, so only EXIF asks for the 90-degree turn: the 60 x 20
        // image must come back 20 x 60.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap upright = ImageUtil.getPortraitBitmap(file.getPath());
        assertEquals(20, upright.getWidth());
        assertEquals(60, upright.getHeight());
        assertNull(ImageUtil.getPortraitBitmap(new File(folder.getRoot(), "missing.jpg").getPath()));
    }

    @Test
    public void compressBitmapLandsUnderTheGivenSize() {
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Gradients plus random blue noise, with a fixed seed, make a picture that JPEG cannot
        // shrink far, so it starts above 40 KB.
        Random random = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bmp.setPixel(x, y, Color.rgb(x % 256, y % 256, random.nextInt(64)));
            }
        }
        assertTrue(ImageUtil.bitmapToBytes(bmp).length > 40 * 1024);
        // A target of 20 must end under 21 KB, which allows 1 KB of slack; null in gives null out.
        assertTrue(ImageUtil.compressBitmap(bmp, 20).length < 21 * 1024);
        assertNull(ImageUtil.compressBitmap(null, 20));
        assertNull(ImageUtil.bitmapToBytes(null));
    }
}
