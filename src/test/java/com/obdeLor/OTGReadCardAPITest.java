/*
 * Drives OTGReadCardAPI against ShadowCardReaderConnection, the IdCard bytes placed on the reader,
 * and ShadowJNIReadTwoCard, which holds the reads given per AppKey and the server list it was
 * sent. Each test opens the API with chosen NFC and USB states and places a card built by card().
 * It then checks the return code, the parsed and raw card data, the callback reports and
 * GetErrorCode. These classes keep static state, so the After method clears the card and the
 * library after every test.
 */
package com.obdeLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IdCard;
import stubs.ShadowCardReaderConnection;
import stubs.ShadowJNIReadTwoCard;

@RunWith(RobolectricTestRunner.class)
public class OTGReadCardAPITest {
    private static final String KEY = "APPKEY-1";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ArrayList<Integer> progress = new ArrayList<>();
    private final ArrayList<String> userInfo = new ArrayList<>();
    private final ArrayList<String> opened = new ArrayList<>();

    /**
     * Records every report in order, so a test can check the last progress, the last user info
     * string and the channel flags of each open.
     */
    private final ActiveCallBack callBack = new ActiveCallBack() {
        public void readProgress(int rate) {
            progress.add(rate);
        }

        public void setUserInfo(String info) {
            userInfo.add(info);
        }

        public void DeviceOpenFailed(boolean nfc, boolean usb) {
            opened.add(nfc + "," + usb);
        }
    };

    @After
    public void takeCardAwayAndResetLibrary() {
        IdCard.present(null);
        ShadowJNIReadTwoCard.reset();
    }

    /**
     * The API calls DeviceOpenFailed with flags equal to the nfc and usb given here: open(false,
     * false) gives false,false and open(true, true) gives true,true.
     */
    private OTGReadCardAPI open(boolean nfc, boolean usb) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(nfc);
        if (usb) {
            ShadowCardReaderConnection.attach(context);
        }
        return new OTGReadCardAPI(context, callBack, true);
    }

    /** A card's bytes: its UTF-16LE text record in the field sizes of TwoCardByteArray, then the photo. */
    private static byte[] card(String nation) {
        // The fields are name, sex, nation, birthday, address, number, department, start and end.
        // Their sizes are 30, 2, 4, 16, 70, 36, 30, 16 and 16 bytes, which makes 220 bytes of
        // text, then zeros up to 256, then 1024 photo bytes.
        String[] fields = {"张三", "1", nation, "19900101", "北京市东城区正义路1号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20400101"};
        int[] sizes = {30, 2, 4, 16, 70, 36, 30, 16, 16};
        byte[] file = new byte[256 + 1024];
        // pos moves by the field's size after each copy, so shorter text stays zero-padded and an
        // empty nation copies nothing.
        for (int i = 0, pos = 0; i < fields.length; pos += sizes[i++]) {
            byte[] text = fields[i].getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(text, 0, file, pos, text.length);
        }
        // Byte i holds i cut to 8 bits, so file[256] is 0 and file[257] is 1; a photo copied from
        // a wrong offset would not match.
        for (int i = 256; i < file.length; i++) {
            file[i] = (byte) i;
        }
        return file;
    }

    private static Intent tagIntent(boolean nfcB) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        // Tech 2 is NfcB and 1 is NfcA; the NfcB extras give an NfcB object the data it reads from
        // the tag.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{nfcB ? 2 : 1}, new Bundle[]{extras}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Codes in the card map to text: sex 1 gives 男, and nation 01 gives 汉 with number 1. The
     * birthday also gets its long form. The photo stays null because IDCReaderSDK refuses its
     * licence, while the raw copy keeps the photo's 1024 bytes up to nTwoIdPhotoLen.
     */
    private void assertCardRead(OTGReadCardAPI api) {
        TwoCardInfo info = api.GetTwoCardInfo();
        assertEquals("张三", info.szTwoIdName);
        assertEquals("男", info.szTwoIdSex);
        assertEquals(1, info.nTwoIdSex);
        assertEquals("汉", info.szTwoIdNation);
        assertEquals(1, info.nTwoIdNation);
        assertEquals("19900101", info.szTwoIdBirthday);
        assertEquals("1990年01月01日", info.szTwoIdBirthdayL);
        assertEquals("北京市东城区正义路1号", info.szTwoIdAddress);
        assertEquals("110101199001011234", info.szTwoIdNo);
        assertEquals("北京市公安局东城分局", info.szTwoIdSignedDepartment);
        assertEquals("20200101", info.szTwoIdValidityPeriodBegin);
        assertEquals("20400101", info.szTwoIdValidityPeriodEnd);
        assertNull(info.arrTwoIdPhoto);
        TwoCardByteArray raw = api.GetTwoCardArrayInfo();
        assertArrayEquals(Arrays.copyOfRange(card("01"), 0, 30), raw.arrTwoIdName);
        assertArrayEquals(Arrays.copyOfRange(card("01"), 256, 1280), Arrays.copyOf(raw.arrTwoIdPhoto, raw.nTwoIdPhotoLen));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        String last = userInfo.get(userInfo.size() - 1);
        // The last user info string starts with the raw fields joined by commas and ends in a
        // colon and digits.
        assertTrue(last, last.startsWith("张三,1,01,19900101,") && last.matches("(?s).*:\\d+"));
    }

    @Test
    public void openReportsEachChannel() throws Exception {
        OTGReadCardAPI api = open(false, false);
        assertEquals("V1.0.0", api.GetVersion());
        // Before any read the error code is -1 and the text empty.
        assertEquals(-1, api.GetErrorCode());
        assertEquals("", api.GetErrorInfo());
        open(true, true);
        assertEquals(Arrays.asList("false,false", "true,true"), opened);
    }

    @Test
    public void setServerInfoSendsThePrimaryListAsJson() throws Exception {
        Serverinfo primary = new Serverinfo();
        primary.szIP = "127.0.0.1";
        primary.nPort = 9000;
        open(false, false).setServerInfo(new ArrayList<>(Arrays.asList(primary)), new ArrayList<>(), true);
        // Only the first list reaches the library, as a JSON array of ip and port objects.
        assertEquals("[{\"ip\":\"127.0.0.1\",\"port\":9000}]", ShadowJNIReadTwoCard.getServerInfo());
    }

    @Test
    public void readsCardThroughUsbReader() throws Exception {
        OTGReadCardAPI api = open(false, true);
        IdCard.present(card("01"));
        ShadowJNIReadTwoCard.giveReads(KEY, 2);
        assertEquals(90, api.NfcReadCard(KEY, "请放卡", null, eCardType.eTwoGeneralCard, "", true));
        assertCardRead(api);
        // Two reads given and one used: GetAppKeyUseNum reports the reads left.
        assertEquals(1, api.GetAppKeyUseNum(KEY));
        // The decoder's resources are absent here: a failed copy leaves no empty file to pass for one later.
        assertFalse(new File(context.getFilesDir(), "base.dat").exists());
    }

    @Test
    public void readsCardOverNfc() throws Exception {
        OTGReadCardAPI api = open(true, false);
        IdCard.present(card("01"));
        ShadowJNIReadTwoCard.giveReads(KEY, 1);
        // With no USB reader the read goes through the NfcB tag in the Intent, and eUnKwon lets
        // the API detect the type.
        assertEquals(90, api.NfcReadCard(KEY, "请放卡", tagIntent(true), eCardType.eUnKwon, "", true));
        assertCardRead(api);
    }

    @Test
    public void cardFieldRulesAndFailedReads() throws Exception {
        OTGReadCardAPI api = open(true, true);
        ShadowJNIReadTwoCard.giveReads(KEY, 5);
        IdCard.present(card("77"));
        assertEquals(90, api.NfcReadCard(KEY, "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals("未识别", api.GetTwoCardInfo().szTwoIdNation);
        assertEquals(77, api.GetTwoCardInfo().nTwoIdNation);
        IdCard.present(card(""));
        assertEquals(90, api.NfcReadCard(KEY, "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals("", api.GetTwoCardInfo().szTwoIdNation);
        assertEquals(0, api.GetTwoCardInfo().nTwoIdNation);

        // An NfcA tag is refused with 41. So is a card cut to 100 bytes, which leaves error code
        // 3, and no card at all, which leaves code 2.
        assertEquals(41, api.NfcReadCard(KEY, "", tagIntent(false), eCardType.eTwoGeneralCard, "", true));
        IdCard.present(Arrays.copyOf(card("01"), 100));
        assertEquals(41, api.NfcReadCard(KEY, "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals(3, api.GetErrorCode());
        IdCard.present(null);
        assertEquals(41, api.NfcReadCard(KEY, "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals(2, api.GetErrorCode());
        assertEquals("读卡器无应答", api.GetErrorInfo());
        // Five reads were given and two reads were good, so 5 - 2 = 3 are left; failed reads cost
        // nothing.
        assertEquals(3, api.GetAppKeyUseNum(KEY));
    }

    @Test
    public void cardType() throws Exception {
        OTGReadCardAPI api = open(false, true);
        assertEquals(eCardType.eUnKwon, api.GetCardType());
        // No card is placed, yet asking for detection sets the type to eTwoGeneralCard; the read's
        // result is not checked.
        api.NfcReadCard(KEY, "", null, eCardType.eUnKwon, "", true);
        assertEquals(eCardType.eTwoGeneralCard, api.GetCardType());
        assertEquals(eCardType.eTwoGeneralCard, api.GetCardType(tagIntent(true)));
    }

    @Test
    public void unpaidReadIsRefusedWithErrorCodeAndText() throws Exception {
        OTGReadCardAPI api = open(false, true);
        IdCard.present(card("01"));
        // UNPAID was never given reads, so the read fails with code 1.
        assertEquals(41, api.NfcReadCard("UNPAID", "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals(1, api.GetErrorCode());
        assertEquals("AppKey无可用读卡次数", api.GetErrorInfo());
    }

    @Test
    public void appKeyAccountAnswersUnpaid() throws Exception {
        OTGReadCardAPI api = open(false, true);
        // The account calls all answer 0 or an empty string and leave error code 6.
        assertEquals(0, api.GetVerificationCode("13800000000"));
        assertEquals("", api.GetLogonAppKey("13800000000", "1234", "10"));
        assertEquals("", api.FindLogonAppKey("13800000000", "0"));
        assertEquals(0, api.GetAppKeyUseNum(KEY));
        assertEquals(6, api.GetErrorCode());
    }

    @Test
    public void deviceFilingIsRefused() throws Exception {
        OTGReadCardAPI api = open(false, true);
        // Device filing answers false and leaves code 7.
        assertFalse(api.getEpassportDeviceAuth("operator"));
        api.retEpassportDeviceAuth(false);
        assertEquals(7, api.GetErrorCode());
    }

    @Test
    public void releaseClosesTheReaderAndTheNextReadOpensItAgain() throws Exception {
        OTGReadCardAPI api = open(false, true);
        api.setServerInfo(new ArrayList<>(), new ArrayList<>(), false);
        // release resets the error code to -1; the next read reopens the reader and sets 0 on
        // success.
        api.release();
        assertEquals(-1, api.GetErrorCode());
        IdCard.present(card("01"));
        ShadowJNIReadTwoCard.giveReads(KEY, 1);
        assertEquals(90, api.NfcReadCard(KEY, "", null, eCardType.eTwoGeneralCard, "", true));
        assertEquals(0, api.GetErrorCode());
    }

    @Test
    public void deviceIdentity() {
        JNIReadTwoCard jni = new JNIReadTwoCard(context);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // Without READ_PHONE_STATE the IMEI is empty; once the permission is granted it is the id
        // set on TelephonyManager.
        assertEquals("", jni.getIMEINo());
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", jni.getIMEINo());
        assertEquals(Build.SERIAL, jni.getSerialNo());
        // The MAC address is six upper-case hex pairs joined by colons.
        assertTrue(jni.getMacAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }
}
