package com.valmeza.ifaa.bean;

/**
 * One side of the key-sync exchange (com.zenletra.sdk.auth.KeyExchanger), Base64 fields: random (32 bytes),
 * publicKey (X.509 EC P-256) and, from the server, masterIv (16 bytes). Session key =
 * SHA-256(ECDH secret | client random | server random); the synced keys are AES-256/CBC/PKCS5 under
 * it with masterIv.
 */
public class KeyExchange {
    private String random;
    private String masterIv;
    private String publicKey;

    public KeyExchange() {
    }

    public KeyExchange(String random, String masterIv, String publicKey) {
        this.random = random;
        this.masterIv = masterIv;
        this.publicKey = publicKey;
    }

    public String getRandom() {
        return random;
    }

    public String getMasterIv() {
        return masterIv;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
