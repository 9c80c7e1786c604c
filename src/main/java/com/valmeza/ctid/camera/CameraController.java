/*
 * Wraps the legacy android.hardware.Camera API for one facing direction and a fixed preview size.
 * open must run first: it picks the camera, applies NV21 and the size, stores the sensor
 * orientation and sets the display rotation from it. startPreview, stopPreview and release do
 * nothing while no camera is held. release returns the controller to the unopened state, so open
 * can run again afterwards.
 */
package com.valmeza.ctid.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * 相机控制器：打开所选摄像头，以 NV21 预览
 */
public class CameraController {
    private final Context context;
    private final int facing;
    private final Size previewSize;
    private Camera camera;
    private int sensorOrientation;

    CameraController(Context context, int facing, int width, int height) {
        this.context = context;
        this.facing = facing;
        this.previewSize = new Size(width, height);
    }

    /** Opens the first camera that faces the chosen way. */
    void open(Camera.ErrorCallback errorCallback) {
        // A second open keeps the camera already held instead of opening another, and the error
        // callback passed that second time is ignored.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                camera = Camera.open(id);
                // Stored before setDisplayOrientation below, because getDisplayOrientation reads
                // this field.
                sensorOrientation = info.orientation;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                parameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
                camera.setDisplayOrientation(getDisplayOrientation());
                camera.setErrorCallback(errorCallback);
                return;
            }
        }
        // Reached only when no camera id has the requested facing, e.g. asking for the front
        // camera on a device that has only a back one.
        throw new IllegalStateException("no camera facing " + facing);
    }

    void startPreview(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
    }

    void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    void release() {
        if (camera != null) {
            // The frame callback is cleared before the camera is released, so no callback stays
            // attached to it.
            camera.setPreviewCallback(null);
            camera.release();
            // Nulling the field lets the guards in the other methods treat the controller as
            // closed and lets open run again.
            camera = null;
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        // Unlike the other methods this has no null guard, so it must be called after open and
        // before release.
        camera.setPreviewCallback(callback);
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    boolean isFront() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** The preview's turn for the screen's rotation; a front camera's preview is mirrored. */
    int getDisplayOrientation() {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps the Surface rotation constant to degrees; any value other than the three named ones
        // counts as 0.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Worked cases: a back camera with sensor 90 at rotation 0 gives (90 - 0 + 360) % 360 =
        // 90; at rotation 90 it gives 0; a front camera with sensor 270 at rotation 0 gives (360 -
        // 270) % 360 = 90.
        return isFront() ? (360 - (sensorOrientation + degrees) % 360) % 360
                : (sensorOrientation - degrees + 360) % 360;
    }
}
