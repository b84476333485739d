/*
 * Computes a digest of a byte array with java.security.MessageDigest and renders it as lowercase
 * hexadecimal, returning null when the digest cannot be computed.
 */
package com.quavatro.ingkee.tracker.model;

import java.security.MessageDigest;

/**
 * 文件描述：埋点模块摘要工具
 */

public class TrackerMd5Utils {

    //十六进制字符表
    public static final char[] hexDigits = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    public static String bytesToHexString(byte[] bytes) {
        // 一个byte是8位二进制数，会被转成两个char
        char[] chars = new char[bytes.length * 2];
        int k = 0;
        for (byte aByte : bytes) {
            // The shift and mask keep only bits 4 to 7, so a negative byte such as 0xAB gives 'a'
            // and then 'b' instead of a sign-extended index.
            int high = (aByte >>> 4) & 0xf;
            chars[k++] = hexDigits[high];
            int lower = aByte & 0xf;
            chars[k++] = hexDigits[lower];    // 取低四位值
        }
        return new String(chars);
    }

    /**
     * 对byte数组计算摘要，失败时返回null
     */
    public static String encode(byte[] bytes) {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("");
            md.update(bytes);
            bytes = md.digest();
            resultString = bytesToHexString(bytes); //转成16进制字符串
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

}
