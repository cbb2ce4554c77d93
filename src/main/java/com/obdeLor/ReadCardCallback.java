package com.obdeLor;

public interface ReadCardCallback {
    //读卡进度
    public abstract void callBackrReadProgress(int progress);

    //第二代证信息callback
    public abstract void callBackUserInfo(byte[] nZoneData);

    public abstract boolean callBackExtendIdDeviceProcess(Object obj,
                                                          byte[] nTtimeOut);

    public abstract boolean verifyCardData(boolean bInPosition,
                                           byte[] SerialNo);
}
