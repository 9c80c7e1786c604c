/*
 * Builds this side's ECDH half, derives the AES session key from the server's half, and decrypts
 * the synced data with that key. start must run first, because it fills keyPair and random, which
 * deriveSessionKey reads. Calling start again replaces both. Byte values travel as Base64.
 */
package com.zenletra.sdk.auth;

import android.util.Base64;

import com.valmeza.ifaa.bean.IFAARandom;
import com.valmeza.ifaa.bean.KeyExchange;
import com.valmeza.ifaa.bean.SessionKey;
import com.zenletra.sdk.log.IfaaLogger;
import com.zenletra.sdk.util.HashUtil;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Key exchange for the server key sync (ECDH P-256, AES-256, SHA-256); see KeyExchange. */
public class KeyExchanger {
    private KeyPair keyPair;
    private byte[] random;

    /** This side's half: a fresh key pair and random. */
    public KeyExchange start() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            // A key generation failure is rethrown unchecked, so start declares no exception.
            throw new IllegalStateException(e);
        }
        random = new IFAARandom().getRandom();
        return new KeyExchange(encode(random), null, encode(keyPair.getPublic().getEncoded()));
    }

    /** The session key agreed with the server's half. */
    public SessionKey deriveSessionKey(KeyExchange server) throws Exception {
        // Precondition: start has run and the server sent a public key.
        if (keyPair == null || server.getPublicKey() == null) {
            throw new IllegalStateException("key exchange not started");
        }
        PublicKey serverKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(decode(server.getPublicKey())));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(serverKey, true);
        // For P-256 the shared secret is 32 bytes. With two 32-byte randoms the hashed input is 96
        // bytes, and the SHA-256 output is the 32-byte AES-256 key.
        byte[] secret = agreement.generateSecret();
        byte[] serverRandom = decode(server.getRandom());
        // Order matters: the secret comes first, then this side's random, then the server's
        // random. Any other order gives a different key.
        byte[] input = ByteBuffer.allocate(secret.length + random.length + serverRandom.length)
                .put(secret).put(random).put(serverRandom).array();
        // The IV is not derived; it is the server's masterIv as sent.
        return new SessionKey(HashUtil.digest(HashUtil.HashAlgorithm.SHA256.getName(), input),
                decode(server.getMasterIv()));
    }

    /** Decrypts synced data; null when it fails. */
    public byte[] decrypt(SessionKey sessionKey, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey.getKey(), "AES"),
                    new IvParameterSpec(sessionKey.getIv()));
            // PKCS5 padding is stripped here, so a wrong key or IV usually fails as a padding
            // error and null is returned.
            return cipher.doFinal(data);
        } catch (Exception e) {
            IfaaLogger.logError(e);
            return null;
        }
    }

    private static String encode(byte[] data) {
        // Encodes without line breaks, while decode uses DEFAULT, which also accepts wrapped
        // input.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
