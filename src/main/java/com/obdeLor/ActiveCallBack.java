package com.obdeLor;

/**
 * Receives read progress, user info and device-open failure notices.
 */
public interface ActiveCallBack
{
    void readProgress(int type);

    void setUserInfo(String userinfo);

    void DeviceOpenFailed(boolean isannounce, boolean usbPermission);
}
