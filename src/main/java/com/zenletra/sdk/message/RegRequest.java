/*
 * Parses a registration request from TLV bytes, rejecting empty or wrongly tagged input, and
 * exposes the registration data field alongside the token and challenge accessors from
 * BaseRequest.
 */
package com.zenletra.sdk.message;

import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.tlv.exception.TlvParseException;

public class RegRequest extends BaseRequest {

    /**
     * Decoding repeats BaseRequest's public constructor because the implicit super() call runs the
     * empty one; every failure here uses code 1001.
     */
    public RegRequest(byte[] message) {
        this.request = new TlvNode();

        try {
            this.request.decode(message);
        }
        catch (TlvParseException e) {
            e.printStackTrace();
            throw new IfaaException(1001, e);
        }

        /* invalid request contents if the tlv length is zero */
        if ((this.request.getLength() == 0) || (this.request.getValue().length == 0) || (!this.request.isValidTag())) {
            this.request = null;
            throw new IfaaException(1001, "regRequest is null");
        }
    }

    public byte[] getRegData()
    {
        byte[] data = this.request.findValue(TlvTag.TAG_REG_DATA.getValue());
        if (data == null) {
            throw new IfaaException(1001, "Failed to read TAG_REG_DATA");
        }
        return data;
    }
}
