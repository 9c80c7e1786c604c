package com.zenletra.sdk.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        return transform(Cipher.ENCRYPT_MODE, key, iv, data, transformation);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        return transform(Cipher.DECRYPT_MODE, key, iv, data, transformation);
    }

    private static byte[] transform(int mode, byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
