/*
 * Plain data holder filled by IDCardManager.parseIDCardData. Setters store values as given, and
 * getImageByte returns the stored array itself.
 */
package com.zentatro.idcardlibrary.entity;

/**
 * 二代证信息: 文字字段已解码, 照片为读卡器给出的字节 (wlt 或解码后的图片)
 */
public class IDCardInfo {
    /**
     * Parsed from a 15-char slot and trimmed.
     */
    private String name;
    /**
     * Text from DecodeInfo.decodeSex for a one-digit code.
     */
    private String sex;
    /**
     * Text from DecodeInfo.decodeNation for a two-digit code.
     */
    private String nation;
    /**
     * Eight characters as read, not parsed into a date.
     */
    private String birthday;
    /**
     * Parsed from a 35-char slot.
     */
    private String address;
    /**
     * Parsed from an 18-char slot.
     */
    private String idNumber;
    /**
     * Parsed from a 15-char slot.
     */
    private String sign;
    /**
     * Eight characters, like birthday; endDate has the same width.
     */
    private String startDate;
    private String endDate;
    /**
     * Parsed from the last 18-char slot, which ends at char 128.
     */
    private String newAddress;
    /**
     * Holds the raw photo bytes after parsing; USBIDCardManager then replaces them with the
     * decoded image file's bytes or with null.
     */
    private byte[] imageByte;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getNewAddress() {
        return newAddress;
    }

    public void setNewAddress(String newAddress) {
        this.newAddress = newAddress;
    }

    public byte[] getImageByte() {
        return imageByte;
    }

    public void setImageByte(byte[] imageByte) {
        this.imageByte = imageByte;
    }
}
