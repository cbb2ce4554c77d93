/*
 * Launches the system camera so that it writes a full-size photo into a new app-specific file. The
 * file's absolute path is kept in a static field, which the caller reads through
 * getCurrentPhotoPath once takeCamera returns. The path is shared across the process and is
 * overwritten by every call that creates a file.
 */
package com.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GASystemCamera
{
    private static String currentPhotoPath;

    public static String getCurrentPhotoPath()
    {
        return currentPhotoPath;
    }

    public static void takeCamera(Activity activity, int requestCode)
    {
        // 首先创建intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置自动对焦
        intent.putExtra("autofocus", true);
        intent.putExtra("fullScreen", true);
        intent.putExtra("showActionIcons", false);

        // 获取文件输出路径
        File photoFile = null;
        try
        {
            // Names follow JPEG_yyyyMMdd_HHmmss_, then the random part and ".jpg" that
            // createTempFile adds, so two shots in the same second still get distinct files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File albumF = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(imageFileName, ".jpg", albumF);
            currentPhotoPath = photoFile.getAbsolutePath();
        }
        catch (IOException e)
        {
            // Error occurred while creating the File
        }

        // 在新建的文件photoFile中输出图片
        if (photoFile != null)
        {
            // The camera app writes through this content URI. The authority string has to match a
            // FileProvider declared for the app, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(activity,
                    "com.android.obdelor.myapplication.fileprovider",
                    photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // If no app handles the capture intent, nothing is launched and no result arrives,
            // although the empty file already exists.
            if (intent.resolveActivity(activity.getPackageManager()) != null)
            {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
