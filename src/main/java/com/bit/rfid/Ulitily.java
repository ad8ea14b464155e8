/*
 * Static conversions between byte arrays, uppercase hex text, and strings decoded with ISO-8859-1
 * or GBK.
 */
package com.bit.rfid;

import java.nio.charset.Charset;

/**
 * 16进制字符串与字节数组的转换
 */
public class Ulitily {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 每个字节两位大写16进制，无分隔符，如 {0x0A, 0xFF} 得 "0AFF"
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift removes sign extension: byte 0xFF is -1, -1 >> 4 is -1, and
            // & 0x0F gives 15, so the digit is "F".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String byteToHexString(byte b) {
        return byteArrayToHexString(new byte[]{b});
    }

    /**
     * 大小写均可，两位一个字节
     */
    public static byte[] hexStringToByteArray(String hex) {
        // The halved length truncates, so an odd last character is ignored: "ABC" gives the single
        // byte 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps values over 127, so "FF" parses to 255 and is stored as -1.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * 逐字节转成字符（如读写器返回的 ASCII 序列号、证件号）
     */
    public static String byte2String(byte[] data) {
        // ISO-8859-1 maps each byte to the char of the same value, so the string is exactly as
        // long as the array.
        return new String(data, Charset.forName("ISO-8859-1"));
    }

    /**
     * 16进制字符串按 GBK 解码成字符串（银行卡持卡人姓名）
     */
    public static String toStringHex(String hex) {
        return new String(hexStringToByteArray(hex), Charset.forName("GBK"));
    }
}
