/*
 * Computes message digests through the standard MessageDigest API; the enum pairs each supported
 * constant with the algorithm name that digest expects, e.g. HashAlgorithm.SHA256.getAlgorithm()
 * gives "SHA-256".
 */
package com.valmeza.core.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public enum HashAlgorithm {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");

        private final String algorithm;

        HashAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * Takes the name string rather than the enum, so any name the providers know works; an unknown
     * name throws NoSuchAlgorithmException from getInstance before any data is hashed.
     */
    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
