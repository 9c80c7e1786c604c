/*
 * TLV tag numbers. Values below 0x8000 tag parent nodes such as requests, data, responses and
 * signed data. Values from 0x8000 up tag leaf fields such as the challenge, certificate chain,
 * signature and public key. The two base entries mark where each range starts, and every leaf
 * value has bit 0x8000 set.
 */
package com.zenletra.sdk.protocol.constants;

public enum TlvTag {
    /* 根节点 */
    AG_PARENT_NODE_BASE(0x0000),

    /* 协议请求tag */
    TAG_REG_REQUESTT(0x0001),

    TAG_REG_DATA(0x0002),

    TAG_REG_RESPONSE(0x0003),

    TAG_KRD(0x0004),

    TAG_AUTH_REQUEST(0x0005),

    TAG_AUTH_DATA(0x0006),

    TAG_AUTH_RESPONSE(0x0007),

    TAG_SIGNED_DATA(0x0008),

    TAG_DEREG_REQUEST(0x0009),

    TAG_DEREG_DATA(0x000A),

    /* 叶子节点 */
    TAG_LEAF_NODE_BASE(0x8000),

    TAG_CHALLENGE(0x8001),

    TAG_TOKEN(0x8002),

    TAG_REG_TYPE(0x8003),

    TAG_EXTINFO(0x8004),

    TAG_CERT_ALG_ENCODE(0x8005),

    TAG_CERT_CHAIN(0x8006),

    TAG_SIGNATURE(0x8007),

    TAG_SIGN_ALGORITHM(0x8008),

    TAG_AUTH_VERSION(0x8009),

    TAG_PUB_ALG_ENCODE(0x800A),

    TAG_PUBKEY(0x800B),

    TAG_KEY_TYPE(0x800C),

    TAG_DEVICE_ID(0x800D),

    TAG_REGINFO(0x800E),

    TAG_AUTH_TYPE(0x800F),

    TAG_AUTHINFO(0x8010),

    TAG_LEVEL(0x8011);

    /**
     * This is the number getValue returns, and it differs for every constant in the enum.
     */
    private final int value;

    TlvTag(final int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
}
