package com.valmeza.ifaa.bean;

/**
 * The session key the key exchange derives, with the IV it decrypts the synced keys under.
 */
public class SessionKey {
    private final byte[] key;
    private final byte[] iv;

    public SessionKey(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }
}
