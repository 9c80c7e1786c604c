/*
 * Rebuilds RSA public keys from raw modulus and exponent bytes and checks signatures against them;
 * RsaPaddingMode.getName gives a Signature algorithm name that verify accepts.
 */
package com.zenletra.sdk.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

public class RsaUtil {

    public enum RsaPaddingMode {
        SHA256_PKCS1_1_5("SHA256withRSA");

        private final String name;

        RsaPaddingMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static PublicKey createPublicKey(byte[] modulus, byte[] exponent) throws Exception {
        // Signum 1 reads the bytes as unsigned big-endian, so a modulus whose first byte is 0x80
        // or more stays positive.
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature, String algorithm) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
