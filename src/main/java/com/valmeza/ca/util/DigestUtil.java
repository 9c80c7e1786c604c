/*
 * Computes SHA-256 digests of strings, either as raw bytes or as uppercase hex.
 */
package com.valmeza.ca.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @className DigestUtil
 * @description 摘要计算工具
 */
public class DigestUtil {


    /**
     * sha256
     *
     * @param message 入参，待digest的原文信息
     * @return 返回数据
     */
    public static byte[] sha256Bytes(String message) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        // getBytes() uses the platform default charset, so non-ASCII text hashes differently under
        // a different default.
        return md.digest(message.getBytes());
    }

    public static String sha256Hex(String message) {
        byte[] digest = sha256Bytes(message);
        // Signum 1 reads the digest as unsigned, and width 64 zero-pads, so a digest starting with
        // 0x00 still gives 64 hex digits.
        return String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
    }

}
