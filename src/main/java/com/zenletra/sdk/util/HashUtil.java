/*
 * Message digests through MessageDigest: digest keeps the checked NoSuchAlgorithmException, while
 * hash wraps it in IfaaException for callers such as DeviceIdFallback.
 */
package com.zenletra.sdk.util;

import com.zenletra.sdk.tlv.exception.IfaaException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public enum HashAlgorithm {
        SHA256("SHA-256");

        private final String name;

        HashAlgorithm(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the same string as getName, the JCA name "SHA-256".
         */
        public String getValue() {
            return name;
        }
    }

    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * Pass a JCA name such as HashAlgorithm.SHA256.getName(), not the enum constant's own name.
     */
    public static byte[] hash(String algorithm, byte[] data) {
        try {
            return digest(algorithm, data);
        } catch (NoSuchAlgorithmException e) {
            throw new IfaaException(e);
        }
    }
}
