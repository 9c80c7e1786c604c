/*
 * SurfaceView that shows a CameraController's preview and reports camera trouble to one
 * CameraListener. The preview needs two events: start opens the camera and surfaceCreated marks
 * the surface ready, and whichever comes second starts the preview. surfaceDestroyed only stops
 * the preview, so release must be called separately to free the camera.
 * convertViewRectToCameraRect maps a region drawn on this view back into preview-frame pixels.
 */
package com.valmeza.ctid.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览视图
 */
public class SenseCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private CameraController controller;
    private CameraListener cameraListener;
    private boolean surfaceReady;

    public SenseCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /** Opens the camera; the preview runs once the surface is there. */
    public void start(CameraController controller) throws Exception {
        this.controller = controller;
        // Camera hardware errors reach the listener, as a failed preview start in surfaceCreated
        // does; if open itself throws, the exception goes to start's caller instead.
        controller.open((error, camera) -> onCameraError());
        // When the surface is not ready yet, surfaceCreated starts the preview once it appears.
        if (surfaceReady) {
            controller.startPreview(getHolder());
        }
    }

    public void stop() {
        if (controller != null) {
            controller.stopPreview();
        }
    }

    public void release() {
        if (controller != null) {
            controller.release();
        }
    }

    /** A rect of this view to the camera frame's pixels (before the preview's turn and mirror). */
    public Rect convertViewRectToCameraRect(Rect viewRect) {
        // Requires start to have run, since controller is read without a null check. It builds the
        // camera-to-view matrix and inverts it: it centers the frame at the origin, mirrors x for
        // a front camera, rotates by the display turn, scales to the view and moves to the view's
        // center.
        int w = controller.getPreviewSize().getWidth(), h = controller.getPreviewSize().getHeight();
        int turn = controller.getDisplayOrientation();
        Matrix toView = new Matrix();
        toView.setTranslate(-w / 2f, -h / 2f);
        toView.postScale(controller.isFront() ? -1 : 1, 1);
        toView.postRotate(turn);
        boolean across = turn % 180 != 0;
        // Width and height swap when turned by 90 or 270 degrees, e.g. a 640x480 frame turned 90
        // in a 1080x1440 view scales by 1080/480 = 2.25 and 1440/640 = 2.25.
        toView.postScale(getWidth() / (float) (across ? h : w), getHeight() / (float) (across ? w : h));
        toView.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix toCamera = new Matrix();
        RectF rect = new RectF(viewRect);
        // If the matrix cannot be inverted, e.g. a view of zero width makes a scale of zero, the
        // view rect is returned unmapped.
        if (toView.invert(toCamera)) {
            toCamera.mapRect(rect);
        }
        Rect cameraRect = new Rect();
        // Each edge is rounded to the nearest whole pixel.
        rect.round(cameraRect);
        return cameraRect;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set even when no controller exists yet, so a later start knows it may begin the preview
        // itself.
        surfaceReady = true;
        try {
            if (controller != null) {
                controller.startPreview(holder);
            }
        } catch (Exception e) {
            // A failure to attach or start the preview goes to the listener instead of being
            // thrown out of the surface callback.
            onCameraError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that a start made while the surface is gone does not try to preview
        // onto it.
        surfaceReady = false;
        stop();
    }

    private void onCameraError() {
        if (cameraListener != null) {
            cameraListener.onCameraError();
        }
    }
}
