/*
 * Wraps javax.crypto AES encryption in one helper that builds the key spec, looks up the
 * transformation by name and runs it in a single doFinal. AesMode lists the transformation strings
 * that can be passed in.
 */
package com.valmeza.esdevicefpsdk.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Shared by encrypt with a fixed opMode. The key must be 16, 24 or 32 bytes, or init throws
     * InvalidKeyException.
     */
    private static byte[] crypt(byte[] key, byte[] iv, byte[] msg, String mode, int opMode)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(mode);
        // An IV is applied only when it is non-empty; otherwise the cipher is initialised without
        // parameters, and for CBC, CTR or GCM the provider picks its own IV.
        if (iv != null && iv.length > 0) {
            cipher.init(opMode, secretKeySpec, new IvParameterSpec(iv));
        } else {
            cipher.init(opMode, secretKeySpec);
        }
        return cipher.doFinal(msg);
    }

    /**
     * 对数据执行AES加密
     * @param key 加密密钥
     * @param iv 随机向量数组
     * @param msg 待加密数据
     * @param mode AES加密方法
     * @return 加密后的数据
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] msg, String mode)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return crypt(key, iv, msg, mode, Cipher.ENCRYPT_MODE);
    }

    public enum AesMode {
        /**
         * PKCS5Padding on ECB and CBC pads to 16-byte blocks, so a 20-byte message becomes 32
         * bytes. CTR keeps the length, and GCM adds an authentication tag.
         */
        ECB("AES/ECB/PKCS5Padding"),CBC("AES/CBC/PKCS5Padding"),CTR("AES/CTR/NoPadding"),GCM("AES/GCM/NoPadding");

        private String algorithm;

        AesMode(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

    }

}
