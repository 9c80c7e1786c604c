/*
 * Key type codes: PubKeyEncoder stores 1 for RSA keys and 2 for EC keys.
 */
package com.zenletra.sdk.protocol.constants;

public enum  KeyType {
    KEY_RSA2048(0x01),
    KEY_ECDSA256(0x02);

    private int value;
    private KeyType(int value){
        this.value = value;
    }
    public int getValue() {
        return value;
    }

}
