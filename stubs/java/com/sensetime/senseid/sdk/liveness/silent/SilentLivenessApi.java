/*
 * Stand-in for the face liveness SDK (com.sensetime.senseid.sdk.liveness.silent), which can't be had
 * here. It answers from the camera frames it is given: the face is the bright blob of the frame's
 * luma, tracked against the region and the distance rates; after a few good frames in a row it hands
 * over a JPEG of the frame (turned upright) and the face box in that picture. Callbacks run on the UI thread.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

public final class SilentLivenessApi {
    /** Good frames in a row that end the detection. */
    private static final int GOOD_FRAMES = 3;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static OnLivenessListener listener;
    private static float minRate = 0.4f, maxRate = 0.8f;
    private static int goodFrames;
    /** Bumped by init and cancel: callbacks of an earlier session are dropped. */
    private static volatile int session;

    private SilentLivenessApi() {
    }

    /** Checks the licence and model files and reports onInitialized, or onError. */
    public static synchronized void init(Context context, String licensePath, String modelPath, OnLivenessListener l) {
        listener = l;
        goodFrames = 0;
        session++;
        ResultCode error = !readable(licensePath) ? ResultCode.ERROR_LICENSE_FILE_NOT_FOUND
                : !readable(modelPath) ? ResultCode.ERROR_MODEL_FILE_NOT_FOUND : null;
        if (error != null) {
            listener = null;
        }
        post(() -> {
            if (error == null) {
                l.onInitialized();
            } else {
                l.onError(error);
            }
        });
    }

    /** The face's size to the region's, below which it is too far and above which too close. */
    public static synchronized void setFaceDistanceRate(float min, float max) {
        minRate = min;
        maxRate = max;
    }

    /** Stops the detection: no more callbacks. */
    public static synchronized void cancel() {
        listener = null;
        session++;
    }

    /** One camera frame; region (frame pixels) is where the face must be. */
    public static synchronized void inputData(byte[] frame, PixelFormat format, int orientation, Rect region,
            boolean frontCamera, Size size) {
        OnLivenessListener l = listener;
        int w = size.getWidth(), h = size.getHeight();
        if (l == null || format != PixelFormat.NV21 || frame == null || frame.length < w * h * 3 / 2) {
            return;
        }
        Rect face = findFace(frame, w, h);
        Rect area = region != null ? region : new Rect(0, 0, w, h);
        int tracking = face == null ? 1 : area.contains(face) ? 0 : 2;
        int distance = 0;
        if (tracking == 0) {
            double rate = Math.sqrt((double) face.width() * face.height() / ((double) area.width() * area.height()));
            distance = rate > maxRate ? -1 : rate < minRate ? 1 : 0;
        }
        goodFrames = tracking == 0 && distance == 0 ? goodFrames + 1 : 0;
        FaceOcclusion occlusion = new FaceOcclusion(0, 0, 0, 0);
        int t = tracking, d = distance;
        post(() -> l.onStatusUpdate(t, occlusion, d));
        if (goodFrames >= GOOD_FRAMES) {
            listener = null;
            Matrix turn = new Matrix();
            turn.setRotate(orientation);
            Bitmap upright = Bitmap.createBitmap(toBitmap(frame, w, h), 0, 0, w, h, turn, true);
            RectF box = new RectF(face), bounds = new RectF(0, 0, w, h);
            turn.mapRect(box);
            turn.mapRect(bounds);
            box.offset(-bounds.left, -bounds.top);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] image = jpeg.toByteArray();
            Rect faceRect = new Rect();
            box.round(faceRect);
            post(() -> l.onDetectOver(ResultCode.OK, image, Collections.singletonList(image), faceRect));
        }
    }

    /** The bounding box of the bright half of the luma, or null for a flat frame. */
    private static Rect findFace(byte[] frame, int w, int h) {
        int min = 255, max = 0;
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                int v = frame[y * w + x] & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (max - min < 40) {
            return null;
        }
        int threshold = (min + max) / 2;
        Rect box = null;
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                if ((frame[y * w + x] & 0xff) > threshold) {
                    if (box == null) {
                        box = new Rect(x, y, x + 4, y + 4);
                    } else {
                        box.union(x, y, x + 4, y + 4);
                    }
                }
            }
        }
        return box;
    }

    /** NV21 to ARGB (BT.601). */
    private static Bitmap toBitmap(byte[] frame, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int uv = w * h + (y / 2) * w + (x & ~1);
                float lum = frame[y * w + x] & 0xff, v = (frame[uv] & 0xff) - 128, u = (frame[uv + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(lum + 1.402f * v) << 16
                        | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static boolean readable(String path) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /** Runs the callback on the UI thread unless cancelled or restarted meanwhile. */
    private static void post(Runnable callback) {
        int posted = session;
        UI.post(() -> {
            if (posted == session) {
                callback.run();
            }
        });
    }
}
