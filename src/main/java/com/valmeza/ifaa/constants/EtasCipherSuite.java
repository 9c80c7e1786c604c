package com.valmeza.ifaa.constants;

/**
 * Cipher suites offered for the server key sync: key exchange signature, session cipher and hash.
 */
public enum EtasCipherSuite {
    ECDSA_AES256_SHA256(1),
    RSA_AES256_SHA256(2);

    private final int value;

    EtasCipherSuite(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
