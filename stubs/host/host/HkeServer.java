/*
 * Stand-in for the HKE server behind the native library "hke" (routes under /hke/ on LocalServer):
 * server randoms bound to the caller's identity fields, the signed statement a client authenticates
 * with (statement(random), for the CA gateway that hands it on), X.509 certificates issued from a
 * local test CA against the device's CSR, and the devices' fingerprint keys.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HkeServer {
    static final long RANDOM_TTL_MS = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final KeyPair SERVER_KEY = ecKeyPair();
    private static final KeyPair CA_KEY = ecKeyPair();
    private static final X509Certificate CA = issue(new X500Name("CN=HKE Test CA"), CA_KEY.getPublic(), 3650);
    /** random -> the caller's fields, its expiry, and whether a certificate was issued on it. */
    private static final Map<String, JsonObject> RANDOMS = new ConcurrentHashMap<>();
    private static final Map<String, String> FINGERPRINT_KEYS = new ConcurrentHashMap<>();

    private HkeServer() {
    }

    /** Points the native stand-in at this server and pins the server's statement key. */
    static void point(String baseUrl) {
        System.setProperty("hke.server.url", baseUrl + "/hke");
        System.setProperty("hke.server.key", Base64.getEncoder().encodeToString(SERVER_KEY.getPublic().getEncoded()));
    }

    static String handle(String path, String body) throws Exception {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "0");
        switch (path) {
            case "/hke/random":
                String random = new BigInteger(1, bytes(16)).toString(16);
                long exp = System.currentTimeMillis() + RANDOM_TTL_MS;
                request.addProperty("exp", exp);
                RANDOMS.put(random, request);
                reply.addProperty("random", random);
                reply.addProperty("exp", exp);
                break;
            case "/hke/cert":
                reply.addProperty("certificate", certificate(request));
                break;
            case "/hke/fingerprint":
                String deviceId = request.get("deviceId").getAsString();
                String publicKey = request.get("publicKey").getAsString();
                if (publicKey.isEmpty()) {
                    FINGERPRINT_KEYS.remove(deviceId);
                } else if (verify(publicKey(publicKey), request.get("challenge").getAsString().getBytes(StandardCharsets.UTF_8),
                        Base64.getDecoder().decode(request.get("signature").getAsString()))) {
                    FINGERPRINT_KEYS.put(deviceId, publicKey);
                } else {
                    reply.addProperty("code", "FP_SIGNATURE_INVALID");
                }
                break;
            default:
                throw new IllegalArgumentException("no route " + path);
        }
        return reply.toString();
    }

    /** The fields a random was issued for (slot names of the native requestServerRandom), or null. */
    public static JsonObject issued(String random) {
        return RANDOMS.get(random);
    }

    /** The signed statement over a random this server issued: base64url(payload).base64url(signature). */
    public static String statement(String random) throws Exception {
        JsonObject record = RANDOMS.get(random);
        if (record == null) {
            throw new IllegalArgumentException("random not issued: " + random);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("random", random);
        payload.addProperty("deviceId", record.get("deviceId").getAsString());
        payload.addProperty("sub", record.get("userId").getAsString());
        payload.addProperty("exp", record.get("exp").getAsLong());
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(SERVER_KEY.getPrivate());
        signer.update(data);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(data) + "." + encoder.encodeToString(signer.sign());
    }

    /** The test CA that issues the device certificates. */
    public static X509Certificate caCertificate() {
        return CA;
    }

    /** The device's fingerprint key (Base64 X.509), or null when none is registered. */
    public static String fingerprintKey(String deviceId) {
        return FINGERPRINT_KEYS.get(deviceId);
    }

    private static String certificate(JsonObject request) throws Exception {
        String[] parts = request.get("statement").getAsString().split("\\.");
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        if (parts.length != 2 || !verify(SERVER_KEY.getPublic(), payload, Base64.getUrlDecoder().decode(parts[1]))) {
            throw new SecurityException("statement not signed by this server");
        }
        JsonObject statement = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject record = RANDOMS.get(statement.get("random").getAsString());
        String deviceId = request.get("deviceId").getAsString();
        if (record == null || !deviceId.equals(record.get("deviceId").getAsString())
                || record.get("exp").getAsLong() < System.currentTimeMillis() || record.has("certified")) {
            throw new SecurityException("random not valid for a certificate");
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.get("csr").getAsString()));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new SecurityException("CSR signature invalid");
        }
        record.addProperty("certified", true);
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, record.get("userId").getAsString())
                .addRDN(BCStyle.SERIALNUMBER, deviceId).build();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
        return Base64.getEncoder().encodeToString(issue(subject, key, 365).getEncoded());
    }

    private static X509Certificate issue(X500Name subject, PublicKey key, int days) {
        try {
            long now = System.currentTimeMillis();
            X500Name issuer = CA == null ? subject : new X500Name(CA.getSubjectX500Principal().getName());
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
                    new BigInteger(1, bytes(8)), new Date(now - 60000L), new Date(now + days * 86400000L), subject, key)
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(CA_KEY.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
