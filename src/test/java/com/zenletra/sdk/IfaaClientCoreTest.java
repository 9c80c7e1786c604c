/*
 * Exercises the IFAA client core through IfaaApi and its Authenticator. It covers support checks,
 * the device id, PIN and fingerprint register/authenticate/deregister on the Android keystore or
 * the vendor service, cancel, the enrol screens and the TLV codecs. The test plays the server.
 * syncKeys runs a key exchange and imports device, hw and user keys, request() builds the server's
 * TLV request wrapped in JSON, and response() decodes the answer's TLV so verifies() can check
 * signatures against the synced or vendor key. setUp installs the keystore provider and clears the
 * AuthManager singleton and the cached device id. tearDown clears the IFAAManagerFactory statics.
 */
package com.zenletra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmeza.ifaa.bean.KeyExchange;
import com.valmeza.ifaa.bean.SessionKey;
import com.zenletra.sdk.api.IfaaApi;
import com.zenletra.sdk.auth.AuthManager;
import com.zenletra.sdk.auth.DeviceConfig;
import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.auth.UserKeyStore;
import com.zenletra.sdk.auth.KeyExchanger;
import com.zenletra.sdk.b.OperationCallback;
import com.zenletra.sdk.b.Authenticator;
import com.zenletra.sdk.core.auth.data.tlv.codec.TlvDecoder;
import com.zenletra.sdk.core.auth.data.tlv.node.TlvNode;
import com.zenletra.sdk.message.TlvReader;
import com.zenletra.sdk.protocol.constants.TlvTag;

import org.ifaa.android.manager.IFAAManager;
import org.ifaa.android.manager.IFAAManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.AndroidKeyStoreProvider;

/** The IFAA client core's jobs, through api.a and the authenticator as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class IfaaClientCoreTest {
    /**
     * Auth type the tests pass for PIN; IfaaApi reports it supported with no vendor service
     * present.
     */
    private static final int PIN = Integer.MIN_VALUE;
    private Application app;
    private KeyPair deviceKey;
    private KeyPair userKey;

    /**
     * Records every status in arrival order but keeps only the last result; tests read result
     * right after execute or after idle().
     */
    static class Callback implements OperationCallback {
        final List<Integer> statuses = new ArrayList<>();
        com.zenletra.sdk.b.a.OperationResult result;

        public void onStatus(int status) {
            statuses.add(status);
        }

        public void onResult(com.zenletra.sdk.b.a.OperationResult result) {
            this.result = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The keystore provider is installed before IfaaApi.init and before any key is stored.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Nulling the singleton and the device-id cache keeps one test's operation or device id
        // out of the next.
        setStatic(AuthManager.class, "instance", null);
        setStatic(DeviceKeyManager.class, "cachedDeviceId", null);
        IfaaApi.init(app);
    }

    @After
    public void tearDown() {
        // Clearing the vendor service statics stops one test's support types or fake service from
        // reaching the next.
        IFAAManagerFactory.supportTypes = null;
        IFAAManagerFactory.service = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // ---- what the server side does ----

    private static KeyPair ecKeyPair() throws Exception {
        // 256-bit EC pairs, used for the server's ECDH key and for the device and user signing
        // keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** The key sync: the server encrypts device, hw and user keys under the agreed session key. */
    private void syncKeys(String token) throws Exception {
        // Fresh device and user pairs each call; later verifications check signatures against
        // these public keys.
        deviceKey = ecKeyPair();
        userKey = ecKeyPair();
        // The hw key is 32 bytes, each set to 7.
        byte[] hwKey = new byte[32];
        Arrays.fill(hwKey, (byte) 7);

        KeyExchanger exchanger = new KeyExchanger();
        // The client side starts the exchange and publishes its EC public key and random, both
        // base64.
        KeyExchange client = exchanger.start();
        KeyPair serverPair = ecKeyPair();
        byte[] serverRandom = new byte[32];
        byte[] iv = new byte[16];
        serverRandom[0] = 1;
        iv[0] = 2;
        // The server side computes ECDH with its own private key and the client's X.509 public
        // key.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(serverPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(client.getPublicKey(), Base64.DEFAULT))), true);
        // Session key = SHA-256(shared secret ‖ client random ‖ server random), the same key
        // deriveSessionKey must reach from the server's values.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(agreement.generateSecret());
        sha.update(Base64.decode(client.getRandom(), Base64.DEFAULT));
        byte[] key = sha.digest(serverRandom);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // One cipher encrypts all three keys; each doFinal resets it to this init, so every
        // ciphertext uses the same key and IV, just as decrypt is called with one session key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        KeyExchange server = new KeyExchange(b64(serverRandom), b64(iv), b64(serverPair.getPublic().getEncoded()));
        // The client derives its session key from the server random, IV and public key; if it
        // differed, decryption or the later signature checks would fail.
        SessionKey sessionKey = exchanger.deriveSessionKey(server);
        byte[] device = exchanger.decrypt(sessionKey, cipher.doFinal(deviceKey.getPrivate().getEncoded()));
        byte[] hw = exchanger.decrypt(sessionKey, cipher.doFinal(hwKey));
        byte[] user = exchanger.decrypt(sessionKey, cipher.doFinal(userKey.getPrivate().getEncoded()));
        // Each store must report success; the hw and device keys go to DeviceKeyManager.
        assertTrue(DeviceKeyManager.storeHwKey(hw));
        assertTrue(DeviceKeyManager.storeSignatureKey(device));
        // The user key is imported under the token's bytes, so checkStatus finds it for this token
        // and for no other.
        assertTrue(UserKeyStore.importKey(token.getBytes(), user));
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static TlvNode leaf(TlvTag tag, byte[] value) {
        TlvNode node = new TlvNode(tag.getValue());
        node.setValue(value);
        return node;
    }

    private static TlvNode node(TlvTag tag, TlvNode... children) {
        TlvNode node = new TlvNode(tag.getValue());
        // The children are copied into a new ArrayList, giving the node a list of its own.
        node.setChildren(new ArrayList<>(Arrays.asList(children)));
        return node;
    }

    /** The server's request as an IFAF message: REG_REQUEST / AUTH_REQUEST / DEREG_REQUEST. */
    private static String request(int operation, String token, byte[] challenge) {
        TlvTag root = operation == 2 ? TlvTag.TAG_REG_REQUESTT : operation == 3 ? TlvTag.TAG_AUTH_REQUEST : TlvTag.TAG_DEREG_REQUEST;
        TlvTag data = operation == 2 ? TlvTag.TAG_REG_DATA : operation == 3 ? TlvTag.TAG_AUTH_DATA : TlvTag.TAG_DEREG_DATA;
        TlvNode body = operation == 4 ? node(data, leaf(TlvTag.TAG_TOKEN, token.getBytes()))
                : node(data, leaf(TlvTag.TAG_TOKEN, token.getBytes()), leaf(TlvTag.TAG_CHALLENGE, challenge));
        byte[] tlv = node(root, body).encode();
        return "{\"header\":{\"op\":" + operation + "},\"signedData\":{\"identifyData\":\""
                + Base64.encodeToString(tlv, Base64.URL_SAFE | Base64.NO_WRAP) + "\"}}";
    }

    /**
     * The request's user id "uid" and trans type "1" are what the PIN test later finds in the
     * intent extras.
     */
    private static com.zenletra.sdk.b.a.OperationRequest operation(int operation, String message) {
        com.zenletra.sdk.b.a.OperationRequest request = new com.zenletra.sdk.b.a.OperationRequest(operation, 2);
        request.setMessage(message);
        request.setUserId("uid");
        request.setTransType("1");
        return request;
    }

    /**
     * Fails unless the result code is 100, showing the result message otherwise. It then requires
     * a header and decodes identifyData with the URL-safe alphabet into a TLV tree.
     */
    private static TlvNode response(com.zenletra.sdk.b.a.OperationResult result) {
        assertEquals(result.getMessage(), 100, result.getCode());
        JsonObject json = JsonParser.parseString(result.getData()).getAsJsonObject();
        assertNotNull(json.get("header"));
        TlvNode tlv = new TlvNode();
        tlv.decode(Base64.decode(json.getAsJsonObject("signedData").get("identifyData").getAsString(), Base64.URL_SAFE));
        return tlv;
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Re-encodes the subtree found by tag, the bytes the returned signatures are checked over.
     */
    private static byte[] encoded(TlvNode tlv, TlvTag tag) {
        return tlv.findByTag(tag.getValue()).encode();
    }

    /** The user public key as the KRD encodes it: LE len|X|len|Y. */
    private static PublicKey krdKey(TlvNode krd, PublicKey like) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(krd.findValue(TlvTag.TAG_PUBKEY.getValue())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] x = new byte[buffer.getInt()];
        buffer.get(x);
        byte[] y = new byte[buffer.getInt()];
        buffer.get(y);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(x), new BigInteger(y)), ((ECPublicKey) like).getParams()));
    }

    /**
     * Each call takes the next intent the app started, so one call matches one started activity.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowFingerprintManager fingerprints() {
        return org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.content.Context.FINGERPRINT_SERVICE));
    }

    /**
     * Runs the tasks queued on the main looper, where the fingerprint shadow's callbacks are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void supportCheckAndTypeListFollowTheVendorService() {
        // With no vendor service, PIN and 1 << 30 count as supported, type 4 does not, and no
        // service manager is returned.
        assertTrue(IfaaApi.isSupported(app, PIN));
        assertTrue(IfaaApi.isSupported(app, 1 << 30));
        assertFalse(IfaaApi.isSupported(app, 4));
        assertNull(com.zenletra.sdk.c.a.a.IfaaService.getManager(app));

        // Once the service offers 4 | 1 it reports 5, type 4 becomes supported and type 2 still
        // does not.
        IFAAManagerFactory.supportTypes = 4 | 1;
        assertEquals(5, com.zenletra.sdk.c.a.a.IfaaService.getManager(app).getSupportBIOTypes(app));
        assertTrue(IfaaApi.isSupported(app, 4));
        assertFalse(IfaaApi.isSupported(app, 2));
    }

    @Test
    public void enrolledFollowsTheFingerprintsAndDeviceIdIsStableHex() {
        fingerprints().setIsHardwareDetected(true);
        Authenticator authenticator = IfaaApi.getAuthenticator(app, 1, app.getPackageName());
        // isEnrolled follows the shadow's finger count at call time, not at construction.
        fingerprints().setDefaultFingerprints(0);
        assertFalse(authenticator.isEnrolled());
        fingerprints().setDefaultFingerprints(1);
        assertTrue(authenticator.isEnrolled());

        String deviceId = authenticator.getDeviceId();
        // The device id is 64 lowercase hex characters; the PIN authenticator and the client-info
        // JSON give the same id.
        assertTrue(deviceId.matches("[0-9a-f]{64}"));
        assertEquals(deviceId, IfaaApi.getAuthenticator(app, PIN, app.getPackageName()).getDeviceId());
        JsonObject message = JsonParser.parseString(IfaaApi.getClientInfo(app, (String) null)).getAsJsonObject();
        assertEquals(deviceId, message.get("deviceId").getAsString());
    }

    @Test
    public void pinRegisterAuthenticateDeregisterOnTheKeystore() throws Exception {
        String token = "pin-token";
        syncKeys(token);
        Authenticator authenticator = IfaaApi.getAuthenticator(app, PIN, app.getPackageName());
        // checkStatus gives 2 for the synced token and 0 for a token with no imported key.
        assertEquals(2, authenticator.checkStatus(token));
        assertEquals(0, authenticator.checkStatus("other-token"));

        // register: the PIN setting screen is started, the PIN is given, the TA answers
        Callback register = new Callback();
        byte[] challenge = "challenge-register-0123456789abc".getBytes();
        authenticator.execute(operation(2, request(2, token, challenge)), register);
        // Registration starts the PIN setting screen; the test then does that screen's part,
        // setting the password and handing its auth info to DeviceConfig before finishRegister.
        Intent intent = nextActivity();
        assertEquals("com.valmeza.ifaa.activity.PinSettingActivity", intent.getComponent().getClassName());
        assertEquals("uid", intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.USER_ID));
        assertEquals("1", intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.TRANS_TYPE));
        com.zenletra.sdk.auth.PinStore pins = new com.zenletra.sdk.auth.PinStore(app, PIN, "1", "uid");
        byte[] authInfo = pins.setPassword("123456".getBytes());
        DeviceConfig.getInstance().setStatus(PIN);
        DeviceConfig.getInstance().setAuthInfo(authInfo);
        AuthManager.peekInstance().finishRegister();
        TlvNode reg = response(register.result);
        // The registration response is the root node itself, not nested inside another node.
        assertTrue(reg.findByTag(TlvTag.TAG_REG_RESPONSE.getValue()) == reg);
        TlvNode krd = reg.findByTag(TlvTag.TAG_KRD.getValue());
        // On the keystore path the KRD signature is stored base64 encoded and is decoded before
        // being checked against the synced device key.
        byte[] deviceSignature = Base64.decode(reg.findValue(TlvTag.TAG_SIGNATURE.getValue()), Base64.DEFAULT);
        assertTrue(verifies(deviceKey.getPublic(), encoded(reg, TlvTag.TAG_KRD), deviceSignature));
        // The KRD's public key must be the imported user key, its reg info the auth info from
        // setPassword, its challenge the one sent, and its auth version the bytes 1, 0, 0, 0.
        assertEquals(userKey.getPublic(), krdKey(krd, userKey.getPublic()));
        assertArrayEquals(authInfo, krd.findValue(TlvTag.TAG_REGINFO.getValue()));
        assertArrayEquals(challenge, krd.findValue(TlvTag.TAG_CHALLENGE.getValue()));
        assertArrayEquals(new byte[]{1, 0, 0, 0}, krd.findValue(TlvTag.TAG_AUTH_VERSION.getValue()));

        // authenticate: the PIN screen, the right PIN, a signature by the user key
        Callback auth = new Callback();
        challenge = "challenge-auth-0123456789abcdefg".getBytes();
        authenticator.execute(operation(3, request(3, token, challenge)), auth);
        assertEquals("com.valmeza.ifaa.activity.PinAuthActivity", nextActivity().getComponent().getClassName());
        // Verifying the right PIN returns the same auth info that registration produced.
        byte[] verified = pins.verifyPassword("123456".getBytes());
        assertArrayEquals(authInfo, verified);
        DeviceConfig.getInstance().setAuthInfo(verified);
        AuthManager.peekInstance().finishAuthenticate();
        TlvNode signed = response(auth.result);
        // Here the signature is checked as raw bytes, unlike the base64 registration signature,
        // over the SIGNED_DATA subtree with the user key.
        assertTrue(verifies(userKey.getPublic(), encoded(signed, TlvTag.TAG_SIGNED_DATA),
                signed.findValue(TlvTag.TAG_SIGNATURE.getValue())));
        // AUTHINFO must equal SHA-256(challenge ‖ authInfo): the challenge is fed first and digest
        // adds the auth info.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(challenge);
        assertArrayEquals(sha.digest(authInfo), signed.findValue(TlvTag.TAG_AUTHINFO.getValue()));
        assertArrayEquals(new byte[]{1, 0, 0, 0}, signed.findValue(TlvTag.TAG_AUTH_VERSION.getValue()));

        // deregister: the user key goes
        Callback dereg = new Callback();
        // Deregistration finishes inside execute with 100, deletes the token's user key, and
        // status drops to 0.
        authenticator.execute(operation(4, request(4, token, null)), dereg);
        assertEquals(100, dereg.result.getCode());
        assertFalse(UserKeyStore.hasKey(token.getBytes()));
        assertEquals(0, authenticator.checkStatus(token));
    }

    @Test
    public void wrongPinGivesNoAuthInfo() throws Exception {
        syncKeys("t");
        com.zenletra.sdk.auth.PinStore pins = new com.zenletra.sdk.auth.PinStore(app, PIN, "1", "uid2");
        // setPassword returns auth info; a PIN one digit off gets null.
        assertNotNull(pins.setPassword("246810".getBytes()));
        assertNull(pins.verifyPassword("246811".getBytes()));
        // After clearPassword even the correct PIN gets null.
        pins.clearPassword();
        assertNull(pins.verifyPassword("246810".getBytes()));
    }

    @Test
    public void fingerprintOnTheKeystoreAndStatusAfterTheFingerprintsChange() throws Exception {
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        String token = "fp-token";
        syncKeys(token);
        Authenticator authenticator = IfaaApi.getAuthenticator(app, 1, app.getPackageName());

        Callback register = new Callback();
        authenticator.execute(operation(2, request(2, token, "challenge-fp-0123456789abcdefghi".getBytes())), register);
        // Right after execute only status 1 has arrived; the touches are delivered when the looper
        // idles.
        assertEquals(Arrays.asList(1), register.statuses);
        fingerprints().authenticationFails();
        fingerprints().authenticationSucceeds();
        idle();
        // A failed touch then a successful one give statuses 1, 103, 100 in that order.
        assertEquals(Arrays.asList(1, 103, 100), register.statuses);
        TlvNode reg = response(register.result);
        assertTrue(verifies(deviceKey.getPublic(), encoded(reg, TlvTag.TAG_KRD),
                Base64.decode(reg.findValue(TlvTag.TAG_SIGNATURE.getValue()), Base64.DEFAULT)));

        Callback auth = new Callback();
        authenticator.execute(operation(3, request(3, token, "challenge-fp-auth-0123456789abcd".getBytes())), auth);
        fingerprints().authenticationSucceeds();
        idle();
        TlvNode signed = response(auth.result);
        assertTrue(verifies(userKey.getPublic(), encoded(signed, TlvTag.TAG_SIGNED_DATA),
                signed.findValue(TlvTag.TAG_SIGNATURE.getValue())));
        // For fingerprint, the AUTHINFO in the signed answer equals the REGINFO from registration.
        assertArrayEquals(reg.findValue(TlvTag.TAG_REGINFO.getValue()), signed.findValue(TlvTag.TAG_AUTHINFO.getValue()));

        // Status follows the enrolled fingers: 2 with the original single finger, 1 after a second
        // finger is added, -1 with none.
        assertEquals(2, authenticator.checkStatus(token));
        fingerprints().setDefaultFingerprints(2);
        assertEquals(1, authenticator.checkStatus(token));
        fingerprints().setDefaultFingerprints(0);
        assertEquals(-1, authenticator.checkStatus(token));
    }

    @Test
    public void fingerprintThroughTheVendorServiceTrustedApplication() throws Exception {
        // Fingerprint through the vendor service, with no keys synced; the service supplies the
        // device key.
        IFAAManagerFactory.supportTypes = 1;
        fingerprints().setDefaultFingerprints(1);
        String token = "sys-token";
        Authenticator authenticator = IfaaApi.getAuthenticator(app, 1, app.getPackageName());
        assertTrue(authenticator.isSupported());

        Callback register = new Callback();
        authenticator.execute(operation(2, request(2, token, "challenge-sys-0123456789abcdefgh".getBytes())), register);
        fingerprints().authenticationSucceeds();
        idle();
        TlvNode reg = response(register.result);
        // On the service path the KRD signature is raw bytes, checked against the service's device
        // public key.
        assertTrue(verifies(IFAAManagerFactory.getDevicePublicKey(), encoded(reg, TlvTag.TAG_KRD),
                reg.findValue(TlvTag.TAG_SIGNATURE.getValue())));
        TlvNode krd = reg.findByTag(TlvTag.TAG_KRD.getValue());
        // The user key's curve parameters are taken from the service's device public key.
        PublicKey user = krdKey(krd, IFAAManagerFactory.getDevicePublicKey());
        // The KRD's device id, encoded with EncodingUtil, must equal the authenticator's device
        // id.
        assertEquals(authenticator.getDeviceId(), com.zenletra.sdk.util.EncodingUtil.encode(krd.findValue(TlvTag.TAG_DEVICE_ID.getValue())));
        assertEquals(2, authenticator.checkStatus(token));

        Callback auth = new Callback();
        authenticator.execute(operation(3, request(3, token, "challenge-sys-auth-0123456789abc".getBytes())), auth);
        fingerprints().authenticationSucceeds();
        idle();
        TlvNode signed = response(auth.result);
        assertTrue(verifies(user, encoded(signed, TlvTag.TAG_SIGNED_DATA), signed.findValue(TlvTag.TAG_SIGNATURE.getValue())));

        Callback dereg = new Callback();
        authenticator.execute(operation(4, request(4, token, null)), dereg);
        assertEquals(100, dereg.result.getCode());
        assertEquals(0, authenticator.checkStatus(token));
    }

    @Test
    public void cancelEndsTheFingerprintOperation() {
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        Callback auth = new Callback();
        // Cancel is called on a separate getAuthenticator result and still ends the running
        // operation, with 102 after idle.
        IfaaApi.getAuthenticator(app, 1, app.getPackageName()).execute(operation(3, request(3, "t", new byte[32])), auth);
        IfaaApi.getAuthenticator(app, 1, app.getPackageName()).cancel();
        idle();
        assertEquals(102, auth.result.getCode());
        // the authenticator is free again
        Callback next = new Callback();
        // A new operation after cancel is accepted and waits for a touch, so its result is still
        // null.
        IfaaApi.getAuthenticator(app, 1, app.getPackageName()).execute(operation(3, request(3, "t", new byte[32])), next);
        assertNull(next.result);
    }

    @Test
    public void enrolScreenIsTheSystemsOrTheServices() {
        fingerprints().setIsHardwareDetected(true);
        // Without a vendor service, enrolment opens the system security settings; with the service
        // offering type 1, it opens the FINGERPRINT_ENROLL action.
        IfaaApi.getAuthenticator(app, 1, app.getPackageName()).startEnroll();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextActivity().getAction());
        IFAAManagerFactory.supportTypes = 1;
        IfaaApi.getAuthenticator(app, 1, app.getPackageName()).startEnroll();
        assertEquals("android.settings.FINGERPRINT_ENROLL", nextActivity().getAction());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void tlvEncodesLittleEndianAndDecodesNested() {
        TlvNode tree = node(TlvTag.TAG_REG_REQUESTT, node(TlvTag.TAG_REG_DATA,
                leaf(TlvTag.TAG_TOKEN, new byte[]{9, 8}), leaf(TlvTag.TAG_CHALLENGE, new byte[]{7})));
        byte[] bytes = tree.encode();
        // The encoding must match these exact bytes.
        assertArrayEquals(new byte[]{1, 0, 15, 0, 2, 0, 11, 0, 2, (byte) 0x80, 2, 0, 9, 8, 1, (byte) 0x80, 1, 0, 7}, bytes);
        TlvNode decoded = new TlvNode();
        decoded.decode(bytes);
        // Lookups by tag find leaves nested two levels deep, and re-encoding the decoded tree
        // gives back the same bytes.
        assertArrayEquals(new byte[]{9, 8}, decoded.findValue(TlvTag.TAG_TOKEN.getValue()));
        assertArrayEquals(new byte[]{7}, decoded.findValue(TlvTag.TAG_CHALLENGE.getValue()));
        assertArrayEquals(bytes, decoded.encode());
    }

    @Test
    public void berDecoderTakesLongForm128AndRecordReaderEndsAtTheFlags() {
        // 128 value bytes: TlvEncoder writes the length in long form, 0x81 0x80
        byte[] ber = new byte[3 + 128];
        ber[0] = 0x5A;
        ber[1] = (byte) 0x81;
        ber[2] = (byte) 0x80;
        Arrays.fill(ber, 3, ber.length, (byte) 5);
        // parseOne returns all 128 value bytes after the long-form length.
        assertArrayEquals(Arrays.copyOfRange(ber, 3, ber.length), TlvDecoder.parseOne(ber).getValue());

        // tag | len+value | len+name | flags: 4 + 4+1 + 4+1 + 4 bytes
        byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(1).put((byte) 9).putInt(1).put((byte) 'n').putInt(3).array();
        // The reader's end must be the full 18-byte record, with the trailing flags field
        // included.
        assertEquals(record.length, new TlvReader(record).getEnd());
    }

    /** A vendor service whose TA answers with the given status and data. */
    private static void serviceAnswers(final int status, final byte[] data) {
        IFAAManagerFactory.service = new IFAAManager() {
            public int getSupportBIOTypes(android.content.Context context) { return 8; }
            public byte[] processCmd(android.content.Context context, byte[] param) {
                return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(status).put(data).array();
            }
            public int startBIOManager(android.content.Context context, int authType) { return 0; }
            public String getDeviceModel() { return "m"; }
            public int getVersion() { return 1; }
        };
    }

    /**
     * Sends the given operation with token "t" and a 32-byte zero challenge; returns null unless
     * the result came back inside execute.
     */
    private com.zenletra.sdk.b.a.OperationResult runThroughService(int operation) {
        Callback callback = new Callback();
        IfaaApi.getAuthenticator(app, 8, app.getPackageName()).execute(operation(operation, request(operation, "t", new byte[32])), callback);
        return callback.result;
    }

    @Test
    public void authManagerChecksTheTrustedApplicationsAnswer() {
        // A 40-byte answer starting with 7 is rejected for registration with 101 naming
        // TAG_REG_RESPONSE, yet authentication accepts it with 100.
        byte[] authTag = new byte[40];
        authTag[0] = 7;
        serviceAnswers(0, authTag);
        com.zenletra.sdk.b.a.OperationResult result = runThroughService(2);
        assertEquals(101, result.getCode());
        assertTrue(result.getMessage().contains("TAG_REG_RESPONSE"));
        assertEquals(100, runThroughService(3).getCode());

        // A 20-byte answer starting with 3 is rejected for registration with a message giving its
        // length, 20.
        byte[] shortReg = new byte[20];
        shortReg[0] = 3;
        serviceAnswers(0, shortReg);
        result = runThroughService(2);
        assertEquals(101, result.getCode());
        assertTrue(result.getMessage().contains("identifyData.length = 20"));

        // A nonzero TA status with no data gives 101, and the message begins with that status.
        serviceAnswers(1005, new byte[0]);
        result = runThroughService(3);
        assertEquals(101, result.getCode());
        assertTrue(result.getMessage().startsWith("TA result is 1005"));
    }

    @Test
    public void aMessageThatDoesNotParseEndsTheOperation() {
        Authenticator authenticator = IfaaApi.getAuthenticator(app, PIN, app.getPackageName());
        // A null message, a non-JSON string and an empty JSON object each end the operation at
        // once with 101.
        for (String message : new String[]{null, "not json", "{}"}) {
            Callback callback = new Callback();
            authenticator.execute(operation(4, message), callback);
            assertEquals(101, callback.result.getCode());
        }
        // the manager is free again
        Callback next = new Callback();
        // A well-formed deregistration then succeeds with 100, so the failed parses left no
        // operation open.
        authenticator.execute(operation(4, request(4, "t", null)), next);
        assertEquals(100, next.result.getCode());
    }
}
