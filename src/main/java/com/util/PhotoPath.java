/*
 * Holds the camera target path that takePicture sets, shared statically and null until the first
 * capture.
 */
package com.util;

public final class PhotoPath
{
    public static String photoPath;
}
