/*
 * Models a tree of tag-length-value nodes, each with a two-byte tag and a two-byte length.
 * computeLength fills every length field bottom-up, after which encode or encodeValue size a
 * buffer and writeTo or writeContent serialize into it through TlvData. decode and readFrom go the
 * other way: they read one node and, for tags up to 0x8000, parse its value as child nodes.
 * findByTag searches the tree depth-first.
 */
package com.zenletra.sdk.core.auth.data.tlv.node;

import com.zenletra.sdk.tlv.exception.TlvParseException;
import com.zenletra.sdk.util.TlvData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvNode {
    /** unsigned int 16 */
    int    tag;
    /** unsigned int 16 */
    int    length;
    /**
     * Leaf payload; when children is non-null, encoding writes the children and ignores this.
     */
    byte[] value;
    List<TlvNode> children;



    public TlvNode() {
        super();
    }
    public TlvNode(int tag) {
        super();
        setTag(tag);
    }

    public void setTag(int tag) {
        // Rejects values that do not fit the two-byte tag field.
        if (tag < 0 || tag > 0xFFFF) {
            throw new IllegalArgumentException("Tag should be a unsigned int 16, range 0~65535");
        }
        this.tag = tag;
    }
    public int getLength() {
        return length;
    }
    public void setLength(int length) {
        // computeLength also hits this when content exceeds 65535 bytes, so an oversized tree
        // fails before any buffer is allocated.
        if (length < 0 || length > 0xFFFF) {
            throw new IllegalArgumentException("Length should be a unsigned int 16, range 0~65535");
        }
        this.length = length;
    }
    public byte[] getValue() {
        return value;
    }
    public void setValue(byte[] value) {
        this.value = value;
    }
    public void setChildren(List<TlvNode> children) {
        this.children = children;
    }


    /**
     * Pre-order search: this node first, then each child's subtree in list order; the first match
     * wins, and null means none was found.
     */
    public TlvNode findByTag(int tag) {
        if (this.tag == tag) {
            return this;
        } else if (children != null) {
            TlvNode node = null;
            for (TlvNode sub : children) {
                node = sub.findByTag(tag);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
    public byte[] findValue(int tag) {
        TlvNode node = findByTag(tag);
        return node != null ? node.getValue() : null;
    }

    /**
     * Stores the content size in length and returns the full encoded size including this node's
     * 4-byte header. Example: two leaf children with 3- and 5-byte values return 7 and 9, so the
     * parent's length is 16 and it returns 20.
     */
    public int computeLength() {
        int count = 0;
        if (children == null) {
            if (value != null) {
                count = count + value.length;
            }
            setLength(count);
            // tag:2 + length:2
            count += (2 + 2);
        } else {
            for (TlvNode node : children) {
                count += node.computeLength();
            }
            setLength(count);
            // tag:2 + length:2
            count += (2 + 2);
        }
        return count;
    }
    public byte[] encode() {
        computeLength();
        // length was just computed, so the tag, length and content fill this buffer exactly.
        byte[] bytes = new byte[this.length + 2 + 2];
        writeTo(new TlvData(bytes));
        return bytes;
    }
    public byte[] toBytes() {
        return encode();
    }
    public byte[] encodeValue() {
        computeLength();
        byte[] bytes = new byte[this.length];
        writeContent(new TlvData(bytes));
        return bytes;
    }

    protected void writeTo(TlvData data) {
        // Each level recomputes its lengths, so they are current even when writeTo starts at a
        // child.
        computeLength();
        data.writeShort(tag);
        data.writeShort(length);
        if (children != null) {
            for (TlvNode child : children) {
                child.writeTo(data);
            }
        } else if (value != null) {
            data.writeBytes(value, value.length);
        }
    }
    protected void writeContent(TlvData data) {
        computeLength();
        if (children != null) {
            for (TlvNode child : children) {
                child.writeTo(data);
            }
        } else if (value != null) {
            data.writeBytes(value, value.length);
        }
    }


    public void decode(byte[] bytes) {
        try {
            readFrom(new TlvData(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TlvParseException(e);
        }
    }


    public void readFrom(TlvData bodydata) {
        try {
            // Fields are assigned directly here, bypassing the range checks in setTag and
            // setLength.
            tag = bodydata.readShort();
            length = bodydata.readShort();
            value = new byte[length];
            for (int i = 0; i < length; i++) {
                value[i] = bodydata.readByte();
            }
            // The raw value bytes are kept even when children are parsed from them.
            parseChildren();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TlvParseException(e);
        }
    }


    public void parseChildren() {
        // Tags above 0x8000 are leaves. For any other tag the value must itself be a sequence of
        // nodes, or the parse throws.
        if (!isValidTag()) {
            return;
        }
        try {
            TlvData data = new TlvData(value);
            // An existing list is cleared and reused, so decoding again does not accumulate
            // children.
            if (children == null) {
                children = new ArrayList<TlvNode>();
            } else {
                children.clear();
            }
            while (!data.isEnd()) {
                TlvNode child = new TlvNode();
                child.readFrom(data);
                children.add(child);
            }
        } catch (Exception e) {
            throw new TlvParseException(e);
        }
    }
    public boolean isValidTag() {
        return tag <= 0x8000;
    }



    /**
     * length takes part in equality and the hash, so nodes with the same content compare unequal
     * until both have had their length computed or decoded.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + length;
        result = prime * result + tag;
        result = prime * result + Arrays.hashCode(value);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TlvNode other = (TlvNode) obj;
        if (children == null) {
            if (other.children != null) return false;
        } else if (!children.equals(other.children)) return false;
        if (length != other.length) return false;
        if (tag != other.tag) return false;
        if (!Arrays.equals(value, other.value)) return false;
        return true;
    }
    @Override
    public String toString() {
        return "TLV [tag=" + tag + ", length=" + length + ", value=" + Arrays.toString(value) + ", children=" + children + "]";
    }

}
