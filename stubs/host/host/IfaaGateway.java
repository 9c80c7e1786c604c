/*
 * Stand-in for the IFAA gateway (Common.IFAA_URL), a route of LocalServer. It does the server's
 * work: issues tokens and challenges as IFAF messages (TLV as in com.zenletra.sdk.message), checks
 * what the client signs (the KRD against the device key, the auth data against the user key it
 * registered, the protocol version in both), keeps registrations per user, transaction type and
 * auth type, answers 2031 when the authInfo no longer matches the registered one, and runs the key
 * sync of ifaa/cap.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.ifaa.android.manager.IFAAManagerFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IfaaGateway implements LocalServer.Handler {
    static final IfaaGateway INSTANCE = new IfaaGateway();
    static final int PIN = Integer.MIN_VALUE, GESTURE = 1 << 30, ECDSA_AES256_SHA256 = 1;
    private static final int REG_REQUEST = 0x0001, REG_DATA = 0x0002, KRD = 0x0004, AUTH_REQUEST = 0x0005,
            AUTH_DATA = 0x0006, SIGNED_DATA = 0x0008, DEREG_REQUEST = 0x0009, DEREG_DATA = 0x000A,
            CHALLENGE = 0x8001, TOKEN = 0x8002, SIGNATURE = 0x8007, PUBKEY = 0x800B, KEY_TYPE = 0x800C,
            DEVICE_ID = 0x800D, REGINFO = 0x800E, AUTHINFO = 0x8010, AUTH_VERSION = 0x8009;
    /** The protocol version the signed data must carry (int32-LE). */
    private static final byte[] VERSION = {1, 0, 0, 0};

    /** One registration: a user's key for one transaction type and auth type on one device. */
    private static final class Registration {
        String token, deviceId;
        int authType;
        PublicKey userKey;
        byte[] regInfo;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Registration> byUser = new HashMap<>();
    private final Map<String, Registration> byToken = new HashMap<>();
    /** Challenges issued and not yet answered, by token; tokens of registrations under way. */
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final Map<String, String> pendingUsers = new HashMap<>();
    /** The challenge of the last ifaa/auth answered 2031, by token: ifaa/add takes that request. */
    private final Map<String, byte[]> changed = new HashMap<>();
    /** Device signature keys the server issued, by device id, and those the vendor provisioned. */
    private final Map<String, PublicKey> deviceKeys = new HashMap<>();
    /** The hardware key of each device the server synced, the same at every sync. */
    private final Map<String, byte[]> hwKeys = new HashMap<>();
    private final List<PublicKey> vendorKeys = new ArrayList<>(
            Collections.singletonList(IFAAManagerFactory.getDevicePublicKey()));

    @Override
    public synchronized String handle(String path, String body) throws Exception {
        JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
        String act = str(envelope, "act");
        if (act == null || str(envelope, "bizContent") == null) {
            return reply("1001", "act or bizContent missing", null);
        }
        JsonObject biz = JsonParser.parseString(str(envelope, "bizContent")).getAsJsonObject();
        JsonObject inner = new JsonObject();
        switch (act) {
            case "ifaa/regInit": regInit(biz, inner); break;
            case "ifaa/reg": reg(biz, inner); break;
            case "ifaa/authInit": authInit(biz, inner); break;
            case "ifaa/auth": auth(biz, inner, false); break;
            case "ifaa/add": auth(biz, inner, true); break;
            case "ifaa/unreg": unreg(biz, inner); break;
            case "ifaa/cap": cap(biz, inner); break;
            default: return reply("1002", "unknown act " + act, null);
        }
        return reply("0000", "success", inner.toString());
    }

    private static String userKey(JsonObject biz) {
        return str(biz, "userId") + "|" + str(biz, "transType") + "|" + biz.get("authType").getAsInt();
    }

    private void regInit(JsonObject biz, JsonObject out) {
        if (str(biz, "userId") == null || str(biz, "deviceId") == null) {
            fail(out, "2001", "userId or deviceId missing");
            return;
        }
        String token = hex(bytes(32));
        byte[] challenge = bytes(32);
        challenges.put(token, challenge);
        pendingUsers.put(token, userKey(biz));
        out.addProperty("code", "0000");
        out.addProperty("msg", ifaf(tlv(REG_REQUEST, tlv(REG_DATA, tlv(TOKEN, ascii(token)), tlv(CHALLENGE, challenge)))));
    }

    private void reg(JsonObject biz, JsonObject out) throws Exception {
        Map<Integer, byte[]> tlv = parse(identifyData(biz));
        String token = new String(tlv.get(TOKEN), StandardCharsets.UTF_8);
        byte[] challenge = challenges.remove(token);
        String deviceId = str(biz, "deviceId");
        PublicKey deviceKey = deviceKeys.get(deviceId);
        if (challenge == null || !userKey(biz).equals(pendingUsers.remove(token))) {
            fail(out, "2002", "unknown token");
        } else if (!Arrays.equals(challenge, tlv.get(CHALLENGE)) || !sameDevice(deviceId, tlv.get(DEVICE_ID))) {
            fail(out, "2003", "challenge or device mismatch");
        } else if (!Arrays.equals(VERSION, tlv.get(AUTH_VERSION))) {
            fail(out, "2007", "unsupported auth version");
        } else if (!verify(deviceKey, tlv.get(KRD), tlv.get(SIGNATURE)) && !verifyVendor(tlv.get(KRD), tlv.get(SIGNATURE))) {
            fail(out, "2004", "KRD signature not verified");
        } else {
            Registration old = byUser.get(userKey(biz));
            Registration reg = new Registration();
            reg.token = token;
            reg.deviceId = deviceId;
            reg.authType = biz.get("authType").getAsInt();
            reg.userKey = publicKey(tlv.get(PUBKEY), ByteBuffer.wrap(tlv.get(KEY_TYPE)).order(ByteOrder.LITTLE_ENDIAN).getInt());
            reg.regInfo = tlv.get(REGINFO);
            if (old != null) {
                byToken.remove(old.token);
                if (old.deviceId.equals(deviceId)) {
                    out.addProperty("unRegMsg", ifaf(deregRequest(old.token)));
                }
            }
            byUser.put(userKey(biz), reg);
            byToken.put(token, reg);
            out.addProperty("code", "0000");
            out.addProperty("token", token);
        }
    }

    private void authInit(JsonObject biz, JsonObject out) {
        Registration reg = registered(biz);
        if (reg == null) {
            fail(out, "2036", "not registered");
            return;
        }
        byte[] challenge = bytes(32);
        challenges.put(reg.token, challenge);
        out.addProperty("code", "0000");
        out.addProperty("msg", ifaf(tlv(AUTH_REQUEST, tlv(AUTH_DATA, tlv(TOKEN, ascii(reg.token)), tlv(CHALLENGE, challenge)))));
    }

    /** ifaa/auth, or ifaa/add: the ifaa/auth request answered 2031, whose authInfo becomes the registered one. */
    private void auth(JsonObject biz, JsonObject out, boolean add) throws Exception {
        Registration reg = registered(biz);
        Map<Integer, byte[]> tlv = parse(identifyData(biz));
        byte[] challenge = reg == null ? null : (add ? changed.remove(reg.token) : challenges.remove(reg.token));
        if (reg == null || !reg.token.equals(new String(tlv.get(TOKEN), StandardCharsets.UTF_8))) {
            fail(out, "2036", "not registered");
        } else if (challenge == null || !Arrays.equals(challenge, tlv.get(CHALLENGE))
                || !sameDevice(reg.deviceId, tlv.get(DEVICE_ID))) {
            fail(out, "2003", "challenge or device mismatch");
        } else if (!Arrays.equals(VERSION, tlv.get(AUTH_VERSION))) {
            fail(out, "2007", "unsupported auth version");
        } else if (!verify(reg.userKey, tlv.get(SIGNED_DATA), tlv.get(SIGNATURE))) {
            fail(out, "2004", "signature not verified");
        } else if (reg.authType == PIN || reg.authType == GESTURE) {
            byte[] expected = MessageDigest.getInstance("SHA-256").digest(concat(challenge, reg.regInfo));
            if (Arrays.equals(expected, tlv.get(AUTHINFO))) {
                out.addProperty("code", "0000");
            } else {
                fail(out, "2005", "authInfo does not match");
            }
        } else if (add || Arrays.equals(reg.regInfo, tlv.get(AUTHINFO))) {
            reg.regInfo = tlv.get(AUTHINFO);
            out.addProperty("code", "0000");
        } else {
            changed.put(reg.token, challenge);
            fail(out, "2031", "authInfo changed");
        }
    }

    private void unreg(JsonObject biz, JsonObject out) {
        Registration reg = registered(biz);
        if (reg == null) {
            fail(out, "2036", "not registered");
            return;
        }
        byUser.remove(userKey(biz));
        byToken.remove(reg.token);
        out.addProperty("code", "0000");
        out.addProperty("msg", ifaf(deregRequest(reg.token)));
    }

    /**
     * Status, and the key sync the client asks for (syncRequest): a fresh user key for a registered
     * token (which the client also takes as its device key) with the registered authInfo; for a
     * device sync, a device key and a hardware key. Keys go AES-256/CBC under the exchanged session key.
     */
    private void cap(JsonObject biz, JsonObject out) throws Exception {
        Registration reg = byUser.get(userKey(biz));
        if (reg != null && !reg.deviceId.equals(str(biz, "deviceId"))) {
            reg = null;
        }
        out.addProperty("code", reg != null ? "0000" : "2036");
        out.addProperty(reg != null ? "token" : "msg", reg != null ? reg.token : "not registered");
        if (str(biz, "syncRequest") == null) {
            return;
        }
        JsonObject sync = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(str(biz, "syncRequest")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (!sync.getAsJsonArray("cipherSuites").contains(new com.google.gson.JsonPrimitive(ECDSA_AES256_SHA256))) {
            fail(out, "2006", "no cipher suite in common");
            return;
        }
        JsonObject client = sync.getAsJsonObject("keyExchange");
        KeyPair ephemeral = newKeyPair();
        byte[] serverRandom = bytes(32), iv = bytes(16);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(str(client, "publicKey")))), true);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                concat(agreement.generateSecret(), Base64.getMimeDecoder().decode(str(client, "random")), serverRandom));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        JsonObject exchange = new JsonObject();
        exchange.addProperty("random", Base64.getEncoder().encodeToString(serverRandom));
        exchange.addProperty("masterIv", Base64.getEncoder().encodeToString(iv));
        exchange.addProperty("publicKey", Base64.getEncoder().encodeToString(ephemeral.getPublic().getEncoded()));
        JsonObject response = new JsonObject();
        response.add("keyExchange", exchange);
        boolean syncDevice = sync.has("isSyncDevice") && sync.get("isSyncDevice").getAsBoolean();
        if (reg == null && !syncDevice) {
            return;
        }
        KeyPair ifaaKey = newKeyPair();
        deviceKeys.put(str(biz, "deviceId"), ifaaKey.getPublic());
        response.addProperty("encIfaaKey", Base64.getEncoder().encodeToString(cipher.doFinal(ifaaKey.getPrivate().getEncoded())));
        if (reg != null) {
            reg.userKey = ifaaKey.getPublic();
            response.addProperty("encAuthInfo", Base64.getEncoder().encodeToString(cipher.doFinal(reg.regInfo)));
        }
        if (syncDevice) {
            byte[] hwKey = hwKeys.computeIfAbsent(str(biz, "deviceId"), id -> bytes(32));
            response.addProperty("encHwkey", Base64.getEncoder().encodeToString(cipher.doFinal(hwKey)));
        }
        out.addProperty("syncResponse", Base64.getEncoder().encodeToString(response.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** The registration the request's token names, for the same user, type and device. */
    private Registration registered(JsonObject biz) {
        Registration reg = byToken.get(str(biz, "token"));
        return reg != null && reg == byUser.get(userKey(biz)) && reg.deviceId.equals(str(biz, "deviceId")) ? reg : null;
    }

    private static byte[] deregRequest(String token) {
        return tlv(DEREG_REQUEST, tlv(DEREG_DATA, tlv(TOKEN, ascii(token))));
    }

    /** The device id as the client sends it in JSON (hex or text) and in the TLV (bytes). */
    private static boolean sameDevice(String deviceId, byte[] tlvDeviceId) {
        return tlvDeviceId != null && (hex(tlvDeviceId).equalsIgnoreCase(deviceId)
                || new String(tlvDeviceId, StandardCharsets.UTF_8).equals(deviceId));
    }

    private boolean verifyVendor(byte[] data, byte[] signature) {
        for (PublicKey key : vendorKeys) {
            if (verify(key, data, signature)) {
                return true;
            }
        }
        return false;
    }

    /** Verifies with the key's own algorithm; the signature may come Base64-encoded. */
    private static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        if (key == null || data == null || signature == null) {
            return false;
        }
        String alg = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        for (int i = 0; i < 2; i++) {
            try {
                Signature verifier = Signature.getInstance(alg);
                verifier.initVerify(key);
                verifier.update(data);
                if (verifier.verify(i == 0 ? signature : Base64.getMimeDecoder().decode(signature))) {
                    return true;
                }
            } catch (Exception e) {
                // not this form
            }
        }
        return false;
    }

    /** PUBKEY as PubKeyEncoder writes it: little-endian len|X|len|Y (EC P-256) or len|n|len|e (RSA). */
    private static PublicKey publicKey(byte[] encoded, int keyType) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        byte[] x = new byte[in.getInt()];
        in.get(x);
        byte[] y = new byte[in.getInt()];
        in.get(y);
        if (keyType == 1) {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(x), new BigInteger(y)));
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(x), new BigInteger(y)), spec));
    }

    /** The TLV the client's IFAF message carries: ifaaMsg = Base64(IFAF JSON), identifyData = Base64url(TLV). */
    private static byte[] identifyData(JsonObject biz) {
        String ifaf = new String(Base64.getMimeDecoder().decode(str(biz, "ifaaMsg")), StandardCharsets.UTF_8);
        String data = JsonParser.parseString(ifaf).getAsJsonObject().getAsJsonObject("signedData")
                .get("identifyData").getAsString().replaceAll("\\s", "").replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(data);
    }

    /** An IFAF message carrying a TLV command, Base64 as the reply's msg. */
    private static String ifaf(byte[] command) {
        JsonObject signedData = new JsonObject();
        signedData.addProperty("identifyData", Base64.getUrlEncoder().encodeToString(command));
        JsonObject header = new JsonObject();
        header.addProperty("version", "2.0");
        JsonObject message = new JsonObject();
        message.add("header", header);
        message.add("signedData", signedData);
        return Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One TLV node: u16-LE tag, u16-LE length, value (the children's encodings for a container). */
    static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        return concat(new byte[]{(byte) tag, (byte) (tag >> 8), (byte) value.length, (byte) (value.length >> 8)}, value);
    }

    /** Every node by tag, first found depth-first: leaves give their value, containers their whole encoding. */
    static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> nodes = new HashMap<>();
        parse(data, 0, data.length, nodes);
        return nodes;
    }

    private static void parse(byte[] data, int from, int to, Map<Integer, byte[]> nodes) {
        while (from + 4 <= to) {
            int tag = (data[from] & 0xff) | (data[from + 1] & 0xff) << 8;
            int length = (data[from + 2] & 0xff) | (data[from + 3] & 0xff) << 8;
            boolean container = tag < 0x8000;
            nodes.putIfAbsent(tag, Arrays.copyOfRange(data, container ? from : from + 4, from + 4 + length));
            if (container) {
                parse(data, from + 4, from + 4 + length, nodes);
            }
            from += 4 + length;
        }
    }

    private static String reply(String code, String msg, String bizContent) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        if (bizContent != null) {
            out.addProperty("bizContent", bizContent);
        }
        return out.toString();
    }

    private static void fail(JsonObject out, String code, String msg) {
        out.addProperty("code", code);
        out.addProperty("msg", msg);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
