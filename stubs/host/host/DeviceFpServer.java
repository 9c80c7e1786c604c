/*
 * Stand-in for the device-fingerprint server (POST /devicefp/getDeviceFp and /devicefp/updateDeviceFp,
 * body {"key","data"}): it unwraps the RSA-encrypted AES key with its own key pair (the client's
 * KeyExchangeHelper.publicKey setting points at its public key), decrypts the fingerprint JSON, issues
 * one device id per device, records each update, and answers {"code","msg","deviceId"} with the codes
 * the client's ResultChecker knows (0000, E001 bad parameter, E002 RSA, E003 AES, E005 unknown device).
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceFpServer {
    private static final KeyPair KEYS = newKeyPair();
    /** Device (platform, commId, fpId, ifaaId) to its device id. */
    public static final Map<String, String> DEVICE_IDS = new ConcurrentHashMap<>();
    /** Fingerprints received on /getDeviceFp and on /updateDeviceFp, oldest first. */
    public static final List<JsonObject> REGISTRATIONS = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> UPDATES = new CopyOnWriteArrayList<>();

    private DeviceFpServer() {
    }

    /** The public key, Base64 X.509, as the client's setting takes it. */
    static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    static String handle(String path, String body) {
        String key;
        String data;
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            key = req.get("key").getAsString();
            data = req.get("data").getAsString();
        } catch (RuntimeException e) {
            return reply("E001", "bad parameter: " + e, null);
        }
        byte[] aesKey;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
            aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(key));
        } catch (Exception e) {
            return reply("E002", "RSA decrypt failed: " + e, null);
        }
        JsonObject fp;
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            byte[] plain = aes.doFinal(Base64.getMimeDecoder().decode(data));
            fp = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return reply("E003", "AES decrypt failed: " + e, null);
        }
        if (path.endsWith("/getDeviceFp")) {
            REGISTRATIONS.add(fp);
            String device = text(fp, "platform") + "|" + text(fp, "commId") + "|" + text(fp, "fpId") + "|" + text(fp, "ifaaId");
            return reply("0000", "ok", DEVICE_IDS.computeIfAbsent(device, d -> UUID.randomUUID().toString()));
        }
        if (path.endsWith("/updateDeviceFp")) {
            String deviceId = text(fp, "deviceId");
            if (deviceId == null || !DEVICE_IDS.containsValue(deviceId)) {
                return reply("E005", "unknown device id", null);
            }
            UPDATES.add(fp);
            return reply("0000", "ok", deviceId);
        }
        return reply("E001", "unknown endpoint " + path, null);
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String reply(String code, String msg, String deviceId) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("deviceId", deviceId);
        return o.toString();
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
