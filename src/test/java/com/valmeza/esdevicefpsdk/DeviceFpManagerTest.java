/*
 * Tests device-id handling against the local DeviceFpServer, whose REGISTRATIONS, UPDATES and
 * DEVICE_IDS collections record what clients sent. Before each test the server is started and the
 * DeviceIdStore's id and data are cleared, so the first lookup must register. The default time
 * zone is restored afterward because one test changes it. The tests follow an id from registration
 * through storage and fingerprint updates, check a server answer that has no id, and check
 * ResultChecker's success test.
 */
package com.valmeza.esdevicefpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.esdevicefpsdk.config.ResultChecker;
import com.valmeza.esdevicefpsdk.crypto.KeyExchangeHelper;
import com.valmeza.esdevicefpsdk.util.DeviceIdStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import host.DeviceFpServer;
import host.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceFpManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    private DeviceIdStore store;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        store = DeviceIdStore.getInstance(context);
        store.saveDeviceId(null);
        store.saveDeviceData(null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void serverIssuesIdOnceThenStorageServesItAndChangesAreReported() throws Exception {
        // The server's collections are static and may already hold entries, so counts are compared
        // against these baselines.
        int registrations = DeviceFpServer.REGISTRATIONS.size();
        int updates = DeviceFpServer.UPDATES.size();

        // No id is stored yet, so this lookup must register exactly once and store the id the
        // server issued.
        String id = new DeviceFpManager(context).getDeviceId(null);
        assertNotNull(id);
        assertTrue(DeviceFpServer.DEVICE_IDS.containsValue(id));
        assertEquals(registrations + 1, DeviceFpServer.REGISTRATIONS.size());
        assertEquals(id, store.getDeviceId());

        // From storage now; in the background the fingerprint, which gains the app list once an id
        // is stored, goes to /updateDeviceFp.
        assertEquals(id, DeviceUtil.getDeviceId(context));
        // The stored id is returned without another registration.
        assertEquals(registrations + 1, DeviceFpServer.REGISTRATIONS.size());
        // The update is sent in the background, hence the wait; the stored data must also have
        // gained simpleAppList.
        waitFor(() -> DeviceFpServer.UPDATES.size() == updates + 1
                && store.getDeviceData() != null && store.getDeviceData().contains("simpleAppList"));
        JsonObject update = DeviceFpServer.UPDATES.get(updates);
        assertEquals(id, update.get("deviceId").getAsString());
        assertTrue(update.getAsJsonArray("simpleAppList").size() > 0);

        // Unchanged fingerprint: nothing is sent.
        assertEquals(id, DeviceUtil.getDeviceId(context));
        // An absent update cannot be waited for, so a fixed 500 ms pause is used instead.
        Thread.sleep(500);
        assertEquals(updates + 1, DeviceFpServer.UPDATES.size());

        // One field changes: an update carries it, and the id stays.
        String zone = "Asia/Tokyo".equals(timeZone.getID()) ? "Europe/Paris" : "Asia/Tokyo";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        assertEquals(id, DeviceUtil.getDeviceId(context));
        waitFor(() -> DeviceFpServer.UPDATES.size() == updates + 2);
        // The second update carries the new timeZone, while the id in storage stays the same.
        assertEquals(zone, DeviceFpServer.UPDATES.get(updates + 1).get("timeZone").getAsString());
        assertEquals(id, store.getDeviceId());
    }

    @Test
    public void serverAnswerWithoutIdGivesNull() {
        // The given public key: the server cannot unwrap the AES key and answers E002 with no id.
        KeyExchangeHelper.publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAit2EuzmuLv82TTjJMH95FUBRTXB3CQGxB+8h8klvltEHGhKhMD4qHIXA5LUsMP9roRX1DdnPlBOvHeqNa8p0e272I/YeiKflvZkfnLkvNN+1hBKyYMCAJvm34xOF5LLWwguSvh+cEknrm1GpIvd9yPjlLlveCKCxU+GgnWi+nh2+573u8rUsSUrWt/bi/vsL1iOa3SFXfPmIhgZoRn4DcgVSrJDpJLKe2UotPcCtRuhVpT5IZpAvgBLQiih6OA7Lyni/ah6dj31RUnMCXwzqBySeWn97S8letyoTkhaK9u8RTO7rqzie03XmgMhEZGE4fyCbgHlQWeIwu/zzHRtejQIDAQAB";
        // With no id in the answer nothing is stored: both the id and the device data stay null.
        assertNull(DeviceUtil.getDeviceId(context));
        assertNull(store.getDeviceId());
        assertNull(store.getDeviceData());
    }

    @Test
    public void resultCheckerAcceptsOnlySuccessCode() {
        // Besides the literal 0000, every ResultCode value is checked, and only SUCCESS's may
        // pass.
        assertTrue(ResultChecker.isSuccess("0000"));
        for (ResultChecker.ResultCode code : ResultChecker.ResultCode.values()) {
            assertEquals(code == ResultChecker.ResultCode.SUCCESS, ResultChecker.isSuccess(code.getValue()));
        }
        assertFalse(ResultChecker.isSuccess("9999"));
        // A reply with no code is a failure, not an exception.
        assertFalse(ResultChecker.isSuccess(null));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about 10 seconds. The final assert re-evaluates the
        // condition, so a timeout fails on its last state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
