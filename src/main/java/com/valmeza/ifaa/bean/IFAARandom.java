/*
 * Holds a random value made of a Unix time in seconds and a block of random bytes. The constructor
 * fills both, and setters can replace them. getRandom joins the two, with the time bytes first.
 */
package com.valmeza.ifaa.bean;

import com.zenletra.sdk.auth.KeyStoreUtil;
import com.zenletra.sdk.util.ByteUtil;
import com.zenletra.sdk.util.EncodingUtil;

/**
 * 随机数
 *
 */
public class IFAARandom {

    /**
     * 默认随机数长度
     */
    public static int DEFAULT_RANDOM_BYTES_LEN = 28;
    /**
     * Total length getRandom yields with the default 28 random bytes, if intToBytes gives four
     * bytes for the time.
     */
    public static int DEFAULT_RANDOM_LEN = 32;

    /**
     * GMT 时间
     */
    private int gmtUnixTime;
    /**
     * 随机字节数组
     */
    private byte[] randomBytes;

    public IFAARandom() {
        // Dividing the milliseconds by 1000 gives whole seconds before narrowing to int; for
        // example 5,999 ms becomes 5.
        gmtUnixTime = (int) (System.currentTimeMillis() / 1000l);
        randomBytes = KeyStoreUtil.generateRandomBytes(DEFAULT_RANDOM_BYTES_LEN);
    }

    public int getGmtUnixTime() {
        return gmtUnixTime;
    }

    public void setGmtUnixTime(int gmtUnixTime) {
        this.gmtUnixTime = gmtUnixTime;
    }

    public byte[] getRandomBytes() {
        // Returns the held array itself, so changes the caller makes show up in later getRandom
        // results.
        return randomBytes;
    }

    public void setRandomBytes(byte[] randomBytes) {
        this.randomBytes = randomBytes;
    }

    public byte[] getRandom() {
        // 时间字节在前，随机字节在后
        byte[] timebytes = ByteUtil.intToBytes(gmtUnixTime);
        byte[] randbytes = this.randomBytes;
        byte[] random = new byte[timebytes.length + randbytes.length];
        System.arraycopy(timebytes, 0, random, 0, timebytes.length);
        // The random bytes start right after the time bytes, at offset timebytes.length.
        System.arraycopy(randbytes, 0, random, timebytes.length, randbytes.length);
        return random;
    }

    @Override
    public String toString() {
        return "{" +
                "gmtUnixTime=" + gmtUnixTime +
                ", randomBytes=" + EncodingUtil.encode(randomBytes) +
                '}';
    }
}
