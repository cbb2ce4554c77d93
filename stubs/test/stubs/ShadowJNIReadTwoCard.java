package stubs;

import android.content.Context;

import com.obdeLor.JNIReadTwoCard;
import com.obdeLor.TwoCardByteArray;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library readTwoCard-lib, which can't be had here: a Robolectric shadow
 * of JNIReadTwoCard that skips loadLibrary and implements its native methods. Its billing,
 * sign-in and licence services answer unpaid or refuse; only a test's own call to giveReads lets
 * a key read.
 *
 * Its frame layout, its own: the card holds 1280 bytes, the 256-byte UTF-16LE text record
 * (name 30, sex 2, nation 4, birthday 16, address 70, number 36, department 30, validity from 16,
 * to 16, the rest 36) and the 1024-byte photo. They are read in chunks of 60 with the command
 * READ BINARY {0x80, 0xB0, offset high, offset low, 60 or less}; the card answers the bytes and
 * 0x90 0x00.
 * - USB (device null): JNIReadTwoCard.callBackProcess(false, packet) writes {5, command, zeros};
 *   callBackProcess(true, packet) reads the answer frame {n, answer(n), zeros}, which
 *   verifyCardData hands back shifted by one behind the frame length: {64, n, answer(n), ...}.
 * - NFC (device an NfcB): callBackExtendIdDeviceProcess(tag, packet) sends {5, command} and hands
 *   back {n, answer(n)}.
 */
@Implements(JNIReadTwoCard.class)
public class ShadowJNIReadTwoCard {
    static final int TEXT_SIZE = 256, PHOTO_SIZE = 1024, CHUNK = 60;

    private static final Map<String, Integer> reads = new HashMap<>();
    private static int errorCode = 0;
    private static String errorInfo = "";
    private static String serverInfo;

    @RealObject
    private JNIReadTwoCard realObject;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("readTwoCard-lib") is not called: this shadow is the library.
    }

    /** The library's state is global, as a native library's is; tests reset it after each test. */
    @Resetter
    public static void reset() {
        reads.clear();
        errorCode = 0;
        errorInfo = "";
        serverInfo = null;
    }

    /** A test's own call: the billing service lets this key read count more cards. */
    public static void giveReads(String appKey, int count) {
        reads.put(appKey, count);
    }

    /** The server list, as JSON, that setServerInfo gave the library last. */
    public static String getServerInfo() {
        return serverInfo;
    }

    @Implementation
    protected int getErrorCode() {
        return errorCode;
    }

    @Implementation
    protected String getErrorInfo() {
        return errorInfo;
    }

    @Implementation
    protected void setServerInfo(String json, boolean isSendFaceInfo) {
        serverInfo = json;
    }

    @Implementation
    protected boolean getTwoCardInfo(Object device, Context context, String appKey, TwoCardByteArray tca, boolean full) {
        int left = reads.getOrDefault(appKey, 0);
        if (left <= 0) {
            return fail(1, "AppKey无可用读卡次数");
        }
        byte[] file = new byte[TEXT_SIZE + PHOTO_SIZE];
        for (int offset = 0; offset < file.length; offset += CHUNK) {
            int length = Math.min(CHUNK, file.length - offset);
            byte[] packet = new byte[256];
            packet[0] = 5;
            packet[1] = (byte) 0x80;
            packet[2] = (byte) 0xB0;
            packet[3] = (byte) (offset >> 8);
            packet[4] = (byte) offset;
            packet[5] = (byte) length;
            int at;
            if (device == null) {
                if (!realObject.callBackProcess(false, packet) || !realObject.callBackProcess(true, packet)) {
                    return fail(2, "读卡器无应答");
                }
                at = 1;
            } else {
                if (!realObject.callBackExtendIdDeviceProcess(device, packet)) {
                    return fail(2, "读卡器无应答");
                }
                at = 0;
            }
            if ((packet[at] & 0xFF) != length + 2
                    || packet[at + 1 + length] != (byte) 0x90 || packet[at + 2 + length] != 0) {
                return fail(3, "卡片应答错误");
            }
            System.arraycopy(packet, at + 1, file, offset, length);
            realObject.callBackrReadProgress((offset + length) * 100 / file.length);
        }

        tca.Zero();
        byte[][] fields = {tca.arrTwoIdName, tca.arrTwoIdSex, tca.arrTwoIdNation, tca.arrTwoIdBirthday,
                tca.arrTwoIdAddress, tca.arrTwoIdNo, tca.arrTwoIdSignedDepartment,
                tca.arrTwoIdValidityPeriodBegin, tca.arrTwoIdValidityPeriodEnd};
        StringJoiner text = new StringJoiner(",");
        int pos = 0;
        for (byte[] field : fields) {
            System.arraycopy(file, pos, field, 0, field.length);
            text.add(new String(field, StandardCharsets.UTF_16LE).trim());
            pos += field.length;
        }
        System.arraycopy(file, pos, tca.arrTwoIdNewAddress, 0, TEXT_SIZE - pos);
        tca.SetPhotoSize(PHOTO_SIZE);
        System.arraycopy(file, TEXT_SIZE, tca.arrTwoIdPhoto, 0, PHOTO_SIZE);
        tca.nTwoIdPhotoLen = PHOTO_SIZE;
        realObject.callBackUserInfo(text.toString().getBytes(StandardCharsets.UTF_8));

        reads.put(appKey, left - 1);
        errorCode = 0;
        errorInfo = "";
        return true;
    }

    private static boolean fail(int code, String info) {
        errorCode = code;
        errorInfo = info;
        return false;
    }

    /** Sign-in service: no text message can be sent from here, so no code is issued. */
    @Implementation
    protected int GetVerificationCode(String mobile) {
        fail(4, "验证码服务不可用");
        return 0;
    }

    /** Purchase: answered unpaid, so no key is issued. */
    @Implementation
    protected String GetLogonAppKey(String mobile, String verificationCode, String useCount) {
        fail(5, "未支付，未发放AppKey");
        return "";
    }

    /** No key was ever bought here, so none is found. */
    @Implementation
    protected String FindLogonAppKey(String mobile, String password) {
        fail(6, "未找到AppKey");
        return "";
    }

    @Implementation
    protected int GetAppKeyUseNum(String appKey) {
        return reads.getOrDefault(appKey, 0);
    }

    /** Licence: the authorisation file is never granted. */
    @Implementation
    protected boolean getEpassportDeviceAuth(Context context, String checkCode) {
        return fail(7, "设备备案授权被拒绝");
    }

    @Implementation
    protected void retEpassportDeviceAuth(boolean isAuth) {
        // The app's answer to the filing request: nothing here reads it, since filing always refuses.
    }
}
