/*
 * Encrypts and decrypts AES with a caller-given key and transformation. Both directions share
 * transform, which wraps every cipher failure in IllegalStateException.
 */
package com.zenletra.sdk.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES with a raw key. With an empty iv a random one is used and carried in front of the ciphertext. */
public class AesCipherUtil {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        // With no iv, a fresh 16-byte iv is drawn and prefixed to the output: a 32-byte ciphertext
        // is returned as 48 bytes, iv first.
        if (iv == null || iv.length == 0) {
            byte[] chosenIv = ByteUtil.randomBytes(16);
            byte[] out = transform(Cipher.ENCRYPT_MODE, key, chosenIv, data, transformation);
            byte[] result = Arrays.copyOf(chosenIv, 16 + out.length);
            System.arraycopy(out, 0, result, 16, out.length);
            return result;
        }
        return transform(Cipher.ENCRYPT_MODE, key, iv, data, transformation);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        // Mirrors encrypt's empty-iv case: the first 16 bytes are the iv and the rest is the
        // ciphertext, so data must be at least 16 bytes long.
        if (iv == null || iv.length == 0) {
            return transform(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16),
                    Arrays.copyOfRange(data, 16, data.length), transformation);
        }
        return transform(Cipher.DECRYPT_MODE, key, iv, data, transformation);
    }

    private static byte[] transform(int mode, byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The transformation must accept an IvParameterSpec, as CBC and CTR modes do.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
