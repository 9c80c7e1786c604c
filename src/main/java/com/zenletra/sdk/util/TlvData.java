/*
 * Walks one byte array with a single position shared by reads and writes. readByte checks bounds
 * and throws TlvParseException, while the writes rely on Java's array bounds checks.
 */
package com.zenletra.sdk.util;

import com.zenletra.sdk.tlv.exception.TlvParseException;

/** A cursor over TLV bytes; shorts are unsigned 16-bit little-endian. */
public class TlvData {
    private final byte[] bytes;
    private int position;

    public TlvData(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Unlike the constructor, rejects null up front.
     */
    public static TlvData parse(byte[] bytes) {
        if (bytes == null) {
            throw new TlvParseException("tlv data is null");
        }
        return new TlvData(bytes);
    }

    public void writeShort(int value) {
        bytes[position++] = (byte) value;
        bytes[position++] = (byte) (value >> 8);
    }

    public int readShort() {
        // The low byte comes first: bytes 0x34 0x12 read as 0x1234, always in the range 0 to
        // 65535.
        int low = readByte() & 0xff;
        return ((readByte() & 0xff) << 8) | low;
    }

    public byte readByte() {
        if (position >= bytes.length) {
            throw new TlvParseException("tlv data ends at " + position);
        }
        return bytes[position++];
    }

    /**
     * Copies the first length bytes of value at the cursor and advances it.
     */
    public void writeBytes(byte[] value, int length) {
        System.arraycopy(value, 0, bytes, position, length);
        position += length;
    }

    public boolean isEnd() {
        return position >= bytes.length;
    }
}
