/*
 * Fixed-size byte buffers that hold one ID card's fields, the photo and fingerprint data, and a
 * photo length. Zero clears every buffer in place so one instance can be reused between reads.
 * SetPhotoSize can enlarge the photo buffer before it is filled.
 */
package com.obdeLor;

public class TwoCardByteArray {
    /**
     * Sizes are fixed at construction and Zero never reallocates, so code that writes these fields
     * must stay within each array's length.
     */
    public byte[] arrTwoIdName = new byte[30];// 姓名最大30字节
    public byte[] arrTwoIdSex = new byte[2];
    public byte[] arrTwoIdNation = new byte[4];
    public byte[] arrTwoIdBirthday = new byte[16];
    public byte[] arrTwoIdAddress = new byte[70];// 地址最大70字节
    public byte[] arrTwoIdNo = new byte[36];
    public byte[] arrTwoIdSignedDepartment = new byte[30];// 签发机关最大30字节
    public byte[] arrTwoIdValidityPeriodBegin = new byte[16];
    public byte[] arrTwoIdValidityPeriodEnd = new byte[16];
    public byte[] arrTwoIdNewAddress = new byte[70];// 新版地址最大70字节
    /**
     * Default capacity is 4096 bytes, and SetPhotoSize can replace it with a larger array.
     */
    public byte[] arrTwoIdPhoto = new byte[4096];
    /**
     * The actual photo length is kept separately because the photo buffer can be longer than the
     * data in it.
     */
    public int nTwoIdPhotoLen = 0;
    public byte[] arrTwoIdFingerprint = new byte[1024];
    public byte[] arrSNID = new byte[64];
    public byte[] arrDNID = new byte[128];
    public byte[] arrTwoOtherNO = new byte[18];// 其他身份证号
    public byte[] arrTwoSignNum = new byte[4];// 签发次数
    public byte[] arrTwoRemark1 = new byte[6];
    public byte[] arrTwoType = new byte[2];// 卡类型
    public byte[] arrTwoRemark2 = new byte[6];

    public TwoCardByteArray() {}

    /**
     * Clears buffers by writing zeros rather than creating new arrays, so anyone holding a
     * reference to a field array sees the cleared contents.
     */
    public void Zero() {
        //姓名
        for (int i = 0; i < arrTwoIdName.length; i++) {
            arrTwoIdName[i] = 0;
        }

        for (int i = 0; i < arrTwoIdSex.length; i++) {
            arrTwoIdSex[i] = 0;
        }

        for (int i = 0; i < arrTwoIdNation.length; i++) {
            arrTwoIdNation[i] = 0;
        }

        for (int i = 0; i < arrTwoIdBirthday.length; i++) {
            arrTwoIdBirthday[i] = 0;
        }

        for (int i = 0; i < arrTwoIdAddress.length; i++) {
            arrTwoIdAddress[i] = 0;
        }

        for (int i = 0; i < arrTwoIdNo.length; i++) {
            arrTwoIdNo[i] = 0;
        }

        for (int i = 0; i < arrTwoIdSignedDepartment.length; i++) {
            arrTwoIdSignedDepartment[i] = 0;
        }

        for (int i = 0; i < arrTwoIdValidityPeriodBegin.length; i++) {
            arrTwoIdValidityPeriodBegin[i] = 0;
        }

        for (int i = 0; i < arrTwoIdValidityPeriodEnd.length; i++) {
            arrTwoIdValidityPeriodEnd[i] = 0;
        }

        for (int i = 0; i < arrTwoIdNewAddress.length; i++) {
            arrTwoIdNewAddress[i] = 0;
        }

        // Loops over the current length, so a photo buffer enlarged by SetPhotoSize is cleared in
        // full and keeps its larger size.
        for (int i = 0; i < arrTwoIdPhoto.length; i++) {
            arrTwoIdPhoto[i] = 0;
        }

        for (int i = 0; i < arrTwoIdFingerprint.length; i++) {
            arrTwoIdFingerprint[i] = 0;
        }

        for (int i = 0; i < arrSNID.length; i++) {
            arrSNID[i] = 0;
        }

        for (int i = 0; i < arrDNID.length; i++) {
            arrDNID[i] = 0;
        }

        nTwoIdPhotoLen = 0;

        for (int i = 0; i < arrTwoOtherNO.length; i++) {
            arrTwoOtherNO[i] = 0;
        }

        for (int i = 0; i < arrTwoSignNum.length; i++) {
            arrTwoSignNum[i] = 0;
        }

        for (int i = 0; i < arrTwoRemark1.length; i++) {
            arrTwoRemark1[i] = 0;
        }

        for (int i = 0; i < arrTwoType.length; i++) {
            arrTwoType[i] = 0;
        }

        for (int i = 0; i < arrTwoRemark2.length; i++) {
            arrTwoRemark2[i] = 0;
        }
    }

    /**
     * Only grows the buffer. A request of 5000 replaces the 4096-byte array, while 3000 keeps the
     * existing one, and zero or negative sizes change nothing.
     */
    public void SetPhotoSize(int size) {
        // The replacement array is all zeros and any photo bytes held before are lost, so enlarge
        // the buffer before writing the photo into it.
        if(arrTwoIdPhoto.length < size) arrTwoIdPhoto = new byte[size];
    }
}
