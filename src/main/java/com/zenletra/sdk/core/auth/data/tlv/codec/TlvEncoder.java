/*
 * Holds one tag and value and, in the constructor, serializes them into a single array of tag
 * bytes, a BER-style length and the value. TlvDecoder returns these as its parsed nodes, where
 * getValue gives the value.
 */
package com.zenletra.sdk.core.auth.data.tlv.codec;

import com.zenletra.sdk.util.EncodingUtil;

public class TlvEncoder {
    private byte[] tagBytes;
    private byte[] lengthBytes;
    private byte[] value;
    private byte[] encoded;

    public TlvEncoder(int code, byte[] data) {
        this.tagBytes = encodeTag(code);
        // Null and empty data both encode length 0, and concat then appends nothing for the value.
        if (data != null && data.length >= 1) {
            this.lengthBytes = encodeLength(data.length);
        } else {
            this.lengthBytes = encodeLength(0);
        }
        this.value = data;

        this.encoded = concat(this.tagBytes, this.lengthBytes, this.value);
    }

    private byte[] concat(byte[] arrayOne, byte[] arrayTwo, byte[] arrayThree) {
        byte[] result;
        int length1 = (arrayOne != null && arrayOne.length > 0) ? arrayOne.length : 0;
        int length2 = (arrayTwo != null && arrayTwo.length > 0) ? arrayTwo.length : 0;
        int length3 = (arrayThree != null && arrayThree.length > 0) ? arrayThree.length
                : 0;

        result = new byte[length1 + length2 + length3];

        if (length1 > 0) {
            System.arraycopy(arrayOne, 0, result, 0, length1);
        }
        if (length2 > 0) {
            System.arraycopy(arrayTwo, 0, result, length1, length2);
        }
        if (length3 > 0) {
            System.arraycopy(arrayThree, 0, result, length1 + length2, length3);
        }
        return result;

    }

    private byte[] encodeTag(int tag) {
        // The hex text is padded to an even digit count so it splits into whole bytes: tag 0x1F5
        // gives "1f5", padded to "01f5", which is two bytes, and tag 0 gives "00", one byte.
        if (Integer.toHexString(tag).length() % 2 != 0)
            return EncodingUtil.hexStringToBytes("0" + Integer.toHexString(tag));
        else
            return EncodingUtil.hexStringToBytes(Integer.toHexString(tag));
    }

    /**
     * Lengths under 128 use the short form. From 128 up, a prefix of 0x81 to 0x84 gives the count
     * of big-endian length bytes that follow, so 300 encodes as 0x82 0x01 0x2C.
     */
    private byte[] encodeLength(int dataLength) {
        // Short Form Test
        if (dataLength < 128)
            return new byte[]{(byte) dataLength};

            // Long (1-Byte) Test
        else if (dataLength < 256)
            return new byte[]{(byte) 0x81, (byte) dataLength};

            // Long (2-Byte) Test
        else if (dataLength < 65536)
            return new byte[]{(byte) 0x82, (byte) (dataLength >> 8),
                    (byte) dataLength};

            // Long (3-Byte) Test
        else if (dataLength < 16777216)
            return new byte[]{(byte) 0x83, (byte) (dataLength >> 16),
                    (byte) (dataLength >> 8), (byte) dataLength};

            // Long (4-Byte) Test
        else
            return new byte[]{(byte) 0x84, (byte) (dataLength >> 24),
                    (byte) (dataLength >> 16), (byte) (dataLength >> 8),
                    (byte) dataLength};

    }

    public byte[] getValue() {
        return value;
    }

}
