/*
 * Stand-in for the uni-app / Weex host, as an example: it does the host's part and no more. It
 * starts the local server stand-in, makes a page (an Activity) with a WXSDKInstance on it, creates the
 * module named in the plug-in's registration file (assets/dcloud_uniplugins.json, as uni-app reads
 * it), then runs a script, one line a step:
 *   <jsMethod> ["arg", ...]   a JS call; the callback is implied last; uiThread methods run on the
 *                             main looper, the others on a JS thread; an argument "$msg" is the msg
 *                             of the last result, as JS would hand it on
 *   await [seconds]           waits for the next callback result not yet awaited
 *   wait <ms>                 lets time pass
 *   grant|deny <permission>   the user grants or denies a permission
 *   press <id>                the user presses the view with that id on the top activity
 *   screenshot <file.png>     a screenshot of the top activity
 *   frames <n>                the front camera hands n frames (a bright oval, a face) to the top activity
 *   fingers <n>               the user has n fingerprints enrolled (a new count changes the template)
 *   finger good|bad           the user touches the fingerprint sensor with an enrolled finger or another
 *   type <digits>             the user types digits into the focused field of the top activity
 * Each callback result is printed as one JSON line, as Weex would hand it to JS.
 * Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Started activities, the newest last; the last one not finished is the top. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final ConcurrentLinkedQueue<String> results = new ConcurrentLinkedQueue<>();
    private final AtomicInteger resultCount = new AtomicInteger();
    private int awaited;
    /** Every callback result, in order. */
    public final List<String> printed = new ArrayList<>();
    private WXModule module;

    @Test
    public void run() throws Exception {
        runScript(System.getProperty("script"));
    }

    public void runScript(String script) throws Exception {
        start();
        module = loadModule(top());
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line);
            pump(200);
        }
    }

    /** The host's part before the module: the device's keystore and front camera, the servers, the page. */
    public void start() throws IOException {
        AndroidKeyStoreProvider.install();
        LocalServer.start();
        Camera.CameraInfo front = new Camera.CameraInfo(); // the device's front camera
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        activities.add(Robolectric.buildActivity(Activity.class).setup());
    }

    /** Creates the module the registration file names, as uni-app does, on the page. */
    private static WXModule loadModule(Activity page) throws Exception {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(
                page.getAssets().open("dcloud_uniplugins.json"), StandardCharsets.UTF_8));
        for (JsonElement group : json.getAsJsonObject().getAsJsonArray("nativePlugins")) {
            for (JsonElement plugin : group.getAsJsonObject().getAsJsonArray("plugins")) {
                if ("module".equals(plugin.getAsJsonObject().get("type").getAsString())) {
                    WXModule module = (WXModule) Class.forName(plugin.getAsJsonObject().get("class").getAsString())
                            .getDeclaredConstructor().newInstance();
                    module.mWXSDKInstance = new WXSDKInstance(page);
                    return module;
                }
            }
        }
        throw new IllegalStateException("no module in dcloud_uniplugins.json");
    }

    private void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "await":
                int want = ++awaited;
                long until = SystemClock.uptimeMillis() + 1000L * (arg.isEmpty() ? 30 : Integer.parseInt(arg));
                while (resultCount.get() < want && SystemClock.uptimeMillis() < until) {
                    pump(50);
                }
                if (resultCount.get() < want) {
                    System.out.println("(no result)");
                }
                return;
            case "wait":
                pump(Long.parseLong(arg));
                return;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg);
                return;
            case "deny":
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(arg);
                return;
            case "press":
                view(arg).performClick();
                return;
            case "fingers":
                ShadowFingerprintManager enrolled = Shadow.extract(
                        RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
                enrolled.setIsHardwareDetected(true);
                enrolled.setDefaultFingerprints(Integer.parseInt(arg));
                return;
            case "finger":
                ShadowFingerprintManager sensor = Shadow.extract(
                        RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
                for (int i = 0; ; i++) { // the user touches the sensor once a screen listens to it
                    try {
                        if ("good".equals(arg)) {
                            sensor.authenticationSucceeds();
                        } else {
                            sensor.authenticationFails();
                        }
                        return;
                    } catch (IllegalStateException notListening) {
                        if (i == 600) {
                            throw notListening;
                        }
                        pump(50);
                    }
                }
            case "type":
                for (int i = 0; i < 600 && !(top().getWindow().getDecorView().findFocus() instanceof EditText); i++) {
                    pump(50); // the user types once the field is up
                }
                for (char digit : arg.toCharArray()) {
                    ((EditText) top().getWindow().getDecorView().findFocus()).append(String.valueOf(digit));
                    pump(50);
                }
                return;
            case "screenshot":
                View root = top().getWindow().getDecorView().getRootView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            case "frames":
                byte[] frame = new byte[640 * 480 * 3 / 2];
                for (int i = 0; i < frame.length; i++) {
                    int x = i % 640 - 320, y = i / 640 - 240;
                    frame[i] = (byte) (i >= 640 * 480 ? 128 : x * x / 2 + y * y < 110 * 110 ? 200 : 60);
                }
                for (int i = Integer.parseInt(arg); i > 0 && top() instanceof Camera.PreviewCallback; i--) {
                    ((Camera.PreviewCallback) top()).onPreviewFrame(frame, null);
                    pump(400);
                }
                return;
            default:
                call(parts[0], arg.isEmpty() ? new JsonArray() : JsonParser.parseString(arg).getAsJsonArray());
        }
    }

    /** A JS call: the arguments by position, the callback last. */
    private void call(String name, JsonArray args) throws Exception {
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no JS method " + name);
        }
        Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length - 1 && i < args.size(); i++) {
            values[i] = args.get(i).isJsonNull() ? null : args.get(i).getAsString();
            if ("$msg".equals(values[i])) {
                values[i] = JsonParser.parseString(printed.get(printed.size() - 1)).getAsJsonObject().get("msg").getAsString();
            }
        }
        values[values.length - 1] = new JSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                results.add(GSON.toJson(data));
            }
        };
        Method target = method;
        Runnable invoke = () -> {
            try {
                target.invoke(module, values);
            } catch (Exception e) {
                System.out.println("(" + name + " threw " + (e.getCause() != null ? e.getCause() : e) + ")");
            }
        };
        if (method.getAnnotation(JSMethod.class).uiThread()) {
            invoke.run();
        } else {
            new Thread(invoke, "JSThread").start();
        }
    }

    /** Runs the main looper for a while, as Android would: starts and ends activities, prints results. */
    public void pump(long millis) throws InterruptedException {
        long until = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the paused clock moves on with the loop
            Application app = RuntimeEnvironment.getApplication();
            Intent started = shadowOf(app).getNextStartedActivity();
            for (int i = 0; started == null && i < activities.size(); i++) {
                started = shadowOf(activities.get(i).get()).getNextStartedActivity();
            }
            ActivityController<? extends Activity> launched = started != null ? launch(started) : null;
            if (launched != null && !launched.get().isDestroyed()) {
                activities.add(launched);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing() && activities.indexOf(controller) > 0) {
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                }
            }
            for (String result; (result = results.poll()) != null; ) {
                System.out.println(result);
                printed.add(result);
                resultCount.incrementAndGet();
            }
            Thread.sleep(10);
        } while (SystemClock.uptimeMillis() < until);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            try {
                Debug.startMethodTracing(); // Android lets a screen stop tracing that never ran; Robolectric throws
            } catch (RuntimeException alreadyTracing) {
                // already on
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // As on Android, an activity that finishes in onCreate goes straight to onDestroy.
            return controller.get().isFinishing() ? controller.destroy() : controller.start().postCreate(null).resume().visible();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    private View view(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }
}
