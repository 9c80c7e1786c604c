/*
 * Parses a deregistration request and exposes its deregistration data field. Unlike the other
 * request types, it first parses the bytes with TlvData and then reads the node from that result,
 * instead of decoding the raw bytes directly.
 */
package com.zenletra.sdk.message;

import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.tlv.exception.TlvParseException;
import com.zenletra.sdk.util.TlvData;

public class DeregRequest
        extends BaseRequest {

    public DeregRequest(byte[] blob)
    {
        TlvData data = TlvData.parse(blob);
        this.request = new TlvNode();

        try {
            this.request.readFrom(data);
        }
        catch (TlvParseException e) {
            e.printStackTrace();
            throw new IfaaException(1001, e);
        }

        /* invalid request contents if the tlv length is zero */
        if ((this.request.getLength() == 0) || (this.request.getValue().length == 0) || (!this.request.isValidTag())) {
            // Validation failures here and a missing data tag use IfaaException without the 1001
            // code that parse errors carry.
            this.request = null;
            throw new IfaaException("unRegRequest is null");
        }
    }

    public byte[] getDeregData()
    {
        byte[] data = this.request.findValue(TlvTag.TAG_DEREG_DATA.getValue());
        if (data == null) {
            throw new IfaaException("Failed to read TAG_DEREG_DATA");
        }
        return data;
    }
}
