/*
 * Collects the camera facing and preview size through chainable setters, defaulting to the back
 * camera at 640x480; build passes them to CameraController's package-private constructor, and the
 * camera is not opened here.
 */
package com.valmeza.ctid.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * 相机控制器构建类：摄像头与预览分辨率
 */
public class CameraBuilder {
    private final Context context;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int width = 640;
    private int height = 480;

    public CameraBuilder(Context context) {
        this.context = context;
    }

    public CameraBuilder setFacing(int facing) {
        this.facing = facing;
        return this;
    }

    public CameraBuilder setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public CameraController build() {
        return new CameraController(context, facing, width, height);
    }
}
