/*
 * Robolectric tests that drive the HKE APIs end to end against LocalServer and HkeServer. Each
 * asynchronous call goes through await, which blocks on a latch until the callback fires;
 * errorCode inverts this to capture an expected failure's code. The registration chain runs
 * random, then the server's statement for it, then authentication, then certificate download.
 * Signing and certificate checks depend on that order, and a fresh random makes signing fail
 * again. The password and fingerprint tests use HKEWithPasswordApi; the biometry test uses only a
 * shadowed FingerprintManager.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.RuntimeEnvironment;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import com.google.gson.JsonObject;

import host.AndroidKeyStoreProvider;
import host.HkeServer;
import host.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HKEApiTest {
    private HKEApi api;
    private HKEWithPasswordApi passwordApi;

    @Before
    public void setUp() throws Exception {
        // Runs before every test: LocalServer starts first, then the password API is initialized
        // for the product service type and both singletons are fetched.
        LocalServer.start();
        HKEWithPasswordApi.initialize(RuntimeEnvironment.getApplication(), "testorg", "testsecret", HKEServiceType.PRODUCT);
        api = HKEApi.getInstance();
        passwordApi = HKEWithPasswordApi.getInstance();
    }

    /** Runs one asynchronous call and returns its result, or throws its error. */
    @SuppressWarnings("rawtypes")
    private static Object await(Consumer<Callback> call) throws Exception {
        // Either callback counts the latch down once; slot 0 keeps a result and slot 1 an error.
        CountDownLatch done = new CountDownLatch(1);
        Object[] outcome = new Object[2];
        call.accept(new Callback<Object>() {
            @Override
            public void onResult(Object result) {
                outcome[0] = result;
                done.countDown();
            }

            @Override
            public void onError(HKEException exception) {
                outcome[1] = exception;
                done.countDown();
            }
        });
        // A call that never calls back fails the test after 30 seconds instead of hanging.
        assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
        if (outcome[1] != null) {
            // The error is rethrown as the same object, so a subclass such as
            // HKEPasswordInvalidException can be caught by its own type.
            throw (HKEException) outcome[1];
        }
        return outcome[0];
    }

    @SuppressWarnings("rawtypes")
    private static int errorCode(Consumer<Callback> call) throws Exception {
        try {
            await(call);
        } catch (HKEException e) {
            return e.getErrorCode();
        }
        // Reaching this line means the call succeeded, which fail turns into an assertion error;
        // the return below only satisfies the compiler.
        fail("no error");
        return 0;
    }

    private String random(String name) throws Exception {
        // All caller fields are fixed except the name, the first argument; the fifth, "dev-1",
        // reappears as dataForSignature.
        return (String) await(cb -> api.requestHKEServerRandom(name, "0", "110101199001011234", "13800000000", "dev-1", cb));
    }

    /** Random, the server's statement, authentication, certificate: the registration's HKE part. */
    private X509Certificate certify(String name) throws Exception {
        String statement = HkeServer.statement(random(name));
        await(cb -> api.authenticateWithServerSignature(statement, cb));
        CFCACertificate certificate = (CFCACertificate) await(cb -> api.downloadCertificate(cb));
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(certificate.getContentBase64())));
        // The certificate's serial must equal the API's hex serial string, so "0a" must match
        // serial 10.
        assertEquals(x509.getSerialNumber(), new BigInteger(certificate.getSerialNumber(), 16));
        return x509;
    }

    private static boolean verifies(PublicKey key, String data, String signature) throws Exception {
        // Checks an ECDSA signature over the SHA-256 of the UTF-8 text, with the signature given
        // as standard Base64.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void serverRandomIsBoundToTheCallersFields() throws Exception {
        // The first, third and fifth arguments to random come back as userId, bizName and
        // dataForSignature in the issued random.
        JsonObject issued = HkeServer.issued(random("Zhang San"));
        assertEquals("Zhang San", issued.get("userId").getAsString());
        assertEquals("110101199001011234", issued.get("bizName").getAsString());
        assertEquals("dev-1", issued.get("dataForSignature").getAsString());

        // A null second argument still yields msgId "0", and the extra JSON argument is echoed
        // verbatim as userProvidedData.
        String ext = (String) await(cb -> api.requestHKEServerRandom("Li Si", null, "8", "sn", "data", "{\"busPermission\":\"x\"}", cb));
        assertEquals("0", HkeServer.issued(ext).get("msgId").getAsString());
        assertEquals("{\"busPermission\":\"x\"}", HkeServer.issued(ext).get("userProvidedData").getAsString());
        // The encrypted variant puts its fifth argument into complexData and issues an empty
        // dataForSignature.
        String encrypted = (String) await(cb -> api.requestHKEServerRandomWithEncryptedData("Li Si", "1", "8", "sn", "c1ph3r", "ed", "ei", "10.0.0.1", cb));
        JsonObject fields = HkeServer.issued(encrypted);
        assertEquals("c1ph3r", fields.get("complexData").getAsString());
        assertEquals("", fields.get("dataForSignature").getAsString());
        assertEquals("ed", fields.get("extDataJson").getAsString());
    }

    @Test
    public void authenticationNeedsTheStatementForTheLastRandom() throws Exception {
        // Two randoms are requested in a row, and only the statement for the second one
        // authenticates.
        String old = random("Zhang San");
        String current = random("Zhang San");
        String statement = HkeServer.statement(current);
        AuthenticateInfo info = (AuthenticateInfo) await(cb -> api.authenticateWithServerSignature(statement, cb));
        assertEquals("Zhang San", info.getUserId());
        assertTrue(info.getExpireTime() > System.currentTimeMillis());

        String stale = HkeServer.statement(old);
        // A statement for the earlier random is refused with the same code as the forged statement
        // below.
        assertEquals(269156353, errorCode(cb -> api.authenticateWithServerSignature(stale, cb)));
        // The forgery decodes the first dot-separated part as base64url, swaps the user name,
        // re-encodes it without padding and keeps the original second part.
        String[] parts = HkeServer.statement(current).split("\\.");
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8).replace("Zhang San", "Wang Wu")
                        .getBytes(StandardCharsets.UTF_8)) + "." + parts[1];
        assertEquals(269156353, errorCode(cb -> api.authenticateWithServerSignature(forged, cb)));
    }

    @Test
    public void downloadedCertificateIsIssuedByTheCaForTheUser() throws Exception {
        random("Zhang San");
        // Downloading after a random but before authentication fails.
        assertEquals(269156354, errorCode(cb -> api.downloadCertificate(cb)));

        X509Certificate certificate = certify("Zhang San");
        // verify throws if the CA's key did not sign the certificate, which fails the test.
        certificate.verify(HkeServer.caCertificate().getPublicKey());
        assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=Zhang San"));
    }

    @Test
    public void signatureVerifiesWithTheCertificate() throws Exception {
        X509Certificate certificate = certify("Zhang San");
        String signature = (String) await(cb -> api.signMessageWithBusinessMessage("contract 42", "eleDataSign", cb));
        assertTrue(verifies(certificate.getPublicKey(), "contract 42", signature));

        // A new random makes signing fail with the same code as a download made before
        // authentication.
        random("Zhang San");
        assertEquals(269156354, errorCode(cb -> api.signMessageWithBusinessMessage("contract 42", "", cb)));
    }

    @Test
    public void wrongPasswordCountsDownRetries() throws Exception {
        // Both arguments carry the same password; the initial set and verify must succeed before
        // the wrong attempt.
        await(cb -> passwordApi.setPassword("123456", "123456", cb));
        await(cb -> passwordApi.verifyPassword("123456", "123456", cb));
        try {
            await(cb -> passwordApi.verifyPassword("654321", "654321", cb));
            fail("wrong password accepted");
        } catch (HKEPasswordInvalidException e) {
            assertEquals(268501002, e.getErrorCode());
            // After one wrong attempt, four retries remain.
            assertEquals(4, e.getLeftPasswordRetryIime());
        }
        // After the change, the old password fails with the invalid-password code and the new one
        // passes.
        await(cb -> passwordApi.changePassword("123456", "246810", "", "", cb));
        assertEquals(268501002, errorCode(cb -> passwordApi.verifyPassword("123456", "123456", cb)));
        await(cb -> passwordApi.verifyPassword("246810", "246810", cb));
        // A further setPassword with differing arguments fails with a separate code.
        assertEquals(268501001, errorCode(cb -> passwordApi.setPassword("1", "2", cb)));
    }

    @Test
    public void fingerprintSignsOnlyWhileActivated() throws Exception {
        AndroidKeyStoreProvider.install();
        // Activation without a signature object is refused.
        assertEquals(269156364, errorCode(cb -> passwordApi.activateFingerprint(null, cb)));
        // Here true is passed for the activation object and false for each signing object.
        Signature signature = passwordApi.generateFingerprintSignatureObject(true);
        await(cb -> passwordApi.activateFingerprint(signature, cb));
        X509Certificate certificate = certify("Zhang San");

        Signature fingerprint = passwordApi.generateFingerprintSignatureObject(false);
        // A fingerprint signature made after activation and certification verifies under the
        // certificate's key.
        String signed = (String) await(cb -> passwordApi.signBusinessMessageByFingerprint("pay 10", "", fingerprint, cb));
        assertTrue(verifies(certificate.getPublicKey(), "pay 10", signed));

        await(cb -> passwordApi.deactivateFingerprint(cb));
        Signature again = passwordApi.generateFingerprintSignatureObject(false);
        // After deactivation, even a freshly built signature object is refused.
        assertEquals(269090820, errorCode(cb -> passwordApi.signBusinessMessageByFingerprint("pay 10", "", again, cb)));
    }

    @Test
    public void biometryStateFollowsTheSensor() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager manager = Shadow.extract(context.getSystemService(FingerprintManager.class));
        // With no hardware the state is NOT_AVAILABLE; with hardware present, zero enrolled
        // fingerprints give NOT_ENROLLED and one gives READY.
        manager.setIsHardwareDetected(false);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE, HKEWithPasswordApi.getBiometryState(context));
        manager.setIsHardwareDetected(true);
        manager.setDefaultFingerprints(0);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED, HKEWithPasswordApi.getBiometryState(context));
        manager.setDefaultFingerprints(1);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY, HKEWithPasswordApi.getBiometryState(context));
    }
}
