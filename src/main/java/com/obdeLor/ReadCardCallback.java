/*
 * Callback interface a card reader calls to report read progress, hand over raw ID card info
 * bytes, and pass data packets on for handling or verification.
 */
package com.obdeLor;

public interface ReadCardCallback {
    //读卡进度
    public abstract void callBackrReadProgress(int progress);

    //第二代证信息callback
    public abstract void callBackUserInfo(byte[] info);

    public abstract boolean callBackExtendIdDeviceProcess(Object tag,
                                                          byte[] dataPacket);

    public abstract boolean verifyCardData(boolean bRead,
                                           byte[] dataPacket);
}
