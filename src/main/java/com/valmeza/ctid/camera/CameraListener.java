/*
 * Single callback that SenseCameraPreview invokes when the camera reports an error or its preview
 * cannot be started.
 */
package com.valmeza.ctid.camera;

/**
 * 相机错误回调
 */
public interface CameraListener {
    void onCameraError();
}
