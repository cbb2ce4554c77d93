/*
 * Wraps a TwoGeneralCardReader built from the caller's context and callback and exposes reading,
 * card-type, error and key-service calls on it. NfcReadCard drives a read. When no NFC intent is
 * given and the USB connection or endpoints are missing, it opens the USB device, marks the reader
 * ready, resets its card info, registers the reader as the static JNIReadTwoCard callback and
 * reapplies the stored server settings. It then picks a card type and retries readCard. Calls that
 * reach native error or authorization functions require deviceReady, which release clears after
 * closing the USB connection.
 */
package com.obdeLor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Front end over TwoGeneralCardReader. Most methods return a sentinel value instead of throwing.
 */
public class OTGReadCardAPI {
    private TwoGeneralCardReader reader = null;
    private ActiveCallBack detectDevicecallBack = null;

    public String GetVersion() {
        // Fixed string, independent of the native library.
        return "V1.0.0";
    }

    public OTGReadCardAPI(Context context, ActiveCallBack detectDevicecallBack, boolean isAnnounce) {
        // The reader receives the same callback stored below; isAnnounce is not passed on.
        reader = new TwoGeneralCardReader(context, detectDevicecallBack);
        this.detectDevicecallBack = detectDevicecallBack;
    }

    public void setServerInfo(
            ArrayList<Serverinfo> lstPrimaryServerInfo,
            ArrayList<Serverinfo> lstSecondaryServerInfo,
            boolean isSendFaceInfo) {
        if (reader == null) {
            return;
        }
        // Does nothing when no reader exists; the lists are forwarded unchanged.
        reader.setServerInfo(lstPrimaryServerInfo, lstSecondaryServerInfo, isSendFaceInfo);
    }

    public String GetErrorInfo() {
        if (reader == null) {
            return "";
        }
        // Before a successful USB open, or after release, this yields an empty string rather than
        // asking the native layer.
        if (!reader.deviceReady) {
            return "";
        }
        if (reader.jniReader == null) {
            return "";
        }
        return reader.jniReader.getErrorInfo();
    }

    public int GetErrorCode() {
        if (reader == null) {
            return -1;
        }
        // -1 covers a missing reader, a device that is not ready and a missing native bridge
        // alike.
        if (!reader.deviceReady) {
            return -1;
        }
        if (reader.jniReader == null) {
            return -1;
        }
        return reader.jniReader.getErrorCode();
    }

    /**
     * 读卡，最多尝试 3 次。成功返回 90，失败返回 41。
     */
    public int NfcReadCard(
            String AppKey,
            String altMessage,
            Intent intent,
            eCardType cardtype,
            String sCardAuthKey,
            boolean isu10cardbiginfo) {
        try {
            // Each pass repeats setup and reading, so three failed reads (any result other than
            // 90) fall through to 41.
            for (int i = 0; i < 3; i++) {
                if (reader == null) {
                    continue;
                }
                // 非 NFC 方式且设备未就绪时，先打开设备并初始化
                if (intent == null
                        && (reader.usbConnection == null || reader.readEndpoint == null || reader.writeEndpoint == null)
                        && reader.openUsbDevice()) {
                    reader.deviceReady = true;
                    reader.cardInfo = new TwoCardInfo();
                    // Points the shared static callback at this reader so native read events reach
                    // it.
                    JNIReadTwoCard.m_yzwlCallBack = reader;
                    reader.setServerInfo(reader.primaryServers, reader.backupServers, reader.serverEnabled);
                }
                eCardType type;
                // eUnKwon asks the reader to detect the type from the intent; any other value is
                // used as given.
                if (cardtype == eCardType.eUnKwon) {
                    type = reader.detectCardType(intent);
                } else {
                    type = cardtype;
                }
                // Stored so GetCardType() later reports the type used for this read.
                reader.cardType = type;
                if (reader.readCard(AppKey, intent) == 90) {
                    return 90;
                }
            }
        } catch (Exception ex) {
            // An exception ends all remaining attempts at once.
            return 41;
        }
        return 41;
    }

    /**
     * 释放设备参数及资源。
     */
    public void release() {
        if (reader == null) {
            return;
        }
        if (reader.usbConnection != null) {
            // Closing and nulling the connection means the next USB-path NfcReadCard reopens the
            // device.
            reader.usbConnection.close();
            reader.usbConnection = null;
        }
        // Cleared so error, code and authorization calls return their sentinels until the device
        // is reopened.
        reader.deviceReady = false;
    }

    /**
     * 获取卡片类型。
     */
    public eCardType GetCardType() {
        try {
            if (reader != null) {
                // Returns the type recorded by the last NfcReadCard call, which may be null if no
                // read has happened yet.
                return reader.cardType;
            }
        } catch (Exception ex) {

        }
        return eCardType.eUnKwon;
    }

    /**
     * 获取卡片类型。
     */
    public eCardType GetCardType(Intent intent) {
        try {
            if (reader != null) {
                // Detects from the given intent without changing the stored cardType.
                return reader.detectCardType(intent);
            }
        } catch (Exception ex) {

        }
        return eCardType.eUnKwon;
    }

    /**
     * 获取读卡信息
     */
    public TwoCardInfo GetTwoCardInfo() {
        try {
            if (reader == null) {
                return null;
            }
            // This is the object NfcReadCard replaces with a fresh TwoCardInfo each time it opens
            // the USB device.
            return reader.cardInfo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 获取读二代卡byte数组文档字段信息
     */
    public TwoCardByteArray GetTwoCardArrayInfo() {
        try {
            if (reader == null) {
                return null;
            }
            // Returns the reader's raw byte-array record as it currently stands, without copying.
            return reader.rawCardData;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 获取验证码
     *
     * @param Mobile
     * @return 请求成功：正整数 其中 0 表示并发数已到上限
     */
    public int GetVerificationCode(String Mobile) {
        try {
            if (reader == null) {
                // -3 means no reader or an exception, and -1 means no native bridge, both distinct
                // from the native results.
                return -3;
            }
            if (reader.jniReader != null) {
                return reader.jniReader.GetVerificationCode(Mobile);
            }
            return -1;
        } catch (Exception ex) {
            return -3;
        }
    }

    /**
     * 获取Appkey
     * */
    public int GetAppKeyUseNum(String szAppkey)
    {
        // Returns 0 when the native bridge is absent.
        if (reader.jniReader != null) {
            return reader.jniReader.GetAppKeyUseNum(szAppkey);
        }
        return 0;
    }

    /**
     * 获取登录密钥
     *
     * @param Mobile           手机号码
     * @param VerificationCode 验证码
     * @param PurchaseCount    此次购买认证次数
     * @return 返回模块需要的AppKey
     */
    public String GetLogonAppKey(String Mobile, String VerificationCode, String PurchaseCount) {
        try {
            if (reader == null) {
                // Every failure path returns an empty string, so callers cannot tell a failure
                // from an empty key.
                return "";
            }
            if (reader.jniReader != null) {
                return reader.jniReader.GetLogonAppKey(Mobile, VerificationCode, PurchaseCount);
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 查询登录密钥信息
     *
     * @param Mobile
     * @param PassporType
     * @return 查询请求成功: "appkey:剩余次数"
     */
    public String FindLogonAppKey(String Mobile, String PassporType) {
        // Failures return an empty string, like GetLogonAppKey.
        try {
            if (reader == null) {
                return "";
            }
            if (reader.jniReader != null) {

                return reader.jniReader.FindLogonAppKey(Mobile, PassporType);
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 触发国密协议算法库备案获取授权文件
     *
     * @param operatorName 运营商标识名称0
     */
    public boolean getEpassportDeviceAuth(String operatorName) {
        try {
            if (reader == null) {
                return false;
            }
            // Requires a ready device and passes the reader's own stored context, not a
            // caller-supplied one.
            if (reader.deviceReady) {
                if (reader.jniReader != null) {
                    return reader.jniReader.getEpassportDeviceAuth(reader.m_thiscontext, operatorName);
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 触发国密协议算法库备案获取授权文件
     *
     * @param isAuthOk 授权返回校验结果1
     */
    public void retEpassportDeviceAuth(boolean isAuthOk) {
        try {
            if (reader == null) {
                return;
            }
            // When the device is not ready the result is dropped without notice, and exceptions
            // are swallowed.
            if (reader.deviceReady) {
                if (reader.jniReader != null) {
                    reader.jniReader.retEpassportDeviceAuth(isAuthOk);
                }
            }
        } catch (Exception ex) {
        }
    }
}
