/*
 * Random byte arrays and 4-byte integer encoding for the protocol's buffers.
 */
package com.zenletra.sdk.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

public class ByteUtil {

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** 4 bytes, little-endian, like every other layout of the protocol. */
    public static byte[] intToBytes(int value) {
        // The least significant byte comes first: 0x01020304 becomes 04 03 02 01.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
