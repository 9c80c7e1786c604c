/*
 * Signature algorithm codes 1 to 5, stored as shorts, pairing ECDSA or RSA over SHA-256 with raw
 * or DER output, plus PKCS7.
 */
package com.zenletra.sdk.protocol.constants;

public enum  SignAlg {
    SIGN_ALG_ECDSA_SHA256_RAW((short)1),
    SIGN_ALG_ECDSA_SHA256_DER((short)2),
    SIGN_ALG_RSA_SHA256_RAW((short)3),
    SIGN_ALG_RSA_SHA256_DER((short)4),
    SIGN_ALG_SHA256_PKCS7((short)5);
    private short code;
    SignAlg(short code){
        this.code = code;
    }
    public short getCode(){
        return code;
    }
}
