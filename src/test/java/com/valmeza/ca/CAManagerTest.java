/*
 * Drives CAManager's register, verify, status and deregister calls end to end under Robolectric,
 * with HostExample pumping the Android side and LocalServer serving the gateway and HKE endpoints.
 * Each call reports once through CACallback into a queue. result() pumps until that report arrives
 * and checks its code, and touch() pumps until the fingerprint screen shows and then makes the
 * shadow sensor succeed, so fingerprint steps need touch() between the call and result(). After
 * registration the test reads the certificate back through CertStore, keyed by the same base info
 * the tasks use, to check the returned serial, deadline and message signature.
 */
package com.valmeza.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmeza.ca.bean.CAResult;
import com.valmeza.ca.util.CertStore;
import com.valmeza.ca.util.DigestUtil;
import com.valmeza.ca.util.http.PostClient;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.activity.FingerPrintAuthActivity;

import org.ifaa.android.manager.IFAAManagerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;

import host.HostExample;
import host.LocalServer;

/** The CA jobs from CAManager on the CA gateway, IFAA gateway, HKE and keystore stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CAManagerTest {
    /**
     * Fingerprint is the auth type for every call except the PIN status checks.
     */
    private static final IFAAAuthTypeEnum FP = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
    /**
     * With idType 0, baseInfo keys the stores by the ID number alone.
     */
    private static final String PERSON = "{\"idType\":\"0\",\"idNo\":\"110101199001011234\",\"idName\":\"Li Lei\","
            + "\"phoneNo\":\"13800000000\",\"contractNo\":\"HT-001\",\"contractName\":\"Lease\",\"templateId\":\"T1\",\"sealId\":\"S1\"}";
    /**
     * With idType 8, baseInfo appends transactorNo and busPermission to the ID number before
     * hashing.
     */
    private static final String COMPANY = "{\"idType\":\"8\",\"idNo\":\"91110000MA01\",\"idName\":\"Acme Ltd\","
            + "\"phoneNo\":\"13900000000\",\"transactorType\":\"0\",\"transactorName\":\"Han Mei\",\"transactorNo\":\"T77\","
            + "\"busPermission\":\"BP1\",\"userInfo\":\"u\",\"contractNo\":\"HT-002\",\"templateId\":\"T2\",\"sealId\":\"S2\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final HostExample android = new HostExample();
    private final LinkedBlockingQueue<CAResult> results = new LinkedBlockingQueue<>();
    private final CACallback callback = results::add;
    private final CAManager ca = new CAManager();
    private String base;

    @Before
    public void setUp() throws Exception {
        android.start();
        // base is the local server's root URL; gatewayBranches uses it to point PostClient at
        // unserved or wrong paths.
        base = LocalServer.start();
        IFAAManagerFactory.supportTypes = 1;
        // Hardware present and one enrolled fingerprint let the flows reach the fingerprint
        // screen.
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        CAManager.CAManagerInit(app);
    }

    @Test
    public void personalJobs() throws Exception {
        jobs(PERSON, "HT-001");
    }

    @Test
    public void enterpriseJobs() throws Exception {
        jobs(COMPANY, "HT-002");
    }

    /** Register, sign an e-seal and a business message, status, deregister, status. */
    private void jobs(String payload, String contractNo) throws Exception {
        String init = init(payload);
        ca.CARegister(app, "Register", init, FP, callback);
        touch();
        // Registration needs a touch before its result. Its message is JSON carrying certSN and
        // certDeadline.
        JsonObject registered = JsonParser.parseString(result("0").getMsg()).getAsJsonObject();
        CertStore store = new CertStore(baseInfo(payload));
        // The stored content is Base64 DER, parsed as X.509 so the returned fields can be checked
        // against the certificate itself.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(store.getContent())));
        // certSN must be the serial in uppercase hexadecimal, e.g. serial 255 gives FF, and must
        // equal the serial CertStore kept.
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), registered.get("certSN").getAsString());
        assertEquals(store.getSerialNumber(), registered.get("certSN").getAsString());
        // certDeadline is notAfter in yyyyMMddHHmmss, formatted in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(cert.getNotAfter()), registered.get("certDeadline").getAsString());

        // Without a message, a successful verify answers with the payload's contract number.
        ca.CAVerify(app, "Sign", "Sign the lease", init, FP, callback);
        touch();
        assertEquals(contractNo, result("0").getMsg());

        String message = "pay 100 to B";
        // With a message, the answer is a Base64 signature made with the certificate's key. It is
        // taken over the Base64 text of the message's SHA-256 digest, not over the message itself.
        ca.CAVerify(app, "Sign", "Sign the order", init, FP, message, callback);
        touch();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(Base64.getEncoder().encodeToString(DigestUtil.sha256Bytes(message)).getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.getDecoder().decode(result("0").getMsg())));

        // Status needs no touch: 6 while registered, and 5 once deregistered.
        ca.CACheckStatus(app, init, FP, callback);
        result("6");
        ca.CADeregister(app, init, FP, callback);
        result("0");
        ca.CACheckStatus(app, init, FP, callback);
        result("5");
        // No request with the person's or the company's ID number is written to the device log.
        String idNo = JsonParser.parseString(payload).getAsJsonObject().get("idNo").getAsString();
        // The check runs after every request of the job, so logging from any of them is covered.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(idNo));
        }
    }

    @Test
    public void blankInitAnswers8() throws Exception {
        // Empty, blank and null init strings each answer 8 at once, with no fingerprint screen,
        // for all four calls, including the form of verify that takes a message.
        ca.CARegister(app, "t", "", FP, callback);
        result("8");
        ca.CAVerify(app, "t", "h", " ", FP, callback);
        result("8");
        ca.CAVerify(app, "t", "h", null, FP, "message", callback);
        result("8");
        ca.CACheckStatus(app, "", FP, callback);
        result("8");
        ca.CADeregister(app, "", FP, callback);
        result("8");
    }

    @Test
    public void gatewayBranches() throws Exception {
        String init = init(PERSON);
        // Not registered: the IFAA steps answer before any gateway call; PIN status asks the gateway (cfca/cap).
        ca.CAVerify(app, "Sign", "h", init, FP, callback);
        result("5");
        ca.CADeregister(app, init, FP, callback);
        result("5");
        ca.CACheckStatus(app, init, IFAAAuthTypeEnum.AUTHTYPE_PIN, callback);
        result("5");
        // No gateway: register "20", PIN status "9"; a gateway answering another code: "9".
        PostClient.CA_URL = base + "/nowhere";
        ca.CARegister(app, "Register", init, FP, callback);
        result("20");
        ca.CACheckStatus(app, init, IFAAAuthTypeEnum.AUTHTYPE_PIN, callback);
        result("9");
        // This path does answer, but with another code and unknown act in its message, which
        // register turns into 9.
        PostClient.CA_URL = base + "/ifaa-gateway";
        ca.CARegister(app, "Register", init, FP, callback);
        assertTrue(result("9").getMsg().contains("unknown act"));
        // No HKE server: "96".
        System.setProperty("hke.server.url", base + "/nowhere");
        ca.CARegister(app, "Register", init, FP, callback);
        result("96");
        // The next registration expects 0, so this restart must undo the CA_URL and hke.server.url
        // changes made above.
        LocalServer.start();

        // The fingerprint screen comes before the 0, so touch first.
        ca.CARegister(app, "Register", init, FP, callback);
        touch();
        result("0");
        CertStore store = new CertStore(baseInfo(PERSON));
        String serial = store.getSerialNumber();
        // The gateway refuses a certificate that is not the registered one: "9".
        store.saveSerialNumber("0A");
        ca.CAVerify(app, "Sign", "h", init, FP, callback);
        assertTrue(result("9").getMsg().contains("7006"));
        // The real serial is put back so that deregistration targets the registered certificate.
        store.saveSerialNumber(serial);
        // With the gateway unreachable deregistration answers 9; after the restart it succeeds.
        PostClient.CA_URL = base + "/nowhere";
        ca.CADeregister(app, init, FP, callback);
        result("9");
        LocalServer.start();
        ca.CADeregister(app, init, FP, callback);
        result("0");
    }

    private String init(String payload) {
        // Wraps the payload in the outer request JSON. transPayload holds the payload as a string,
        // and the other fields are fixed.
        JsonObject init = new JsonObject();
        init.addProperty("transId", "t1");
        init.addProperty("transPayload", payload);
        init.addProperty("appId", "app");
        init.addProperty("sign", "s");
        init.addProperty("timestamp", "1");
        return init.toString();
    }

    /** The base info the tasks key their stores by. */
    private IFAABaseInfo baseInfo(String payload) {
        // A company is hashed as idNo, transactorNo and busPermission joined together, and a
        // person as idNo alone. The hex SHA-256 becomes the user ID, with transaction type CFCA
        // and fingerprint auth.
        JsonObject cfca = JsonParser.parseString(payload).getAsJsonObject();
        String id = cfca.get("idNo").getAsString();
        if ("8".equals(cfca.get("idType").getAsString())) {
            id += cfca.get("transactorNo").getAsString() + cfca.get("busPermission").getAsString();
        }
        IFAABaseInfo info = new IFAABaseInfo(app);
        info.setUserID(DigestUtil.sha256Hex(id));
        info.setTransactionType("CFCA");
        info.setAuthType(FP);
        return info;
    }

    private static ShadowFingerprintManager sensor() {
        // Looked up from the application's FingerprintManager on each call, so every caller works
        // on the same shadow.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** The user touches the sensor once the fingerprint screen is up. */
    private void touch() throws InterruptedException {
        // Up to 1000 pumps. The failure message lists the results seen so far, which shows when a
        // call answered early instead of asking for a fingerprint.
        for (int i = 0; i < 1000; i++) {
            pump();
            if (android.top() instanceof FingerPrintAuthActivity) {
                sensor().authenticationSucceeds();
                return;
            }
        }
        throw new AssertionError("no fingerprint screen, results " + results);
    }

    /** Runs Android until the next result. */
    private CAResult result(String code) throws InterruptedException {
        CAResult result = null;
        // Polls after each pump so results posted while pumping are picked up, and gives up after
        // 1000 pumps.
        for (int i = 0; i < 1000 && result == null; i++) {
            pump();
            result = results.poll();
        }
        assertNotNull("no result", result);
        // On a mismatch the assertion message is the result's msg, which carries the reason.
        assertEquals(result.getMsg(), code, result.getCode());
        return result;
    }

    private void pump() throws InterruptedException {
        android.pump(10);
    }
}
