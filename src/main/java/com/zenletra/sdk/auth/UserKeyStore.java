/*
 * Maps each registration token to a keystore alias and routes key checks, public-key lookups,
 * signing, import and deletion through KeyStoreUtil under that alias, so one token always
 * addresses the same key entry.
 */
package com.zenletra.sdk.auth;

import com.zenletra.sdk.util.EncodingUtil;

import java.security.PublicKey;

/** The user keys, one per registration token, in the Android keystore. */
public class UserKeyStore {
    private static final String PREFIX = "ifaa.user.key.";

    /**
     * The alias is the prefix plus the token in lowercase hex: token bytes 0x0a 0xff give
     * "ifaa.user.key.0aff".
     */
    private static String alias(byte[] token) {
        return PREFIX + EncodingUtil.encode(token);
    }

    public static boolean hasKey(byte[] token) {
        return KeyStoreUtil.containsKey(alias(token));
    }

    public static PublicKey getPublicKey(byte[] token) {
        return KeyStoreUtil.getPublicKey(alias(token));
    }

    public static String getKeyAlgorithm(byte[] token) {
        return KeyStoreUtil.getPrivateKey(alias(token)).getAlgorithm();
    }

    /**
     * Any algorithm name containing "EC" signs with SHA256withECDSA and anything else with
     * SHA256withRSA; getKeyAlgorithm supplies that name.
     */
    public static byte[] signWithKey(String keyAlgorithm, byte[] token, byte[] data) {
        String algorithm = keyAlgorithm.contains("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        return KeyStoreUtil.signData(alias(token), algorithm, data);
    }

    /** Imports a PKCS#8 private key for the token. */
    public static boolean importKey(byte[] token, byte[] key) {
        try {
            KeyStoreUtil.importPrivateKey(alias(token), key);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteKey(byte[] token) {
        KeyStoreUtil.deleteKey(alias(token));
    }
}
