/*
 * Callback contract for reporting read progress, user information and device-open failures.
 */
package com.obdeLor;

public interface ActiveCallBack
{
    void readProgress(int progress);

    void setUserInfo(String userinfo);

    void DeviceOpenFailed(boolean nfc, boolean usb);
}
