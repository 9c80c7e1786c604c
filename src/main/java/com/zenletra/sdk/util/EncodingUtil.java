/*
 * Lowercase hex encoding and decoding, two characters per byte.
 */
package com.zenletra.sdk.util;

/** Hex encoding. */
public class EncodingUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        return new String(bytesToHexAscii(data));
    }

    public static char[] bytesToHexAscii(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift handles negative bytes: 0xAB (-85) shifts to -6, and -6 &
            // 0x0f is 10, giving "a"; the low nibble, 11, then gives "b".
            chars[2 * i] = HEX[(data[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[data[i] & 0x0f];
        }
        return chars;
    }

    public static byte[] decode(String hex) {
        return hexStringToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        // Input of odd length loses its last character. Uppercase digits parse, and any other
        // character throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
