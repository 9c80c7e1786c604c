/*
 * Turns an EC or RSA public key into a little-endian blob of two length-prefixed big integers. For
 * EC these are the point's X and Y, and for RSA the modulus and public exponent. The key type is
 * picked once in the constructor, and encode checks the requested encoding code before writing.
 */
package com.zenletra.sdk.protocol.blob;

import com.zenletra.sdk.protocol.constants.KeyEncodeAlg;
import com.zenletra.sdk.protocol.constants.KeyType;
import com.zenletra.sdk.tlv.exception.IfaaException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

public class PubKeyEncoder {

    private int keyType;
    private PublicKey publicKey;
    /**
     * The type is chosen by a substring of the algorithm name, with EC checked first. Any other
     * algorithm leaves keyType at 0, which encode rejects.
     */
    public PubKeyEncoder(PublicKey publicKey) {
        if (publicKey.getAlgorithm().contains("EC")) {
            keyType = KeyType.KEY_ECDSA256.getValue();
        } else if (publicKey.getAlgorithm().contains("RSA")) {
            keyType = KeyType.KEY_RSA2048.getValue();
        }
        this.publicKey = publicKey;
    }

    public byte[] encode(int pubkeyEncodeType) {
        // Only codes 3 and 1 pass. The code itself is not written into the output.
        if (pubkeyEncodeType != KeyEncodeAlg.KEY_ENCODE_ALG_RSA_2048_PSS_RAW.getCode() &&
                pubkeyEncodeType != KeyEncodeAlg.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getCode()) {
            throw new IfaaException("PubkeyEncodeType " + pubkeyEncodeType + " not support.");
        }

        byte[] pubKeyX;
        byte[] pubKeyY;
        if (keyType == KeyType.KEY_ECDSA256.getValue()) {
            ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
            // BigInteger.toByteArray gives minimal two's-complement bytes, so lengths vary. A
            // 32-byte coordinate with its top bit set gains a leading zero and becomes 33 bytes.
            pubKeyX = ecPublicKey.getW().getAffineX().toByteArray();
            pubKeyY = ecPublicKey.getW().getAffineY().toByteArray();
        } else if (keyType == KeyType.KEY_RSA2048.getValue()) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            pubKeyX = rsaPublicKey.getModulus().toByteArray();
            // An exponent of 65537 encodes as the 3 bytes 01 00 01.
            pubKeyY = rsaPublicKey.getPublicExponent().toByteArray();
        } else {
            throw new IfaaException("keyType " + keyType + " not support.");
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + pubKeyX.length + pubKeyY.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(pubKeyX.length);
        byteBuffer.put(pubKeyX);

        byteBuffer.putInt(pubKeyY.length);
        byteBuffer.put(pubKeyY);

        return byteBuffer.array();
    }

}
