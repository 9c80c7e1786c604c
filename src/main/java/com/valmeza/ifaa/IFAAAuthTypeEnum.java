/*
 * Maps each authentication type to a single-bit int flag, so that types can be combined into or
 * tested against a bitmask.
 */
package com.valmeza.ifaa;

/**
 * 认证类型
 */
public enum IFAAAuthTypeEnum {
    /**指纹*/
    AUTHTYPE_FINGERPRINT( 1),
    /**虹膜*/
    AUTHTYPE_IRIS( 1<<1),
    /**人脸*/
    AUTHTYPE_FACE(1<<2),
    /**硬件 IC*/
    AUTHTYPE_HARDWARE_IC(1<<3),
    /**屏幕内指纹 */
    AUTHTYPE_IN_SCREEN_FINGERPRINT(1<<4),
    /** pin码类型*/
    AUTHTYPE_PIN(1<<31),
    /** 手势类型*/
    AUTHTYPE_GESTURE(1<<30);

    /**
     * AUTHTYPE_PIN is 1<<31, which sets the sign bit, so its value is Integer.MIN_VALUE
     * (-2147483648); test flags with & rather than by sign.
     */
    private final int value;

    private IFAAAuthTypeEnum(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
