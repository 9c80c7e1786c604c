/*
 * Builds the signed authentication response. The constructor gathers the token and challenge from
 * the request, plus the device id, version, device status and auth info. build() wraps these
 * fields in a signed-data TLV, signs its encoding with the user key stored under the token, and
 * nests signed data, signature and algorithm code under an auth-response node. Inside build(),
 * signing must run before the algorithm and signature nodes are created, because those nodes read
 * fields that sign() fills.
 */
package com.zenletra.sdk.message;

import android.content.Context;

import com.zenletra.sdk.auth.DeviceConfig;
import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.auth.UserKeyStore;
import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.SecurityLevels;
import com.zenletra.sdk.protocol.constants.SignAlg;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.util.ByteUtil;
import com.zenletra.sdk.util.HashUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AuthResponseBuilder {

    public AuthResponseBuilder(Context context, AuthRequest request)
    {
        this.request = request;

        this.token = request.getToken();
        this.challenge = request.getChallenge();

        this.deviceId = DeviceKeyManager.getDeviceId(context);

        this.authVersion = ByteUtil.intToBytes(1); // protocol version
        this.authType = ByteUtil.intToBytes(DeviceConfig.getInstance().getStatus());

        // computeAuthInfo reads this.challenge, so the challenge must be assigned before this
        // call.
        this.authInfo = computeAuthInfo();
        this.level = ByteUtil.intToBytes(SecurityLevels.SecurityLevel.SECURITY_LEVEL_KEYSTORE_PER_DEVICE.getValue());
    }

    /**
     * Returns the device's auth info unchanged, except for the two status values tested below,
     * where it returns the SHA-256 digest of the challenge followed by the auth info; for example,
     * a 32-byte challenge and 16-byte info fill a 48-byte buffer that hashes to 32 bytes.
     */
    private byte[] computeAuthInfo()
    {
        int authStatus = DeviceConfig.getInstance().getStatus();

        byte[] authInfo = DeviceConfig.getInstance().getAuthInfo();

        /* for these two status values the auth info is bound to the challenge by a SHA-256 digest */
        if ((authStatus == Integer.MIN_VALUE) || (authStatus == 1073741824)) {
            ByteBuffer bb;
            bb = ByteBuffer.allocate(this.challenge.length + authInfo.length);
            // Byte order has no effect on bulk byte-array puts, and the buffer is filled exactly,
            // so array() holds the whole concatenation.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(this.challenge);
            bb.put(authInfo);

            try {
                return HashUtil.digest(HashUtil.HashAlgorithm.SHA256.getValue(), bb.array());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new IfaaException(e);
            }
        }
        return authInfo;
    }

    public byte[] build()
    {
        TlvNode signedData = buildSignedData();

        // The signature covers this exact encoding of the signed-data node, and the same node is
        // later placed in the response.
        byte[] encSignedData = signedData.encode();

        // Must precede the two builders below, which read the algorithm code and signature stored
        // by sign().
        sign(encSignedData);

        TlvNode signAlgorithmTlv = buildSignAlgorithmTlv();
        TlvNode signatureTlv = buildSignatureTlv();

        TlvNode tlvAuthResponse = assemble(signedData, signAlgorithmTlv, signatureTlv);

        return tlvAuthResponse.toBytes();
    }

    /**
     * Signs with the key held under this request's token; a missing key raises code 1005, and any
     * failure reading the algorithm or signing is wrapped as code 1006. The algorithm code is
     * chosen by substring match, so a name containing EC maps to ECDSA-SHA256 and one containing
     * RSA maps to RSA-SHA256.
     */
    private void sign(byte[] signedData)
    {
        if (!UserKeyStore.hasKey(this.token)) {
            throw new IfaaException(1005, "User key not initialized");
        }
        try
        {
            String signAlg = UserKeyStore.getKeyAlgorithm(this.token);
            if (signAlg.contains("EC")) {
                this.signAlgorithm2 = ByteUtil.intToBytes(SignAlg.SIGN_ALG_ECDSA_SHA256_RAW.getCode());
            } else if (signAlg.contains("RSA")) {
                this.signAlgorithm2 = ByteUtil.intToBytes(SignAlg.SIGN_ALG_RSA_SHA256_RAW.getCode());
            }
            this.signature = UserKeyStore.signWithKey(signAlg, this.token, signedData);
        } catch (Exception e) {
            throw new IfaaException(1006, e);
        }
    }

    private TlvNode buildSignedData()
    {
        // Seven fields are attached in this list order: version, token, challenge, device id, auth
        // type, auth info, level.
        List<TlvNode> children = new ArrayList(10);

        TlvNode authVersionTlv = new TlvNode(TlvTag.TAG_AUTH_VERSION.getValue());
        authVersionTlv.setValue(this.authVersion);
        children.add(authVersionTlv);

        TlvNode tokenTlv = new TlvNode(TlvTag.TAG_TOKEN.getValue());
        tokenTlv.setValue(this.token);
        children.add(tokenTlv);

        TlvNode challengeTlv = new TlvNode(TlvTag.TAG_CHALLENGE.getValue());
        challengeTlv.setValue(this.challenge);
        children.add(challengeTlv);

        TlvNode deviceIdTlv = new TlvNode(TlvTag.TAG_DEVICE_ID.getValue());
        deviceIdTlv.setValue(this.deviceId);
        children.add(deviceIdTlv);

        TlvNode authTypeTlv = new TlvNode(TlvTag.TAG_AUTH_TYPE.getValue());
        authTypeTlv.setValue(this.authType);
        children.add(authTypeTlv);

        TlvNode authInfoTlv = new TlvNode(TlvTag.TAG_AUTHINFO.getValue());
        authInfoTlv.setValue(this.authInfo);
        children.add(authInfoTlv);

        TlvNode levelTlv = new TlvNode(TlvTag.TAG_LEVEL.getValue());
        levelTlv.setValue(this.level);
        children.add(levelTlv);

        TlvNode signedData = new TlvNode(TlvTag.TAG_SIGNED_DATA.getValue());
        signedData.setChildren(children);
        // encode() is called only after setChildren, so the children must be attached before the
        // value is set.
        signedData.setValue(signedData.encode());

        return signedData;
    }

    private TlvNode buildSignAlgorithmTlv()
    {
        TlvNode signAlgorithmTlv = new TlvNode(TlvTag.TAG_SIGN_ALGORITHM.getValue());
        signAlgorithmTlv.setValue(this.signAlgorithm2);
        return signAlgorithmTlv;
    }

    private TlvNode buildSignatureTlv()
    {
        TlvNode signatureTlv = new TlvNode(TlvTag.TAG_SIGNATURE.getValue());
        signatureTlv.setValue(this.signature);
        return signatureTlv;
    }

    private TlvNode assemble(TlvNode signedData, TlvNode signAlgorithm, TlvNode signature)
    {
        // Children go in as signed data, signature, then algorithm, which differs from this
        // method's parameter order.
        List<TlvNode> children = new ArrayList();
        children.add(signedData);
        children.add(signature);
        children.add(signAlgorithm);

        TlvNode authResponse = new TlvNode(TlvTag.TAG_AUTH_RESPONSE.getValue());
        authResponse.setChildren(children);
        authResponse.setValue(authResponse.encode());
        return authResponse;
    }

    private AuthRequest request;
    private byte[] token;
    private byte[] challenge;
    private byte[] authVersion;
    private byte[] deviceId;
    /**
     * signature and signAlgorithm2 stay null until build() calls sign().
     */
    private byte[] signature;
    private byte[] signAlgorithm2;
    private byte[] authType;
    private byte[] authInfo;
    private byte[] level;
}
