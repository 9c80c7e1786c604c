package com.valmeza.ifaa.bean;

/**
 * One side's half of the key exchange for the server key sync: its random, its master IV, its
 * public key and the cipher suite (an EtasCipherSuite value), each byte field in Base64.
 */
public class KeyExchange {
    private String random;
    private String masterIv;
    private String publicKey;
    private int cipherSuite;

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getMasterIv() {
        return masterIv;
    }

    public void setMasterIv(String masterIv) {
        this.masterIv = masterIv;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getCipherSuite() {
        return cipherSuite;
    }

    public void setCipherSuite(int cipherSuite) {
        this.cipherSuite = cipherSuite;
    }
}
