/*
 * Handed out by GetTwoCardInfo after a read; every field starts empty, zero or null, and Zero
 * restores those values.
 */
package com.obdeLor;

/**
 * The parsed card: text fields, the codes of sex and nation, fingerprint and decoded photo.
 */
public class TwoCardInfo {
    public String szSNID = "";
    public String szDNID = "";
    public String szTwoIdNo = "";
    public String szTwoIdName = "";
    public String szTwoIdAddress = "";
    public String szTwoIdValidityPeriodBegin = "";
    public String szTwoIdValidityPeriodEnd = "";
    public String szTwoIdBirthday = "";
    public String szTwoIdBirthdayL = "";     // 长格式出生日期 yyyy年MM月dd日
    public String szTwoIdNation = "";
    /**
     * Numeric nation code: 1 goes with 汉, an unknown code such as 77 keeps its number with the
     * text 未识别, and a blank one gives 0 and empty text.
     */
    public int nTwoIdNation = 0;
    public String szTwoIdSignedDepartment = "";
    public String szTwoIdSex = "";
    public int nTwoIdSex = 0;
    public byte[] arrTwoIdFingerprint = null;
    public String szTwoOtherNO = "";
    public String szTwoSignNum = "";
    public String szTwoRemark1 = "";
    public String szTwoType = "";
    public String szTwoRemark2 = "";
    public byte[] arrTwoIdPhoto = null;     // 解码后的照片，解码库不可用时为 null

    /**
     * A field added above must be reset here too, or Zero no longer gives the state of a new
     * object.
     */
    public void Zero() {
        szSNID = szDNID = szTwoIdNo = szTwoIdName = szTwoIdAddress = "";
        szTwoIdValidityPeriodBegin = szTwoIdValidityPeriodEnd = "";
        szTwoIdBirthday = szTwoIdBirthdayL = szTwoIdNation = szTwoIdSignedDepartment = szTwoIdSex = "";
        szTwoOtherNO = szTwoSignNum = szTwoRemark1 = szTwoType = szTwoRemark2 = "";
        nTwoIdNation = nTwoIdSex = 0;
        arrTwoIdFingerprint = arrTwoIdPhoto = null;
    }
}
