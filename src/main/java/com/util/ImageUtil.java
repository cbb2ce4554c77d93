/*
 * Bitmap helpers for the photo flow. One path decodes a file into an upright bitmap using its Exif
 * orientation. The others encode bitmaps to JPEG bytes, either at full quality or at a quality
 * stepped down until the output is under a size limit.
 */
package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtil
{
    /**
     * @param path 文件路径
     * @return bitmap
     */
    private static Bitmap decodeFile(String path)
    {
        // Returns null when the file is missing or cannot be decoded. The close in finally also
        // catches the null stream left when opening fails.
        Bitmap bm = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(path);
            bm = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException | NullPointerException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                fis.close();
            } catch (IOException | NullPointerException ex)
            {
                ex.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Bitmap --> byte[]
     *
     * @param bm bitmap
     * @return byte[]
     */
    public static byte[] bitmapToBytes(Bitmap bm)
    {
        if (bm == null)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at JPEG quality 100 with no size limit. Closing a ByteArrayOutputStream has no
        // effect.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try
        {
            return baos.toByteArray();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 压缩到指定大小之下
    public static byte[] compressBitmap(Bitmap bmp, int desMaxSize)
    {
        if (bmp == null)
            return null;

        // Encoding starts at quality 100 and drops by 10 each pass, re-encoding the original
        // bitmap after each reset. It stops at quality 10 even if the output is still too large.
        int options = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Size is compared in whole kilobytes by integer division, so with desMaxSize 300 anything
        // under 308224 bytes passes. For example, 900 KB at quality 100, 500 KB at 90 and 280 KB
        // at 80 returns the quality-80 bytes.
        while (baos.toByteArray().length / 1024 > desMaxSize)
        {
            if (options <= 10)
                break;
            baos.reset();
            options -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        try
        {
            return baos.toByteArray();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static int readExifRotation(String filePath)
    {
        int rotate = 0;
        try
        {
            ExifInterface ei = new ExifInterface(filePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations map to degrees. Normal, mirrored or missing
            // orientation, and a failed read, all leave 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return rotate;
    }

    // 获取垂直方向的Bitmap
    public static Bitmap getPortraitBitmap(String picPath)
    {
        Bitmap bm = ImageUtil.decodeFile(picPath);
        if (bm == null)
        {
            return null;
        }

        Matrix matrix = new Matrix();
        // Rotating by 90 or 270 swaps the sides, so a 4000x3000 image tagged ROTATE_90 comes back
        // as 3000x4000. Filtering smooths the resampled pixels.
        matrix.postRotate(readExifRotation(picPath));
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
}
