/*
 * Stand-in for the vendor IFAA framework's factory and the service's trusted application (TA), a
 * device part that can't be had here. The system property "ifaa.service.types" (or the field
 * supportTypes) is the bitmask of types the service lists; unset or 0 means a phone without the
 * service, so getIFAAManager gives null. The field service, when set, is another vendor's service
 * to give instead. The TA keeps, in memory, a device id, a device signature key
 * (EC P-256) and one user key pair per token, and answers the client core's commands:
 *   request: int32-LE request type | TlvItem(1, client id) | TlvItem(2, command TLV)
 *            | TlvItem(3, int32-LE auth type) | TlvItem(4, auth info the sensor matched)
 *   reply:   int32-LE status (0 ok) | data
 * Request types: 0 device id, 1 register, 2 authenticate, 3 remove, 4 status of the token in the command
 * (int32-LE 2 registered, 1 the matched template changed since, 0 none).
 */
package org.ifaa.android.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.message.AuthRequest;
import com.zenletra.sdk.message.DeregRequest;
import com.zenletra.sdk.message.RegRequest;
import com.zenletra.sdk.protocol.blob.PubKeyEncoder;
import com.zenletra.sdk.protocol.constants.KeyEncodeAlg;
import com.zenletra.sdk.protocol.constants.KeyType;
import com.zenletra.sdk.protocol.constants.SecurityLevels.SecurityLevel;
import com.zenletra.sdk.protocol.constants.SignAlg;
import com.zenletra.sdk.protocol.constants.TlvTag;
import com.zenletra.sdk.tlv.exception.IfaaException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IFAAManagerFactory {
    /** Types the service lists; null reads the system property "ifaa.service.types". */
    public static Integer supportTypes = null;
    /** Another vendor's service to give instead of this one; null gives this one. */
    public static IFAAManager service = null;

    private static final int KEY_ENCODE = KeyEncodeAlg.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getCode();
    private static final int LEVEL = SecurityLevel.SECURITY_LEVEL_TA_PER_MODULE.getValue();
    private static final byte[] DEVICE_ID = new byte[32];
    private static final KeyPair DEVICE_KEY = newKeyPair();
    private static final Map<String, KeyPair> USER_KEYS = new HashMap<>();
    private static final Map<String, byte[]> REG_INFO = new HashMap<>();

    static {
        new SecureRandom().nextBytes(DEVICE_ID);
    }

    public static IFAAManager getIFAAManager(Context context) {
        if (service != null) {
            return service;
        }
        final int types = supportTypes != null ? supportTypes : Integer.getInteger("ifaa.service.types", 0);
        if (types == 0) {
            return null;
        }
        return new IFAAManager() {
            public int getSupportBIOTypes(Context context) { return types; }
            public byte[] processCmd(Context context, byte[] param) { return process(param); }
            public int startBIOManager(Context context, int authType) {
                context.startActivity(new Intent("android.settings.FINGERPRINT_ENROLL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return 0;
            }
            public String getDeviceModel() { return Build.MODEL; }
            public int getVersion() { return 4; }
        };
    }

    /** The device's signature public key, as the vendor would provision it to a server. */
    public static PublicKey getDevicePublicKey() {
        return DEVICE_KEY.getPublic();
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized byte[] process(byte[] param) {
        ByteBuffer in = ByteBuffer.wrap(param).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.getInt();
        byte[][] items = new byte[5][];
        while (in.remaining() >= 8) {
            int tag = in.getInt();
            byte[] value = new byte[in.getInt()];
            in.get(value);
            if (tag > 0 && tag < items.length) {
                items[tag] = value;
            }
        }
        int status = 0;
        byte[] data = new byte[0];
        try {
            if (type == 0) {
                data = DEVICE_ID;
            } else if (type == 1) {
                data = register(new RegRequest(items[2]), items[3], items[4]);
            } else if (type == 2) {
                data = authenticate(new AuthRequest(items[2]), items[3], items[4]);
            } else if (type == 3) {
                USER_KEYS.remove(Arrays.toString(new DeregRequest(items[2]).getToken()));
            } else if (type == 4) {
                String token = Arrays.toString(items[2]);
                int state = !USER_KEYS.containsKey(token) ? 0 : Arrays.equals(REG_INFO.get(token), items[4]) ? 2 : 1;
                data = intBytes(state);
            } else {
                status = 1002;
            }
        } catch (IfaaException e) {
            status = e.getCode();
        } catch (Exception e) {
            status = 1000;
        }
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(status).put(data).array();
    }

    private static byte[] register(RegRequest request, byte[] authType, byte[] authInfo) throws Exception {
        byte[] token = request.getToken();
        KeyPair userKey = newKeyPair();
        USER_KEYS.put(Arrays.toString(token), userKey);
        REG_INFO.put(Arrays.toString(token), authInfo);
        TlvNode krd = node(TlvTag.TAG_KRD,
                leaf(TlvTag.TAG_AUTH_VERSION, intBytes(1)),
                leaf(TlvTag.TAG_TOKEN, token),
                leaf(TlvTag.TAG_PUB_ALG_ENCODE, intBytes(KEY_ENCODE)),
                leaf(TlvTag.TAG_PUBKEY, new PubKeyEncoder(userKey.getPublic()).encode(KEY_ENCODE)),
                leaf(TlvTag.TAG_KEY_TYPE, intBytes(KeyType.KEY_ECDSA256.getValue())),
                leaf(TlvTag.TAG_CHALLENGE, request.getChallenge()),
                leaf(TlvTag.TAG_DEVICE_ID, DEVICE_ID),
                leaf(TlvTag.TAG_REG_TYPE, authType),
                leaf(TlvTag.TAG_REGINFO, authInfo),
                leaf(TlvTag.TAG_LEVEL, intBytes(LEVEL)));
        return signed(TlvTag.TAG_REG_RESPONSE, krd, DEVICE_KEY);
    }

    private static byte[] authenticate(AuthRequest request, byte[] authType, byte[] authInfo) throws Exception {
        byte[] token = request.getToken();
        KeyPair userKey = USER_KEYS.get(Arrays.toString(token));
        if (userKey == null) {
            throw new IfaaException(1005, "User key not found.");
        }
        TlvNode signedData = node(TlvTag.TAG_SIGNED_DATA,
                leaf(TlvTag.TAG_AUTH_VERSION, intBytes(1)),
                leaf(TlvTag.TAG_TOKEN, token),
                leaf(TlvTag.TAG_CHALLENGE, request.getChallenge()),
                leaf(TlvTag.TAG_DEVICE_ID, DEVICE_ID),
                leaf(TlvTag.TAG_AUTH_TYPE, authType),
                leaf(TlvTag.TAG_AUTHINFO, authInfo),
                leaf(TlvTag.TAG_LEVEL, intBytes(LEVEL)));
        return signed(TlvTag.TAG_AUTH_RESPONSE, signedData, userKey);
    }

    /** Root TLV of the signed node, the signature over its encoding (DER), and the algorithm. */
    private static byte[] signed(TlvTag root, TlvNode data, KeyPair key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(data.encode());
        return node(root, data, leaf(TlvTag.TAG_SIGNATURE, signature.sign()),
                leaf(TlvTag.TAG_SIGN_ALGORITHM, intBytes(SignAlg.SIGN_ALG_ECDSA_SHA256_DER.getCode()))).encode();
    }

    private static TlvNode node(TlvTag tag, TlvNode... children) {
        TlvNode node = new TlvNode(tag.getValue());
        List<TlvNode> list = new ArrayList<>(Arrays.asList(children));
        node.setChildren(list);
        return node;
    }

    private static TlvNode leaf(TlvTag tag, byte[] value) {
        TlvNode node = new TlvNode(tag.getValue());
        node.setValue(value == null ? new byte[0] : value);
        return node;
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
