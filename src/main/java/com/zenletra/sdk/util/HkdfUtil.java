/*
 * Derives length bytes by HKDF, an extract step then an expand step, both over MacUtil.hmac.
 */
package com.zenletra.sdk.util;

/** HKDF (RFC 5869) with an empty info. */
public class HkdfUtil {

    public static byte[] derive(MacUtil.MacAlgorithm algorithm, byte[] ikm, byte[] salt, int length) {
        String name = algorithm.getName();
        // SecretKeySpec rejects an empty key, so an empty salt is replaced by 32 zero bytes, the
        // HmacSHA256 output length.
        byte[] prk = MacUtil.hmac(salt.length > 0 ? salt : new byte[32], ikm, name);
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        // For 40 bytes, T1 = HMAC(prk, 0x01) fills the first 32, then T2 = HMAC(prk, T1 | 0x02)
        // adds the last 8.
        for (int done = 0, i = 1; done < length; i++) {
            byte[] input = new byte[block.length + 1];
            System.arraycopy(block, 0, input, 0, block.length);
            input[block.length] = (byte) i;
            block = MacUtil.hmac(prk, input, name);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
