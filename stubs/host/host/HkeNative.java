/*
 * Stand-in for the work of the native library "hke": stubs/native/hke.c (built as libhke.so)
 * forwards each native method of cn.com.lorvatix.sdk.hke.NativeApiConnection to call(name, args).
 * It keeps the device's state in the data file the SDK names (device key and certificates, password
 * hash and retries, fingerprint key), talks to the HKE server stand-in (HkeServer, at the address
 * in the setting hke.server.url, its statement key pinned by hke.server.key), makes real keys and
 * signatures, and appends one line per call to hke_mlog.dat beside the data file.
 */
package host;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;

public final class HkeNative {
    static final int INVALID_ARGUMENT = 268501001;
    static final int WRONG_PASSWORD = 268501002;
    static final int NETWORK = 268697601;
    static final int AUTHENTICATE_FAILED = 269156353;
    static final int NOT_AUTHENTICATED = 269156354;
    static final int NO_CERTIFICATE = 269160450;
    static final int CERTIFICATE_EXPIRED = 269160449;
    static final int FP_SERVER = 823192;
    static final int FP_SECURITY = 269090818;
    static final int FP_NOT_ACTIVATED = 269090820;
    static final int UNKNOWN = 268435455;
    static final int MAX_PASSWORD_RETRIES = 5;
    /** The native requestServerRandom's parameters, in order; the server keeps them under these names. */
    private static final String[] SLOTS = {"userId", "msgId", "bizName", "selectedCertificate", "dataForSignature",
            "userProvidedData", "pinCodeData", "userProvidedInfo", "extDataJson", "complexData", "userProvidedData1"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Properties state = new Properties();
    private static File dataFile;
    private static String appId;
    private static String deviceId;
    private static String lastRandom;
    private static String session;
    private static String challenge;

    private HkeNative() {
    }

    /** An error the library reports as a JniResult. */
    private static final class Failure extends Exception {
        final int code;
        final int retries;

        Failure(int code, String message, int retries) {
            super(message);
            this.code = code;
            this.retries = retries;
        }

        Failure(int code, String message) {
            this(code, message, 0);
        }
    }

    public static synchronized Object call(String name, Object[] a) {
        Object result;
        try {
            result = dispatch(name, a);
            log(name, "ok");
        } catch (Failure e) {
            log(name, e.code + " " + e.getMessage());
            result = new JniResult<>(e.code, e.getMessage(), e.retries);
        } catch (Exception e) {
            log(name, e.toString());
            // The two String methods answer null on failure.
            result = name.startsWith("getFingerprint") ? null : new JniResult<>(UNKNOWN, e.toString(), 0);
        }
        return result;
    }

    private static Object dispatch(String name, Object[] a) throws Exception {
        switch (name) {
            case "initialize":
                initialize((Context) a[0], (String) a[1], (String) a[3], (String) a[4]);
                return null;
            case "getFingerprintAlias":
                return "hke_fp_" + deviceId;
            case "getFingerprintAuthInfo":
                challenge = Base64.getEncoder().encodeToString(bytes(32));
                return challenge;
            case "requestServerRandom":
                return new JniResult<>(serverRandom(a));
            case "authenticate":
                return new JniResult<>(authenticate((String) a[0]));
            case "downloadCertificate":
                downloadCertificate();
                return new JniResult<Void>((Void) null);
            case "getCertificatesCore":
                return new JniResult<>(certificates());
            case "signMessage":
                if (session == null) {
                    throw new Failure(NOT_AUTHENTICATED, "device not authenticated");
                }
                return new JniResult<>(sign((String) a[2]));
            case "signMessageByFingerprint":
                checkFingerprint((String) a[0]);
                return new JniResult<>(sign((String) a[2]));
            case "activateFingerprint":
                activateFingerprint((String) a[0], (String) a[1]);
                return new JniResult<Void>((Void) null);
            case "deactivateFingerprint":
                post("/fingerprint", json("deviceId", deviceId, "publicKey", ""));
                state.remove("fingerprintKey");
                save();
                return new JniResult<Void>((Void) null);
            case "setPassword":
                setPassword((String) a[0], (String) a[1]);
                return new JniResult<Void>((Void) null);
            case "verifyPassword":
                if (a[0] == null || !a[0].equals(a[1])) {
                    throw new Failure(INVALID_ARGUMENT, "passwords differ");
                }
                checkPassword((String) a[0]);
                return new JniResult<Void>((Void) null);
            case "changePassword":
                checkPassword((String) a[0]);
                setPassword((String) a[1], (String) a[1]);
                return new JniResult<Void>((Void) null);
            default:
                throw new UnsupportedOperationException(name);
        }
    }

    private static void initialize(Context context, String app, String dataFilePath, String device) throws Exception {
        appId = app;
        deviceId = device;
        dataFile = new File(dataFilePath);
        lastRandom = session = challenge = null;
        state.clear();
        if (dataFile.exists()) {
            try (InputStream in = new FileInputStream(dataFile)) {
                state.load(in);
            }
        }
    }

    private static String serverRandom(Object[] a) throws Exception {
        JsonObject request = json("appId", appId, "deviceId", deviceId);
        for (int i = 0; i < SLOTS.length; i++) {
            request.addProperty(SLOTS[i], a[i] == null ? "" : (String) a[i]);
        }
        lastRandom = post("/random", request).get("random").getAsString();
        session = null;
        return lastRandom;
    }

    private static AuthenticateInfo authenticate(String statement) throws Exception {
        String[] parts = statement == null ? new String[0] : statement.split("\\.");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(HkeServer.publicKey(setting("hke.server.key")));
        byte[] payload = parts.length == 2 ? Base64.getUrlDecoder().decode(parts[0]) : new byte[0];
        verifier.update(payload);
        if (parts.length != 2 || !verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) {
            throw new Failure(AUTHENTICATE_FAILED, "server signature invalid");
        }
        JsonObject claims = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        long exp = claims.get("exp").getAsLong();
        if (!claims.get("random").getAsString().equals(lastRandom) || !deviceId.equals(claims.get("deviceId").getAsString())
                || exp < System.currentTimeMillis()) {
            throw new Failure(AUTHENTICATE_FAILED, "statement is not for this device's random");
        }
        session = statement;
        return new AuthenticateInfo(claims.get("sub").getAsString(), deviceId, exp);
    }

    private static void downloadCertificate() throws Exception {
        if (session == null) {
            throw new Failure(NOT_AUTHENTICATED, "device not authenticated");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + deviceId), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        String certificate = post("/cert", json("deviceId", deviceId, "statement", session,
                "csr", Base64.getEncoder().encodeToString(csr))).get("certificate").getAsString();
        state.setProperty("key", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        String certificates = state.getProperty("certificates");
        state.setProperty("certificates", certificates == null ? certificate : certificates + "," + certificate);
        save();
    }

    private static ArrayList<CFCACertificate> certificates() throws Exception {
        ArrayList<CFCACertificate> list = new ArrayList<>();
        String certificates = state.getProperty("certificates");
        if (certificates != null) {
            for (String content : certificates.split(",")) {
                list.add(new CFCACertificate(x509(content).getSerialNumber().toString(16).toUpperCase(), content));
            }
        }
        return list;
    }

    /** Signs with the key of the newest certificate: Base64 SHA256withECDSA over the UTF-8 data. */
    private static String sign(String data) throws Exception {
        List<CFCACertificate> list = certificates();
        if (list.isEmpty() || data == null) {
            throw new Failure(list.isEmpty() ? NO_CERTIFICATE : INVALID_ARGUMENT, list.isEmpty() ? "no certificate" : "no data");
        }
        if (x509(list.get(list.size() - 1).getContentBase64()).getNotAfter().before(new Date())) {
            throw new Failure(CERTIFICATE_EXPIRED, "certificate expired");
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(state.getProperty("key")))));
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static void activateFingerprint(String publicKey, String signature) throws Exception {
        if (challenge == null || !HkeServer.verify(HkeServer.publicKey(publicKey),
                challenge.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature))) {
            throw new Failure(FP_SECURITY, "fingerprint signature invalid");
        }
        JsonObject reply = post("/fingerprint", json("deviceId", deviceId, "publicKey", publicKey,
                "challenge", challenge, "signature", signature));
        challenge = null;
        if (!"0".equals(reply.get("code").getAsString())) {
            throw new Failure(FP_SERVER, reply.get("code").getAsString());
        }
        state.setProperty("fingerprintKey", publicKey);
        save();
    }

    /** The fingerprint proof: the challenge last given out, signed with the activated key. */
    private static void checkFingerprint(String proof) throws Exception {
        String key = state.getProperty("fingerprintKey");
        if (key == null) {
            throw new Failure(FP_NOT_ACTIVATED, "fingerprint not activated");
        }
        boolean valid = challenge != null && proof != null && HkeServer.verify(HkeServer.publicKey(key),
                challenge.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(proof));
        challenge = null;
        if (!valid) {
            throw new Failure(FP_SECURITY, "fingerprint signature invalid");
        }
    }

    private static void setPassword(String password, String confirm) throws Exception {
        if (password == null || password.isEmpty() || !password.equals(confirm)) {
            throw new Failure(INVALID_ARGUMENT, "password empty or not confirmed");
        }
        byte[] salt = bytes(16);
        state.setProperty("passwordSalt", Base64.getEncoder().encodeToString(salt));
        state.setProperty("passwordHash", hash(password, salt));
        state.setProperty("passwordRetries", String.valueOf(MAX_PASSWORD_RETRIES));
        save();
    }

    private static void checkPassword(String password) throws Exception {
        String stored = state.getProperty("passwordHash");
        if (stored == null) {
            throw new Failure(INVALID_ARGUMENT, "no password set");
        }
        int retries = Integer.parseInt(state.getProperty("passwordRetries"));
        if (retries <= 0) {
            throw new Failure(WRONG_PASSWORD, "password locked", 0);
        }
        boolean right = password != null && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                hash(password, Base64.getDecoder().decode(state.getProperty("passwordSalt"))).getBytes(StandardCharsets.UTF_8));
        state.setProperty("passwordRetries", String.valueOf(right ? MAX_PASSWORD_RETRIES : retries - 1));
        save();
        if (!right) {
            throw new Failure(WRONG_PASSWORD, "wrong password", retries - 1);
        }
    }

    private static String hash(String password, byte[] salt) throws Exception {
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded());
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(setting("hke.server.url") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                throw new Failure(NETWORK, "HKE server " + status + ": " + reply);
            }
            return JsonParser.parseString(reply).getAsJsonObject();
        }
    }

    private static String setting(String name) throws Failure {
        String value = System.getProperty(name);
        if (value == null) {
            throw new Failure(NETWORK, "setting " + name + " missing");
        }
        return value;
    }

    private static JsonObject json(String... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.addProperty(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static X509Certificate x509(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static void save() throws Exception {
        dataFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dataFile)) {
            state.store(out, null);
        }
    }

    private static void log(String name, String outcome) {
        if (dataFile == null) {
            return;
        }
        dataFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(new File(dataFile.getParentFile(), "hke_mlog.dat"), true)) {
            writer.write(System.currentTimeMillis() + " " + name + " " + outcome + "\n");
        } catch (Exception ignored) {
            // The log is best effort.
        }
    }
}
