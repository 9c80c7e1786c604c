/*
 * Encodes one tag and value as a little-endian 4-byte tag, a 4-byte length, then the value bytes.
 */
package com.zenletra.sdk.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvItem
{
    private int tag;
    private byte[] value;

    public TlvItem(int tag, byte[] value)
    {
        this.tag = tag;
        // A null value becomes empty, so encode() emits only the 8-byte header; tag 5 with 3 value
        // bytes gives 11 bytes.
        if (value == null) {
            this.value = new byte[0];
        } else {
            this.value = value;
        }
    }

    public byte[] encode()
    {
        ByteBuffer bb = ByteBuffer.allocate(8 + this.value.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(this.tag);
        bb.putInt(this.value.length);
        bb.put(this.value);
        return bb.array();
    }
}
