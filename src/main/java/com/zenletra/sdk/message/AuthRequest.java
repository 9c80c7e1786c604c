/*
 * Parses an authentication request from its encoded TLV bytes and exposes the auth data field,
 * while the token, challenge, signature and certificate chain accessors come from BaseRequest.
 */
package com.zenletra.sdk.message;

import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.tlv.exception.TlvParseException;

public class AuthRequest
        extends BaseRequest {

    public AuthRequest(byte[] authRequest)
    {
        // The inherited empty constructor leaves request null, so the node is built and decoded
        // here; decode failures become IfaaException code 1001, invalid contents an uncoded
        // IfaaException.
        this.request = new TlvNode();

        try {
            this.request.decode(authRequest);
        }
        catch (TlvParseException e) {
            e.printStackTrace();
            throw new IfaaException(1001, e);
        }

        /* invalid request contents if the tlv length is zero */
        if ((this.request.getLength() == 0) || (this.request.getValue().length == 0) || (!this.request.isValidTag())) {
            this.request = null;
            throw new IfaaException("authRequest is null");
        }
    }


    public byte[] getAuthData()
    {
        byte[] data = this.request.findValue(TlvTag.TAG_AUTH_DATA.getValue());
        if (data == null) {
            throw new IfaaException("Failed to read TAG_AUTH_DATA");
        }
        return data;
    }
}
