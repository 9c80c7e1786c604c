/*
 * Certificate-chain encoding codes held as bytes; CertChain accepts only code 2.
 */
package com.zenletra.sdk.protocol.constants;

public enum  CertEncodeAlg {
    CERT_ENCODE_ALG_X509((byte)1),
    CERT_ENCODE_ALG_IFAA((byte)2);
    private byte code;
    CertEncodeAlg(byte code){
        this.code =code;
    }
    public byte getCode(){
        return code;
    }

}
