/*
 * Public-key encoding codes 1 to 5. PubKeyEncoder.encode accepts only the raw forms 1 and 3 and
 * rejects the others.
 */
package com.zenletra.sdk.protocol.constants;

public enum KeyEncodeAlg {
    KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW(0x01),
    KEY_ENCODE_ALG_ECC_NISTP256R1_X962_DER(0x02),
    KEY_ENCODE_ALG_RSA_2048_PSS_RAW(0x03),
    KEY_ENCODE_ALG_RSA_2048_PSS_DER(0x04),
    KEY_ENCODE_ALG_RSA_2048_PSS_IFAA(0x05);
    private int code;
    KeyEncodeAlg(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
