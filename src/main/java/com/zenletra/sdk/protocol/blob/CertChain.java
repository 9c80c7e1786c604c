/*
 * Parses a little-endian certificate-chain blob into three length-prefixed certificates, then
 * repacks the first two into a second blob. All parsing happens eagerly in the constructor, which
 * throws IfaaException code 1001 on a bad header. The getters return the stored arrays themselves.
 */
package com.zenletra.sdk.protocol.blob;

import com.zenletra.sdk.protocol.constants.CertEncodeAlg;
import com.zenletra.sdk.tlv.exception.IfaaException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CertChain {
    private byte[] firstCert;
    private byte[] secondCert;
    private byte[] thirdCert;
    private byte[] packedCerts;
    private int certAlg;

    public CertChain(byte[] certChain) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(certChain);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The header is two little-endian ints: a count, then an encoding code. Any count of 1 or
        // more passes, the code must equal 2 (CERT_ENCODE_ALG_IFAA), and three certificates are
        // then read.
        int certCount = byteBuffer.getInt();
        if (certCount < 1) {
            throw new IfaaException(1001,
                    "certCount " + certCount + " not support.");
        }
        certAlg = byteBuffer.getInt();
        if (CertEncodeAlg.CERT_ENCODE_ALG_IFAA.getCode() != certAlg) {
            throw new IfaaException(1001,
                    "certAlgEncode " + certAlg + "not support.");
        }
        // Each certificate is an int length followed by that many bytes. A short buffer throws
        // BufferUnderflowException and a negative length throws NegativeArraySizeException.
        firstCert = new byte[byteBuffer.getInt()];
        byteBuffer.get(firstCert);
        secondCert = new byte[byteBuffer.getInt()];
        byteBuffer.get(secondCert);
        thirdCert = new byte[byteBuffer.getInt()];
        byteBuffer.get(thirdCert);

        packedCerts = packCerts();
    }

    /**
     * Writes len1, cert1, len2, cert2, so certificates of 100 and 200 bytes give 8 + 300 = 308
     * bytes.
     */
    private byte[] packCerts() {
        ByteBuffer byteBuffer =
                ByteBuffer.allocate(8 + firstCert.length + secondCert.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(firstCert.length);
        byteBuffer.put(firstCert);

        byteBuffer.putInt(secondCert.length);
        byteBuffer.put(secondCert);
        return byteBuffer.array();
    }

    public byte[] getFirstCert() {
        return firstCert;
    }

    public byte[] getSecondCert() {
        return secondCert;
    }

    public byte[] getThirdCert() {
        return thirdCert;
    }

    public byte[] getPackedCerts() {
        return packedCerts;
    }
}
