/*
 * Tests SilentLivenessActivity as launched by CTIDManager.getFaceData, with a Robolectric front
 * camera and granted permissions set up before each test. start() captures the intent the manager
 * fires and drives the activity through its lifecycle. feed() hands it synthetic NV21 frames and
 * advances the main looper, and the manager's callback collects CTIDResult objects in a list. Each
 * test expects exactly one result: 0 with two JPEG pictures after face frames, 2 on back or pause,
 * 3 without camera permission, and 1 with CAMERA_ERROR when there is no front camera.
 */
package com.valmeza.ctid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import com.valmeza.ctid.bean.CTIDResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SilentLivenessActivityTest {
    private final List<CTIDResult> results = new ArrayList<>();
    private ActivityController<SilentLivenessActivity> controller;

    @Before
    public void setUp() {
        // Front camera at id 0 with orientation 270, which fits the 480-wide, 640-high face
        // picture expected from 640 by 480 frames.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // WRITE_EXTERNAL_STORAGE is granted too, yet the picture is still expected under the app's
        // own files directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** CTIDManager.getFaceData from a page, the started activity launched as Android would (one that finishes in onCreate goes no further). */
    private SilentLivenessActivity start() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new CTIDManager().getFaceData(page, results::add);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only create() runs first; isFinishing then decides between destroy and the start,
        // postCreate, resume, visible chain.
        controller = Robolectric.buildActivity(SilentLivenessActivity.class, started).create();
        return controller.get().isFinishing() ? controller.destroy().get() : controller.start().postCreate(null).resume().visible().get();
    }

    /** A 640x480 NV21 frame: flat grey, or with a bright oval (a face) in the middle. */
    static byte[] frame(boolean face) {
        // NV21 layout: 640*480 luma bytes, then half as many again of interleaved chroma, 460800
        // bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // x and y are the offset from the centre (320,240). For chroma bytes i/640 goes past
            // 480, but those bytes get 128 regardless.
            int x = i % 640 - 320, y = i / 640 - 240;
            // Chroma 128 is neutral, so the frame is grey. Luma is 200 inside the ellipse x*x/2 +
            // y*y < 12100, about 155 pixels sideways and 110 up and down, and 60 elsewhere; e.g.
            // the centre gives 200 and (0,120) gives 60.
            frame[i] = (byte) (i >= 640 * 480 ? 128 : face && x * x / 2 + y * y < 110 * 110 ? 200 : 60);
        }
        return frame;
    }

    private static void feed(SilentLivenessActivity activity, byte[] frame) {
        activity.onPreviewFrame(frame, null);
        // 400 ms of main-looper time lets the work the activity posts for the frame run before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void getFaceDataGivesBothPicturesFromTheFrames() {
        SilentLivenessActivity activity = start();
        // Before any frame the notice shows tracking-missed; a grey frame keeps it, and the first
        // face frame switches it to detecting.
        assertEquals(activity.getString(R.string.ctid_common_tracking_missed), activity.noticeText.getText().toString());
        feed(activity, frame(false));
        assertEquals(activity.getString(R.string.ctid_common_tracking_missed), activity.noticeText.getText().toString());
        feed(activity, frame(true));
        assertEquals(activity.getString(R.string.ctid_common_detecting), activity.noticeText.getText().toString());
        // Up to five more face frames, stopping once a result has arrived.
        for (int i = 0; i < 5 && results.isEmpty(); i++) {
            feed(activity, frame(true));
        }
        assertEquals(1, results.size());
        assertEquals("0", results.get(0).getCode());
        Bitmap face = decode(results.get(0).getFaceData());
        Bitmap crop = decode(results.get(0).getFaceEnvData());
        assertEquals(480, face.getWidth());
        assertEquals(640, face.getHeight());
        // The environment picture is strictly smaller in both directions than the full face
        // picture.
        assertTrue(crop.getWidth() < face.getWidth() && crop.getHeight() < face.getHeight());
        assertTrue(activity.isFinishing());
        // The picture is kept in the app's own files, not on shared storage.
        assertTrue(SilentLivenessActivity.liveImagePath.startsWith(activity.getFilesDir().getPath()));
        assertTrue(new File(SilentLivenessActivity.liveImagePath).exists());
    }

    private static Bitmap decode(String base64) {
        // NO_WRAP reads Base64 text without line breaks; the null check below fails if the bytes
        // are not an image.
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(bitmap);
        return bitmap;
    }

    @Test
    public void backGivesCancelled() {
        SilentLivenessActivity activity = start();
        // No frame is fed: the back control alone reports 2 and finishes the activity.
        activity.findViewById(R.id.linkface_txt_back).performClick();
        assertEquals(1, results.size());
        assertEquals("2", results.get(0).getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenGivesCancelled() {
        SilentLivenessActivity activity = start();
        feed(activity, frame(true));
        // Pausing after a face frame but before any result still gives exactly one cancel result.
        controller.pause();
        assertEquals(1, results.size());
        assertEquals("2", results.get(0).getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCameraPermissionGivesThree() {
        // Denied before start, so the activity finishes in onCreate and start() destroys it
        // instead of resuming it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(start().isFinishing());
        assertEquals(1, results.size());
        assertEquals("3", results.get(0).getCode());
    }

    @Test
    public void noFrontCameraGivesCameraError() {
        // With no camera info at all, there is no front camera to open.
        ShadowCamera.clearCameraInfo();
        SilentLivenessActivity activity = start();
        assertEquals(1, results.size());
        assertEquals("1", results.get(0).getCode());
        assertEquals("CAMERA_ERROR", results.get(0).getMsg());
        assertTrue(activity.isFinishing());
    }
}
