/*
 * Wraps a decoded TLV request node and offers accessors that look up the signature, certificate
 * chain, challenge and token by tag, each throwing IfaaException code 1001 when its tag is
 * missing. Subclasses either decode through the public constructor or use the protected empty one
 * and fill request themselves.
 */
package com.zenletra.sdk.message;

import com.zenletra.sdk.protocol.blob.CertChain;
import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.tlv.exception.TlvParseException;

public class BaseRequest {


    /**
     * Leaves request null; the subclass constructors call this implicitly and assign request
     * themselves before any accessor is used.
     */
    protected BaseRequest()
    {
    }

    public BaseRequest(byte[] message)
    {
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
            // Rejected input throws, so a constructed request always holds a node with nonzero
            // length, a non-empty value and a valid tag.
            this.request = null;
            throw new IfaaException(1001, "request is null");
        }
    }

    public byte[] getSignature()
    {
        byte[] signature = this.request.findValue(TlvTag.TAG_SIGNATURE.getValue());
        if (signature == null) {
            throw new IfaaException(1001, "Failed to read TAG_SIGNATURE");
        }
        return signature;
    }

    public CertChain getCertChain()
    {
        byte[] blob = this.request.findValue(TlvTag.TAG_CERT_CHAIN.getValue());
        if (blob == null) {
            throw new IfaaException(1001, "Failed to read TAG_CERT_CHAIN");
        }
        // The raw blob found under the tag is passed to CertChain as it is.
        return new CertChain(blob);
    }

    public byte[] getChallenge()
    {
        byte[] challenge = this.request.findValue(TlvTag.TAG_CHALLENGE.getValue());
        if (challenge == null) {
            throw new IfaaException(1001, "Failed to read TAG_CHALLENGE");
        }
        return challenge;
    }

    public byte[] getToken()
    {
        byte[] token = this.request.findValue(TlvTag.TAG_TOKEN.getValue());
        if (token == null) {
            throw new IfaaException(1001, "Failed to read TAG_TOKEN");
        }
        return token;
    }

    protected TlvNode request = null;
}
