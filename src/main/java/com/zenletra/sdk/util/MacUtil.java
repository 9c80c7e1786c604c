/*
 * One-shot HMAC: the key is bound to the named Mac algorithm and the tag is returned. Every
 * failure, an empty key included, becomes IllegalStateException.
 */
package com.zenletra.sdk.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacUtil {

    public enum MacAlgorithm {
        HmacSHA256;

        public String getName() {
            return name();
        }
    }

    public static byte[] hmac(byte[] key, byte[] data, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
