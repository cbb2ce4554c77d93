package com.ivsign.android.IDCReader;

/**
 * Stand-in for the vendor's photo decoder, which can't be had here. wltInit is its licence check
 * (base.dat and license.lic in the folder given): this stand-in always refuses it, so no photo is
 * ever decoded.
 */
public class IDCReaderSDK {
    /** Returns 0 when the licence is accepted; the stand-in always refuses with -1. */
    public static int wltInit(String dir) {
        return -1;
    }

    /** Returns 1 when the photo is decoded; without a licence it never is. */
    public static int wltGetBMP(byte[] wlt, byte[] key) {
        return 0;
    }
}
