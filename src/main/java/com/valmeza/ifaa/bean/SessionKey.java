package com.valmeza.ifaa.bean;

/** The key and IV the key-sync exchange agreed on. */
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
