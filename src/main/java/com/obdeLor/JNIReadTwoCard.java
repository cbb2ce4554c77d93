/*
 * Bridges Java and the native readTwoCard-lib library. The native methods cover error reporting,
 * server settings, two-card reading, verification codes, app keys and device authorization. The
 * plain Java methods supply device identifiers and forward progress, user info and data packets to
 * a single static ReadCardCallback. Because that callback is static, every instance forwards to
 * whatever object was assigned last, and each forwarder does nothing or returns false while it is
 * null. The identifier helpers mostly report failure as an empty string rather than throwing.
 */
package com.obdeLor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class JNIReadTwoCard {
    private String m_szSN = null;
    /**
     * Set only by the constructor and used by getIMEINo and by the WifiManager fallback of
     * getMacAddress; a null context makes both return early.
     */
    private Context m_thiscontext = null;
    /**
     * Shared by all instances; OTGReadCardAPI.NfcReadCard assigns its reader here after opening
     * the USB device, so the forwarders below reach that reader.
     */
    public static ReadCardCallback m_yzwlCallBack = null;

    static {
        // Runs once at class initialization; none of the native methods can be called unless this
        // load succeeds, and a missing library makes class initialization fail.
        System.loadLibrary("readTwoCard-lib");
    }

    /**
     * Null and empty arrays both count as zero; the loop stops at the first non-zero byte, so
     * {0,0,5} returns false on index 2.
     */
    public static boolean isZero(byte[] bytes) {
        if (bytes == null) {
            return true;
        }

        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Silently dropped when no callback is registered.
     */
    public void callBackrReadProgress(int progress) {
        if (m_yzwlCallBack == null) {
            return;
        }
        m_yzwlCallBack.callBackrReadProgress(progress);
    }

    public void callBackUserInfo(byte[] userinfo) {
        if (m_yzwlCallBack == null) {
            return;
        }
        m_yzwlCallBack.callBackUserInfo(userinfo);
    }

    /**
     * With no registered callback this reports false, so the packet is treated as not verified.
     */
    public boolean callBackProcess(boolean bRead, byte[] dataPacket) {
        if (m_yzwlCallBack == null) {
            return false;
        }
        return m_yzwlCallBack.verifyCardData(bRead, dataPacket);
    }

    /**
     * Returns false without a callback, like callBackProcess.
     */
    public boolean callBackExtendIdDeviceProcess(Object tag, byte[] dataPacket) {
        if (m_yzwlCallBack == null) {
            return false;
        }
        return m_yzwlCallBack.callBackExtendIdDeviceProcess(tag, dataPacket);
    }

    public JNIReadTwoCard(Context context) {
        m_thiscontext = context;
    }

    //获取设备3合1扩展产品库的错误码
    public native int getErrorCode();

    //获取设备3合1扩展产品库的错误信息
    public native String getErrorInfo();

    //提供设置服务器参数及是否传人证信息
    public native void setServerInfo(String serverInfo, boolean isSendFaceInfo);

    //读双芯卡接口函数
    public native boolean getTwoCardInfo(Object tag, Context context, String appKey, TwoCardByteArray tca, boolean isreadCardFullInfo);

    // 获取验证码
    public native int GetVerificationCode(String szMobileNumber);
    // 获取登录密钥
    public native String GetLogonAppKey(String szMobileNumber, String szVerificationCode, String szUseCount);
    //查询登录密钥信息
    public native String FindLogonAppKey(String szMobileNumber, String szPassword);
    //查询App认证次数
    public native int GetAppKeyUseNum(String szAppKey);

    //提供给外部获取BUD设备的备案查询入口
    public native boolean getEpassportDeviceAuth(Context context, String CheckCode);
    //提供给 JAVA 层页面处理返回信息显示
    public native void retEpassportDeviceAuth(boolean isAuth);

    //取得IMEI码
    public String getIMEINo() {
        // Stays empty when the context, the telephony service or the READ_PHONE_STATE grant is
        // missing, or when the lookup throws.
        String ret = "";

        if (m_thiscontext == null) {
            return ret;
        }
        try {
            TelephonyManager telephoneManager =
                    (TelephonyManager) m_thiscontext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephoneManager == null) {
                return ret;
            }

            // Checking the grant first makes a missing permission return an empty string instead
            // of reaching getDeviceId.
            if (ActivityCompat.checkSelfPermission(m_thiscontext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return ret;
            }

            ret = telephoneManager.getDeviceId();
        } catch (Exception ex) {
        }
        return ret;
    }

    // 从系统属性获取设备序列号 只读取第一个属性名
    private String getDeviceSN() {
        String serial = "";

        String[] serialNames = new String[]{
                "ro.boot.serialno",
                "ro.serialno"
        };
        try {
            String value = "";
            try {
                // SystemProperties is not public API, so get(String) is reached by reflection; any
                // reflection failure is printed and leaves value empty.
                Class familyClass = Class.forName("android.os.SystemProperties");
                Method method = familyClass.getMethod("get", String.class);
                value = (String) method.invoke(null, serialNames[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If invoke returns null, isEmpty throws, and the outer catch resets serial to an
            // empty string.
            if (!value.isEmpty()) {
                serial = value;
            }
        } catch (Exception ex) {
            serial = "";
        }
        return serial;
    }

    // 获取设备序列号 优先获取系统属性 读取失败时才使用 Build.SERIAL
    public String getSerialNo() {
        String serial = getDeviceSN();
        if (serial.isEmpty()) {
            // Used only when the system property gave nothing.
            serial = Build.SERIAL;
        }
        return serial;
    }

    // 获取无线方式的MAC地址
    private String getMacAddress1(Context context) {
        String macAddr = "";
        if (context == null) {
            return macAddr;
        }

        // Looks up WifiManager through the application context, not the caller's context.
        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return macAddr;
        }

        WifiInfo info = null;
        try {
            info = wifiManager.getConnectionInfo();
        } catch (Exception ex) {
        }
        if (info == null) {
            // Unlike the other early exits, which return an empty string, this path returns null
            // when no connection info is available.
            return null;
        }
        macAddr = info.getMacAddress();
        return macAddr;
    }

    // 获取无线方式的MAC地址
    private String getMacAddress2() {
        String mac = "";

        try {
            // Reads only the first line of the wlan0 sysfs entry; an IOException is printed and
            // the empty string is kept.
            mac = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address"))).readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return mac;
    }

    // 获取无线方式的MAC地址 只返回 wlan0 的地址
    private static String getMacAddress3() {
        String strMac = "";
        try {
            // Scans every interface but returns only the one named wlan0, so with no wlan0 the
            // result is an empty string.
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }
                StringBuilder res1 = new StringBuilder();
                for (Byte b : macBytes) {
                    // %02X on a Byte prints it unsigned in two uppercase hex digits plus a colon,
                    // e.g. bytes {0x02, 0xAB} become "02:AB:" before the trim below.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon, turning "02:AB:" into "02:AB".
                    res1.deleteCharAt(res1.length() - 1);
                }
                String mac = res1.toString();
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    return mac;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMac;
    }

    // 获取无线方式的MAC地址
    public String getMacAddress() {
        // Tries the sources in order: the NetworkInterface scan, then the sysfs file, then
        // WifiManager; each later source runs only when the earlier result is empty.
        String mac = getMacAddress3();
        if (mac.isEmpty()) {
            mac = getMacAddress2();
            if (mac.isEmpty()) {
                mac = getMacAddress1(m_thiscontext);
            }
        }
        return mac;
    }
}
