/*
 * Builds the signed registration response. The constructor collects the token and challenge from
 * the request, plus the device id, version, device status and auth info, and encodes the user
 * public key held under the token. build() gathers these fields into a key-registration-data node
 * and signs its encoding with the device signature key. It then nests that node, the signature and
 * the algorithm code under a registration-response node.
 */
package com.zenletra.sdk.message;

import android.content.Context;

import com.zenletra.sdk.auth.DeviceConfig;
import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.auth.UserKeyStore;
import com.zenletra.sdk.protocol.blob.PubKeyEncoder;
import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.protocol.constants.KeyEncodeAlg;
import com.zenletra.sdk.protocol.constants.KeyType;
import com.zenletra.sdk.protocol.constants.SecurityLevels;
import com.zenletra.sdk.protocol.constants.SignAlg;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.util.ByteUtil;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class RegResponseBuilder {

    public RegResponseBuilder(Context context, RegRequest regRequest)
    {
        this.token = regRequest.getToken();
        this.challenge = regRequest.getChallenge();
        this.deviceId = DeviceKeyManager.getDeviceId(context);
        this.authVersion = ByteUtil.intToBytes(1); // protocol version
        this.regType = ByteUtil.intToBytes(DeviceConfig.getInstance().getStatus());
        // Registration uses the auth info exactly as stored, unlike the authentication builder,
        // which hashes it with the challenge for two status values.
        this.regInfo = DeviceConfig.getInstance().getAuthInfo();

        // The user key must already exist under this token: a missing key gives code 1005, and a
        // failure reading its public key gives code 1000.
        if (!UserKeyStore.hasKey(this.token)) {
            throw new IfaaException(1005, "User key not found.");
        }
        PublicKey pubKey;
        try {
            pubKey = UserKeyStore.getPublicKey(this.token);
        }
        catch (Exception e) {
            throw new IfaaException(1000, e);
        }

        PubKeyEncoder keyEncoder = new PubKeyEncoder(pubKey);

        int defaultKeyEncode;
        // Algorithm names are compared exactly: EC selects KEY_ECDSA256 with the ECC NIST P-256
        // X962 raw encoding code, RSA selects KEY_RSA2048 with the RSA 2048 PSS raw code, and any
        // other name is rejected with code 1002.
        if (pubKey.getAlgorithm().equals("EC"))
        {
            this.keyType = ByteUtil.intToBytes(KeyType.KEY_ECDSA256.getValue());
            defaultKeyEncode = KeyEncodeAlg.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getCode();
        }
        else if (pubKey.getAlgorithm().equals("RSA"))
        {
            this.keyType = ByteUtil.intToBytes(KeyType.KEY_RSA2048.getValue());
            defaultKeyEncode = KeyEncodeAlg.KEY_ENCODE_ALG_RSA_2048_PSS_RAW.getCode();
        }
        else
        {
            throw new IfaaException(1002, "KeyType " + pubKey.getAlgorithm() + " not support.");
        }

        this.pubAlgEncode = ByteUtil.intToBytes(defaultKeyEncode);
        // The same encoding code is stored in the payload and used to encode the key, so the two
        // always agree.
        this.pubKey = keyEncoder.encode(defaultKeyEncode);
        this.level = ByteUtil.intToBytes(SecurityLevels.SecurityLevel.SECURITY_LEVEL_KEYSTORE_PER_DEVICE.getValue());
    }

    public byte[] build()
    {
        TlvNode krdTlv = buildKrd();
        byte[] krd = krdTlv.encode();

        // Must run before the algorithm and signature nodes are built, since they read the fields
        // sign() sets.
        sign(krd);

        TlvNode signAlgorithmTlv = buildSignAlgorithmTlv();
        TlvNode signatureTlv = buildSignatureTlv();

        TlvNode tlvRegResponse = assemble(krdTlv, signAlgorithmTlv, signatureTlv);
        return tlvRegResponse.toBytes();
    }

    /**
     * Signs with the device signature key, not the user key: a missing device key gives code 1003
     * and any signing failure gives code 1004. The algorithm code is picked by substring, so a
     * name containing EC maps to ECDSA-SHA256 and one containing RSA maps to RSA-SHA256.
     */
    private void sign(byte[] krd)
    {
        if (!DeviceKeyManager.hasSignatureKey()) {
            throw new IfaaException(1003, "Device key not initialized");
        }
        try
        {
            String signAlg = DeviceKeyManager.getSignatureKeyAlgorithm();
            if (signAlg.contains("EC")) {
                this.signAlgorithm = ByteUtil.intToBytes(SignAlg.SIGN_ALG_ECDSA_SHA256_RAW.getCode());
            } else if (signAlg.contains("RSA")) {
                this.signAlgorithm = ByteUtil.intToBytes(SignAlg.SIGN_ALG_RSA_SHA256_RAW.getCode());
            }
            this.signature = DeviceKeyManager.signData(signAlg, krd);
        }
        catch (Exception e)
        {
            throw new IfaaException(1004, e);
        }
    }

    private TlvNode buildKrd()
    {
        // Ten fields are attached in this list order: version, token, key encoding code, public
        // key, key type, challenge, device id, registration type, registration info, level.
        List<TlvNode> children = new ArrayList();

        TlvNode authVersionTlv = new TlvNode(TlvTag.TAG_AUTH_VERSION.getValue());
        authVersionTlv.setValue(this.authVersion);
        children.add(authVersionTlv);

        TlvNode tokenTlv = new TlvNode(TlvTag.TAG_TOKEN.getValue());
        tokenTlv.setValue(this.token);
        children.add(tokenTlv);

        TlvNode pubKeyAlgTlv = new TlvNode(TlvTag.TAG_PUB_ALG_ENCODE.getValue());
        pubKeyAlgTlv.setValue(this.pubAlgEncode);
        children.add(pubKeyAlgTlv);

        TlvNode pubKeyTlv = new TlvNode(TlvTag.TAG_PUBKEY.getValue());
        pubKeyTlv.setValue(this.pubKey);
        children.add(pubKeyTlv);

        TlvNode keyTypeTlv = new TlvNode(TlvTag.TAG_KEY_TYPE.getValue());
        keyTypeTlv.setValue(this.keyType);
        children.add(keyTypeTlv);

        TlvNode challengeTlv = new TlvNode(TlvTag.TAG_CHALLENGE.getValue());
        challengeTlv.setValue(this.challenge);
        children.add(challengeTlv);

        TlvNode deviceIdTlv = new TlvNode(TlvTag.TAG_DEVICE_ID.getValue());
        deviceIdTlv.setValue(this.deviceId);
        children.add(deviceIdTlv);

        TlvNode regTypeTlv = new TlvNode(TlvTag.TAG_REG_TYPE.getValue());
        regTypeTlv.setValue(this.regType);
        children.add(regTypeTlv);

        TlvNode regInfoTlv = new TlvNode(TlvTag.TAG_REGINFO.getValue());
        regInfoTlv.setValue(this.regInfo);
        children.add(regInfoTlv);

        TlvNode levelTlv = new TlvNode(TlvTag.TAG_LEVEL.getValue());
        levelTlv.setValue(this.level);
        children.add(levelTlv);

        TlvNode krd = new TlvNode(TlvTag.TAG_KRD.getValue());
        krd.setChildren(children);
        // encode() is called only after setChildren, so the children must be attached before the
        // value is set.
        krd.setValue(krd.encode());

        return krd;
    }

    private TlvNode buildSignAlgorithmTlv()
    {
        TlvNode signAlgorithmTlv = new TlvNode(TlvTag.TAG_SIGN_ALGORITHM.getValue());
        signAlgorithmTlv.setValue(this.signAlgorithm);
        return signAlgorithmTlv;
    }

    private TlvNode buildSignatureTlv()
    {
        TlvNode signatureTlv = new TlvNode(TlvTag.TAG_SIGNATURE.getValue());
        signatureTlv.setValue(this.signature);
        return signatureTlv;
    }

    private TlvNode assemble(TlvNode krd, TlvNode signAlgorithm, TlvNode signature)
    {
        // Children go in as key registration data, signature, then algorithm, which is not the
        // parameter order.
        List<TlvNode> resultTlv = new ArrayList();
        resultTlv.add(krd);
        resultTlv.add(signature);
        resultTlv.add(signAlgorithm);

        TlvNode regResponse = new TlvNode(TlvTag.TAG_REG_RESPONSE.getValue());
        regResponse.setChildren(resultTlv);
        regResponse.setValue(regResponse.encode());
        return regResponse;
    }

    private byte[] token;
    private byte[] challenge;
    private byte[] deviceId;
    private byte[] authVersion;
    private byte[] regType;
    private byte[] regInfo;
    private byte[] keyType;
    private byte[] pubAlgEncode;
    private byte[] pubKey;
    private byte[] level;
    /**
     * signature and signAlgorithm remain null until build() calls sign().
     */
    private byte[] signature;
    private byte[] signAlgorithm;
}
