package com.valmeza.ifaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Debug;
import android.os.Looper;
import android.widget.EditText;

import com.valmeza.ifaa.activity.FingerPrintAuthActivity;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;

import org.ifaa.android.manager.IFAAManagerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import host.AndroidKeyStoreProvider;
import host.LocalServer;

/** The IFAA jobs from IFAAManager on the gateway, keystore and vendor service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IfaaFlowsTest {
    private static final String INIT = "{\"transId\":\"t1\",\"transPayload\":\"pay\",\"appId\":\"app\",\"sign\":\"s\",\"timestamp\":\"1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final LinkedBlockingQueue<IFAAResult> results = new LinkedBlockingQueue<>();
    private final IFAACallback callback = new IFAACallback() {
        @Override
        public void onResult(IFAAResult result) {
            results.add(result);
        }

        @Override
        public void onStatus(AuthStatusCode code) {
        }
    };

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        LocalServer.start();
        IFAAManagerFactory.supportTypes = 0;
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        IFAAManager.IFAAInit(app);
    }

    @Test
    public void fingerprintJobs() throws Exception {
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
        for (int i = 0; i < 1000 && result == null; i++) {
            pump();
            result = results.poll();
        }
        assertNotNull("no result", result);
        assertEquals(result.getMsg(), code, result.getCode());
        return result;
    }

    private <T extends Activity> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            pump();
            Activity top = screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
            if (type.isInstance(top)) {
                return type.cast(top);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void type(String digits) throws InterruptedException {
        for (char digit : digits.toCharArray()) {
            ((EditText) screens.get(screens.size() - 1).get().getWindow().getDecorView().findFocus()).append(String.valueOf(digit));
            pump();
        }
    }

    @SuppressWarnings("unchecked")
    private void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            try {
                Debug.startMethodTracing(); // Android lets a screen stop tracing that never ran; Robolectric throws
            } catch (RuntimeException alreadyTracing) {
                // already on
            }
            try {
                screens.add(Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
        Thread.sleep(10);
    }
}
