/*
 * Reads one record laid out as a little-endian tag, a length-prefixed value, a length-prefixed
 * name and flags, and records how many bytes it consumed.
 */
package com.zenletra.sdk.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvReader
{
    private int tag = 0;
    private byte[] value = null;
    private String name = null;
    private int flags = -1;

    private int end =0;

    public TlvReader(byte[]tlv)
    {
        ByteBuffer bb = ByteBuffer.wrap(tlv);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        this.tag = bb.getInt();

        this.value = new byte[bb.getInt()];
        bb.get(this.value);

        byte[] nameValue = new byte[bb.getInt()];
        bb.get(nameValue);
        this.name = new String(nameValue);

        this.flags = bb.getInt();


        // end is the offset just past flags; a 2-byte value and a 3-byte name give 4+4+2+4+3+4 =
        // 21.
        this.end = bb.position();
    }

    public int getFlags() {
        return this.flags;
    }

    public int getEnd() {
        return this.end;
    }
}
