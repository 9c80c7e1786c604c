/*
 * Stand-in for the CA gateway (the cfca/* acts the com.valmeza.ca tasks post to PostClient.CA_URL),
 * a route of LocalServer. It checks the HKE random and certificate against the HKE server stand-in
 * (HkeServer), hands the IFAA part of each request to the IFAA gateway stand-in (IfaaGateway), checks
 * each signature over the e-seal data or the business message against the registered certificate,
 * and keeps the registrations.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * handle unwraps the envelope's bizContent and the nested cfca JSON, routes on act, and always
 * answers code 0000 at the outer level, putting any refusal code inside bizContent. All state
 * lives in this singleton's maps for the run only, and the gateway key is new on each run, so an
 * eleDataSign from one run never verifies in another. Calls must follow an order: registration
 * comes before authInit or sdkInfo, whose pending contractNo or logId a single auth or
 * saveSignData then uses up.
 */
final class CaGateway implements LocalServer.Handler {

    /** One registered identity: its certificate and the id the CA gives it. */
    private static final class Registration {
        final X509Certificate cert;
        final String certSN;
        final String anxinUserId = UUID.randomUUID().toString();

        Registration(X509Certificate cert, String certSN) {
            this.cert = cert;
            this.certSN = certSN;
        }
    }

    static final CaGateway INSTANCE = new CaGateway();
    /** IFAA userId to registration. */
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    /** contractNo or logId to {userId, the data to be signed}. */
    private final Map<String, String[]> toSign = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** The gateway's own key: its signature over eleData (eleDataSign) authorises that data. */
    private final KeyPair key;

    private CaGateway() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            key = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String handle(String path, String body) throws Exception {
        JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
        String act = str(envelope, "act");
        JsonObject request = JsonParser.parseString(str(envelope, "bizContent")).getAsJsonObject();
        JsonObject cfca = request.has("cfca") ? JsonParser.parseString(str(request, "cfca")).getAsJsonObject() : new JsonObject();
        JsonObject reply;
        try {
            reply = act(path, act, envelope, request, cfca);
        } catch (Refused e) {
            reply = biz(e.code, e.getMessage());
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "0000");
        out.addProperty("msg", "success");
        out.addProperty("bizContent", reply.toString());
        return out.toString();
    }

    private JsonObject act(String path, String act, JsonObject envelope, JsonObject request, JsonObject cfca) throws Exception {
        String userId = str(request, "userId");
        switch (act) {
            case "cfca/regInit": {
                checkIdentity(userId, cfca);
                String random = str(cfca, "random");
                checkRandom(random, cfca);
                JsonObject reply = ifaa(path, envelope, "ifaa/regInit");
                if (ok(reply)) {
                    reply.addProperty("randomSign", HkeServer.statement(random));
                }
                return reply;
            }
            case "cfca/personReg":
            case "cfca/busReg": {
                checkIdentity(userId, cfca);
                if (act.equals("cfca/personReg") != "0".equals(str(cfca, "idType"))) {
                    throw new Refused("7002", act + " does not fit idType " + str(cfca, "idType"));
                }
                JsonObject reply = ifaa(path, envelope, "ifaa/reg");
                if (!ok(reply)) {
                    return reply;
                }
                X509Certificate cert;
                String certSN = str(cfca, "certSN");
                try {
                    cert = certificate(str(cfca, "signCert"));
                    cert.checkValidity();
                    cert.verify(HkeServer.caCertificate().getPublicKey());
                    if (!cert.getSerialNumber().equals(new BigInteger(certSN, 16)) || revoked.contains(certSN)
                            || !cert.getSubjectX500Principal().getName().contains("CN=" + str(cfca, "idName"))) {
                        throw new IllegalArgumentException("certSN " + certSN);
                    }
                } catch (Exception e) {
                    // IFAA registered but the CA refuses: the client then deregisters from IFAA with the token.
                    JsonObject refused = biz("7014", "certificate refused: " + e);
                    refused.addProperty("token", str(reply, "token"));
                    return refused;
                }
                Registration registration = new Registration(cert, certSN);
                registrations.put(userId, registration);
                reply.addProperty("anxinUserId", registration.anxinUserId);
                reply.addProperty("certDeadline", deadline(cert));
                return reply;
            }
            case "cfca/authInit":
            case "cfca/sdkInfo": {
                checkIdentity(userId, cfca);
                registered(userId, cfca);
                String random = str(cfca, "random");
                checkRandom(random, cfca);
                JsonObject reply = ifaa(path, envelope, "ifaa/authInit");
                if (!ok(reply)) {
                    return reply;
                }
                String eleData;
                if (act.equals("cfca/sdkInfo")) {
                    // The business message's own hash is what the signer signs.
                    eleData = str(cfca, "sdkInfoHash");
                    if (eleData == null || Base64.getDecoder().decode(eleData).length != 32) {
                        throw new Refused("7003", "sdkInfoHash is not a SHA-256 hash");
                    }
                    String logId = UUID.randomUUID().toString();
                    toSign.put(logId, new String[]{userId, eleData});
                    reply.addProperty("logId", logId);
                } else {
                    String contractNo = str(cfca, "contractNo");
                    if (contractNo == null || contractNo.isEmpty()) {
                        contractNo = "C" + System.currentTimeMillis();
                    }
                    // The e-seal data: the contract, template, seal and signer fields with the certificate.
                    JsonObject seal = new JsonObject();
                    for (String field : new String[]{"contractName", "templateId", "textValueInfo", "platSignLocation",
                            "signerSignLocation", "signatory", "sealId", "idName", "idNo", "certSN"}) {
                        seal.addProperty(field, str(cfca, field));
                    }
                    seal.addProperty("contractNo", contractNo);
                    eleData = seal.toString();
                    toSign.put(contractNo, new String[]{userId, eleData});
                    reply.addProperty("contractNo", contractNo);
                }
                reply.addProperty("randomSign", HkeServer.statement(random));
                reply.addProperty("eleData", eleData);
                reply.addProperty("eleDataSign", sign(eleData));
                return reply;
            }
            case "cfca/auth": {
                String contractNo = str(cfca, "contractNo");
                String[] pending = toSign.get(contractNo);
                if (pending == null || !pending[0].equals(userId)) {
                    throw new Refused("7004", "no contract " + contractNo + " to sign for this user");
                }
                JsonObject reply = ifaa(path, envelope, "ifaa/auth");
                if (!ok(reply)) {
                    return reply;
                }
                checkSignature(pending, str(cfca, "signatureOfAttr"));
                toSign.remove(contractNo);
                reply.addProperty("contractNo", contractNo);
                return reply;
            }
            case "cfca/saveSignData": {
                String logId = str(request, "logId");
                String[] pending = logId == null ? null : toSign.get(logId);
                if (pending == null) {
                    throw new Refused("7004", "no business message " + logId + " to sign");
                }
                checkSignature(pending, str(request, "signData"));
                toSign.remove(logId);
                JsonObject reply = biz("0000", "saved");
                reply.addProperty("logId", logId);
                return reply;
            }
            case "cfca/unreg": {
                checkIdentity(userId, cfca);
                Registration registration = registered(userId, cfca);
                JsonObject reply = ifaa(path, envelope, "ifaa/unreg");
                if (ok(reply)) {
                    registrations.remove(userId);
                    revoked.add(registration.certSN);
                }
                return reply;
            }
            case "cfca/cap":
                return ifaa(path, envelope, "ifaa/cap");
            default:
                throw new Refused("7000", "unknown act " + act);
        }
    }

    /** The IFAA userId must be the hash of the identity it claims, as the client forms it. */
    private static void checkIdentity(String userId, JsonObject cfca) throws Exception {
        String id = "8".equals(str(cfca, "idType"))
                ? str(cfca, "idNo") + str(cfca, "transactorNo") + str(cfca, "busPermission") : str(cfca, "idNo");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"));
        if (!String.format("%064X", new BigInteger(1, hash)).equals(userId)) {
            throw new Refused("7001", "userId does not fit the identity");
        }
    }

    /** The random must be one the HKE server issued, unexpired, for these identity fields (its slots). */
    private static void checkRandom(String random, JsonObject cfca) throws Refused {
        JsonObject issued = random == null ? null : HkeServer.issued(random);
        if (issued == null || issued.get("exp").getAsLong() < System.currentTimeMillis()) {
            throw new Refused("7005", "random not issued by the HKE server");
        }
        String[] slots = {"userId", "idName", "msgId", "idType", "bizName", "idNo", "selectedCertificate", "phoneNo"};
        for (int i = 0; i < slots.length; i += 2) {
            if (!String.valueOf(str(issued, slots[i])).equals(str(cfca, slots[i + 1]) == null ? "" : str(cfca, slots[i + 1]))) {
                throw new Refused("7005", "random issued for another " + slots[i + 1]);
            }
        }
        // An enterprise's random names its operator (transactor and permission) in the extension slot.
        if ("8".equals(str(cfca, "idType")) && !JsonParser.parseString(str(issued, "userProvidedData")).getAsJsonObject()
                .getAsJsonObject("EnterpriseInfo").get("operator").getAsString()
                .equals(str(cfca, "transactorNo") + str(cfca, "busPermission"))) {
            throw new Refused("7005", "random issued for another operator");
        }
    }

    /** The registration of userId, whose certificate the request must name. */
    private Registration registered(String userId, JsonObject cfca) throws Refused {
        Registration registration = registrations.get(userId);
        if (registration == null) {
            throw new Refused("2036", "not registered");
        }
        if (!registration.certSN.equalsIgnoreCase(String.valueOf(str(cfca, "certSN")))) {
            throw new Refused("7006", "certSN is not the registered certificate");
        }
        return registration;
    }

    private void checkSignature(String[] pending, String signature) throws Exception {
        Registration registration = registrations.get(pending[0]);
        if (registration == null || signature == null || !verify(registration.cert, pending[1], signature)) {
            throw new Refused("7007", "signature does not verify against the registered certificate");
        }
    }

    /** Whether signature (Base64) is the certificate's key's SHA-256 signature over data. */
    private static boolean verify(X509Certificate cert, String data, String signature) throws Exception {
        PublicKey publicKey = cert.getPublicKey();
        Signature verifier = Signature.getInstance("EC".equals(publicKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data.getBytes("UTF-8"));
        try {
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static String deadline(X509Certificate cert) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(cert.getNotAfter());
    }

    /** The IFAA gateway stand-in's answer to the same request under the IFAA act, as its bizContent. */
    private JsonObject ifaa(String path, JsonObject envelope, String act) throws Exception {
        JsonObject ifaaEnvelope = envelope.deepCopy();
        ifaaEnvelope.addProperty("act", act);
        JsonObject reply = JsonParser.parseString(IfaaGateway.INSTANCE.handle(path, ifaaEnvelope.toString())).getAsJsonObject();
        if (!"0000".equals(str(reply, "code"))) {
            return biz(str(reply, "code"), str(reply, "msg"));
        }
        return JsonParser.parseString(str(reply, "bizContent")).getAsJsonObject();
    }

    private static boolean ok(JsonObject reply) {
        return "0000".equals(str(reply, "code"));
    }

    private static JsonObject biz(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** A refusal, answered as a bizContent code. */
    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
