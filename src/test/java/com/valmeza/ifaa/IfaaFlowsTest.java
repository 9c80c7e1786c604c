/*
 * Drives the IFAA manager through registration, status checks, authentication, deregistration and
 * template update for fingerprint, PIN and face, and asserts the result code each job reports to
 * the shared callback. A test builds a manager with manager() or registered() and starts a job. It
 * then advances the host example's looper through pump(), await() and assertResult() until the
 * expected screen is on top or a result is queued. Screens are driven by the Robolectric
 * fingerprint shadow or by typing digits into the focused field. setUp clears process-wide state
 * first: vendor support types, the cached device id, the Android keystore and the enrolled
 * fingers.
 */
package com.valmeza.ifaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.valmeza.ifaa.activity.FaceAuthActivity;
import com.valmeza.ifaa.activity.FingerPrintAuthActivity;
import com.valmeza.ifaa.activity.PinAuthActivity;
import com.valmeza.ifaa.activity.PinSettingActivity;
import com.valmeza.ifaa.auth.AuthProcessor;
import com.valmeza.ifaa.auth.IfaaAuthFlow;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.ifaa.views.FaceAuthSuccessView;
import com.valmeza.ifaa.views.GestureIndicatorView;

import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.b.Authenticator;

import org.ifaa.android.manager.IFAAManagerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import host.HostExample;

/** The IFAA jobs from IFAAManager on the gateway, keystore and vendor service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IfaaFlowsTest {
    /**
     * Fixed init message handed to every job; tests differ only in the auth type and user id set
     * on the base info, never in this JSON.
     */
    private static final String INIT = "{\"transId\":\"t1\",\"transPayload\":\"pay\",\"appId\":\"app\",\"sign\":\"s\",\"timestamp\":\"1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final HostExample android = new HostExample();
    /**
     * Results are queued in arrival order and assertResult takes one per call, so every job needs
     * exactly one matching assertResult or later checks read a leftover result.
     */
    private final LinkedBlockingQueue<IFAAResult> results = new LinkedBlockingQueue<>();
    /**
     * Single callback shared by all managers in a test; it only collects results.
     */
    private final IFAACallback callback = new IFAACallback() {
        @Override
        public void onResult(IFAAResult result) {
            results.add(result);
        }

        // Status updates are ignored because the tests assert on final results only.
        @Override
        public void onStatus(AuthStatusCode code) {
        }
    };

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as Android 14 on, for an app targeting 34
        // The host example is started before IFAAInit and any job, because every later wait
        // advances it.
        android.start();
        // No vendor service type is offered by default; faceJobsOnTheVendorService raises this to
        // the face value for its own run.
        IFAAManagerFactory.supportTypes = 0;
        Field deviceId = DeviceKeyManager.class.getDeclaredField("cachedDeviceId"); // a new phone each test
        deviceId.setAccessible(true);
        // Nulling the static cache keeps a device id computed in an earlier test from being reused
        // in this one.
        deviceId.set(null, null);
        // Keys left in the keystore by earlier tests would otherwise make a new user look
        // registered.
        wipeKeystore();
        // The shadow reports sensor hardware and one enrolled finger; the template update test
        // raises the count to two to change the enrolled set.
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        IFAAManager.IFAAInit(app);
    }

    /**
     * Loads the AndroidKeyStore with no load parameter and deletes every alias. Collections.list
     * copies the aliases into a list first, so deleting does not happen while a live enumeration
     * is walked.
     */
    private static void wipeKeystore() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        for (String alias : Collections.list(keys.aliases())) {
            keys.deleteEntry(alias);
        }
    }

    @Test
    public void fingerprintJobs() throws Exception {
        // Full fingerprint cycle: "5" before registering, "0" after the sensor succeeds, with the
        // token as msg. Then "6" echoing that same token, "0" for auth, "0" for unReg echoing the
        // token again, and "5" once more.
        IFAAManager manager = manager(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "fp-user");
        manager.checkStatus(INIT, callback);
        assertResult("5");
        manager.reg(INIT, callback);
        await(FingerPrintAuthActivity.class);
        sensor().authenticationSucceeds();
        String token = assertResult("0").getMsg();
        manager.checkStatus(INIT, callback);
        assertEquals(token, assertResult("6").getMsg());
        manager.auth(INIT, callback);
        await(FingerPrintAuthActivity.class);
        sensor().authenticationSucceeds();
        assertResult("0");
        manager.unReg(INIT, callback);
        assertEquals(token, assertResult("0").getMsg());
        manager.checkStatus(INIT, callback);
        assertResult("5");
    }

    @Test
    public void wrongFingerShowsTheRetryPromptThenCancelEnds() throws Exception {
        IFAAManager manager = registered(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "fp-wrong");
        manager.auth(INIT, callback);
        // The dialog is kept so its title and cancel button can be read and pressed after the
        // failed touch.
        FingerPrintAuthActivity dialog = await(FingerPrintAuthActivity.class);
        sensor().authenticationFails();
        // One pump lets the failure callback reach the dialog before its title is read.
        pump();
        assertEquals(app.getString(R.string.ifaa_again), text(dialog, R.id.textDialog_title));
        dialog.findViewById(R.id.tv_fpCancel).performClick();
        // Pressing cancel ends the job with "12" instead of waiting for another touch.
        assertResult("12");
    }

    @Test
    public void fingerprintTemplateUpdateAfterANewFinger() throws Exception {
        IFAAManager manager = registered(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "fp-change");
        // A second enrolled finger after registration is what the following status check reports
        // as "10".
        sensor().setDefaultFingerprints(2);
        manager.checkStatus(INIT, callback);
        assertResult("10");
        manager.auth(INIT, callback);
        await(FingerPrintAuthActivity.class);
        sensor().authenticationSucceeds();
        // Auth with the changed finger set answers "21"; its msg is fed straight into
        // templateUpdate below.
        String changed = assertResult("21").getMsg();
        manager(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "fp-change").templateUpdate(changed, callback); // as the plug-in does
        assertResult("0");
        manager.auth(INIT, callback);
        await(FingerPrintAuthActivity.class);
        sensor().authenticationSucceeds();
        // After the update, auth with the same two fingers succeeds normally.
        assertResult("0");
    }

    @Test
    public void pinJobs() throws Exception {
        IFAAManager manager = manager(IFAAAuthTypeEnum.AUTHTYPE_PIN, "pin-user");
        manager.checkStatus(INIT, callback);
        assertResult("5");
        manager.reg(INIT, callback);
        await(PinSettingActivity.class);
        // Registration asks for the PIN twice, entry then confirmation, so the same digits are
        // typed twice.
        type("246810");
        type("246810");
        String token = assertResult("0").getMsg();
        manager.checkStatus(INIT, callback);
        assertEquals(token, assertResult("6").getMsg());
        manager.auth(INIT, callback);
        await(PinAuthActivity.class);
        type("246810");
        assertResult("0");
        manager.unReg(INIT, callback);
        // Unlike the fingerprint cycle, the unReg msg is not compared with the token here.
        assertResult("0");
        manager.checkStatus(INIT, callback);
        assertResult("5");
    }

    @Test
    public void statusSyncsTheKeysBackAfterTheKeystoreIsWiped() throws Exception {
        IFAAManager manager = registered(IFAAAuthTypeEnum.AUTHTYPE_PIN, "pin-sync");
        // Wiping the keystore after registration removes the local keys. The status check below
        // still answers "6" and the registered PIN from registered() still authenticates, so the
        // status job must restore what auth needs.
        wipeKeystore();
        manager.checkStatus(INIT, callback);
        assertResult("6");
        manager.auth(INIT, callback);
        await(PinAuthActivity.class);
        type("135790");
        assertResult("0");
    }

    @Test
    public void wrongPinShowsTheTriesLeftThenFails() throws Exception {
        IFAAManager manager = registered(IFAAAuthTypeEnum.AUTHTYPE_PIN, "pin-wrong");
        manager.auth(INIT, callback);
        PinAuthActivity screen = await(PinAuthActivity.class);
        // Each wrong entry goes through type(), whose initial pumps outlast the delay before a
        // wrong entry is cleared.
        type("111111");
        // After one wrong PIN, the prompt text is built from pin_verify_retry_prompt with 2.
        assertEquals(app.getString(R.string.pin_verify_retry_prompt, 2), text(screen, R.id.wrong_password_prompt));
        type("111111");
        type("111111");
        // The third wrong PIN ends the job with "14".
        assertResult("14");
    }

    @Test
    public void faceJobsOnTheVendorService() throws Exception {
        // Only the face type is offered by the vendor service, and the camera permission is
        // granted so the face screen can open.
        IFAAManagerFactory.supportTypes = IFAAAuthTypeEnum.AUTHTYPE_FACE.getValue();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IFAAManager manager = manager(IFAAAuthTypeEnum.AUTHTYPE_FACE, "face-user");
        manager.checkStatus(INIT, callback);
        assertResult("5");
        manager.reg(INIT, callback);
        // The face screen completes registration without test input; auth below does not even wait
        // for a screen before its result.
        await(FaceAuthActivity.class);
        String token = assertResult("0").getMsg();
        manager.checkStatus(INIT, callback);
        assertEquals(token, assertResult("6").getMsg());
        manager.auth(INIT, callback);
        assertResult("0");
        manager.unReg(INIT, callback);
        assertResult("0");
        manager.checkStatus(INIT, callback);
        assertResult("5");
    }

    @Test
    public void gatewayFailuresGive9And20() throws Exception {
        IFAAManager manager = registered(IFAAAuthTypeEnum.AUTHTYPE_PIN, "pin-gateway");
        // A second base info with the same type and user writes an unknown token into the
        // preferences. The manager reads it on its next job, so storage is keyed by type and user,
        // not by base-info instance.
        IFAABaseInfo other = new IFAABaseInfo(app);
        other.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_PIN);
        other.setUserID("pin-gateway");
        new IfaaSharedPreferences(other).saveIfaaToken("unknown-token");
        manager.auth(INIT, callback);
        // The gateway rejects the unknown token with "9" for both auth and unReg.
        assertResult("9");
        manager.unReg(INIT, callback);
        assertResult("9");
        String gateway = Common.IFAA_URL;
        // Rewriting the gateway path in the static URL makes requests reach a path that does not
        // exist, which the manager reports as "20".
        Common.IFAA_URL = gateway.replace("/ifaa-gateway", "/missing");
        try {
            manager.auth(INIT, callback);
            assertResult("20");
            manager.reg(INIT, callback);
            assertResult("20");
        } finally {
            // The static URL is restored in finally so later tests reach the real gateway even if
            // an assertion throws.
            Common.IFAA_URL = gateway;
        }
    }

    @Test
    public void failedSecondRegistrationRoundClosesTheFingerprintDialog() throws Exception {
        IFAAManager manager = manager(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "fp-lost");
        manager.checkStatus(INIT, callback);
        assertResult("5");
        manager.reg(INIT, callback);
        FingerPrintAuthActivity dialog = await(FingerPrintAuthActivity.class);
        String gateway = Common.IFAA_URL;
        // The URL is broken only after the dialog is open, so the first registration round has
        // already succeeded and only the request after the touch fails.
        Common.IFAA_URL = gateway.replace("/ifaa-gateway", "/missing");
        try {
            sensor().authenticationSucceeds();
            assertResult("20");
        } finally {
            Common.IFAA_URL = gateway;
        }
        // Pumps at most 20 times, 1 s of looper time, until the dialog starts finishing.
        for (int i = 0; i < 20 && !dialog.isFinishing(); i++) {
            pump();
        }
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void blankInitAnswers8AndNothingMore() throws Exception {
        IFAAManager manager = manager(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "blank");
        // Empty, blank and null init strings are each rejected, once per job, giving five "8"
        // results.
        manager.reg("", callback);
        manager.auth(" ", callback);
        manager.checkStatus(null, callback);
        manager.unReg("", callback);
        manager.templateUpdate("", callback);
        for (int i = 0; i < 5; i++) {
            assertResult("8");
        }
        // 50 more pumps (2.5 s) must bring no further result, so each rejected job answers exactly
        // once.
        for (int i = 0; i < 50; i++) {
            pump();
        }
        assertEquals(0, results.size());
    }

    @Test
    public void retriesHandTheAuthenticatorTheServerMessageAsTheFirstTry() {
        List<com.zenletra.sdk.b.a.OperationRequest> sent = new ArrayList<>();
        IFAABaseInfo info = new IFAABaseInfo(app) {
            @Override
            public Authenticator getAuthenticator() { // records what the flows hand the authenticator
                // Dynamic proxy that stores the first argument of each authenticator call as an
                // OperationRequest and returns null, so no real authenticator work runs.
                return (Authenticator) Proxy.newProxyInstance(Authenticator.class.getClassLoader(), new Class<?>[] {Authenticator.class}, (proxy, method, args) -> {
                    sent.add((com.zenletra.sdk.b.a.OperationRequest) args[0]);
                    return null;
                });
            }
        };
        info.setUserID("retry-user");
        // Gateway answer with code "0000" and msg base64("server message") without line breaks.
        String response = "{\"code\":\"0000\",\"msg\":\"" + Base64.encodeToString("server message".getBytes(), Base64.NO_WRAP) + "\"}";
        AuthProcessor authentication = new AuthProcessor(info);
        authentication.handleServerResponse(response, callback);
        // AuthProcessor sends one request on the response and a second on resend, filling sent[0]
        // and sent[1]; IfaaAuthFlow then fills sent[2] and sent[3].
        authentication.resendServerMessage();
        IfaaAuthFlow registration = new IfaaAuthFlow(info);
        registration.processRegisterResponse(response, callback);
        registration.resumeAuth();
        // retry takes 1 then 3, the second request of each pair, which must carry the decoded
        // server message, the user id and trans type "IFAA".
        for (int retry = 1; retry < 4; retry += 2) {
            assertEquals("server message", sent.get(retry).getMessage());
            assertEquals("retry-user", sent.get(retry).getUserId());
            assertEquals("IFAA", sent.get(retry).getTransType());
        }
    }

    @Test
    public void cancelAndEnrollForATypeThePhoneLacksDoNothing() {
        // setUp left the vendor service with no types, so face is absent; the test passes as long
        // as none of these four calls throws.
        EDISAuthManager.ifaaCancel(app, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        EDISAuthManager.startSystemEnrollManger(app, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        IFAAManager.ifaaCancel(app, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        IFAAManager.startSystemEnrollManger(app, IFAAAuthTypeEnum.AUTHTYPE_FACE);
    }

    @Test
    public void gestureIndicatorDrawsAndTheSuccessTickFinishesOncePerRun() throws Exception {
        GestureIndicatorView indicator = new GestureIndicatorView(app, null);
        indicator.setDisplayMode(GestureIndicatorView.DisplayMode.PROMPT);
        // Drawing into a 20×20 bitmap runs the PROMPT-mode drawing code once.
        indicator.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        FaceAuthSuccessView tick = new FaceAuthSuccessView(app);
        // One-element array, so the lambda can change the count.
        int[] finished = {0};
        tick.setOnFinishListener(() -> finished[0]++);
        tick.startAnimation(100);
        // Each run lasts 100 ms and 1000 ms are pumped, so each run has ended before the next
        // starts; two runs must give exactly two finish calls.
        android.pump(1000);
        tick.startAnimation(100);
        android.pump(1000);
        assertEquals(2, finished[0]);
    }

    /**
     * Returns a manager already registered after a "5" status check. PIN registers with 135790
     * typed twice; every other type takes the fingerprint branch, so FACE would wait for a
     * fingerprint dialog.
     */
    private IFAAManager registered(IFAAAuthTypeEnum type, String user) throws Exception {
        IFAAManager manager = manager(type, user);
        manager.checkStatus(INIT, callback);
        assertResult("5");
        manager.reg(INIT, callback);
        if (type == IFAAAuthTypeEnum.AUTHTYPE_PIN) {
            await(PinSettingActivity.class);
            type("135790");
            type("135790");
        } else {
            await(FingerPrintAuthActivity.class);
            sensor().authenticationSucceeds();
        }
        assertResult("0");
        return manager;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A fresh base info on each call, with the default UI and a fixed title. Two calls with the
     * same type and user reach the same stored registration, which the template update test relies
     * on.
     */
    private IFAAManager manager(IFAAAuthTypeEnum type, String user) {
        IFAABaseInfo info = new IFAABaseInfo(app);
        info.setAuthType(type);
        info.setUserID(user);
        info.usingDefaultAuthUI("Verify it is you", null);
        return new IFAAManager(info);
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** Runs Android until the next result, starting and ending screens as it would. */
    private IFAAResult assertResult(String code) throws InterruptedException {
        IFAAResult result = null;
        // Up to 1000 pumps of 50 ms, 50 s of looper time, checking the queue after each.
        for (int i = 0; i < 1000 && result == null; i++) {
            pump();
            result = results.poll();
        }
        assertNotNull("no result", result);
        // The result's msg is the failure text, so a wrong code shows what the manager said.
        assertEquals(result.getMsg(), code, result.getCode());
        return result;
    }

    private <T extends Activity> T await(Class<T> type) throws InterruptedException {
        // Pumps up to 1000 times until the top activity is of the requested class, then returns it
        // cast; otherwise the test fails naming the class.
        for (int i = 0; i < 1000; i++) {
            pump();
            Activity top = android.top();
            if (type.isInstance(top)) {
                return type.cast(top);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types into the focused field once a wrong entry has been cleared (after 400 ms). */
    private void type(String digits) throws InterruptedException {
        // Ten pumps, 500 ms, pass the 400 ms after which a wrong entry is cleared, so digits do
        // not land in a field about to be emptied.
        for (int i = 0; i < 10; i++) {
            pump();
        }
        // Digits are appended one at a time with a pump after each, so the screen's input handling
        // sees every character as it arrives; the focused view must be an EditText.
        for (char digit : digits.toCharArray()) {
            ((EditText) android.top().getWindow().getDecorView().findFocus()).append(String.valueOf(digit));
            pump();
        }
    }

    private void pump() throws InterruptedException {
        // Every wait in this class advances the host in 50 ms steps.
        android.pump(50);
    }
}
