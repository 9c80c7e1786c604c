/*
 * RSA public-key encryption helpers: parsePublicKey turns a Base64 X.509 SubjectPublicKeyInfo
 * string into a PublicKey, and encrypt runs a single Cipher pass with it. The enum holds the
 * transformation name to pass as encrypt's third argument.
 */
package com.valmeza.esdevicefpsdk.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

    /**
     * RSA加密方法
     */
    public enum Algorithm {
        REP("RSA/ECB/PKCS1Padding");

        private final String algorithm;

        Algorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * @param base64X509 Base64编码的X.509公钥
     */
    public static PublicKey parsePublicKey(String base64X509) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(base64X509, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encrypt(PublicKey publicKey, byte[] data, String transformation) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS#1 v1.5 padding one doFinal takes at most the key size in bytes minus 11, e.g.
        // 245 bytes for a 2048-bit key; longer data throws.
        return cipher.doFinal(data);
    }
}
