/*
 * Stand-in for the face liveness SDK's listener (com.sensetime.senseid.sdk.liveness.silent), which
 * can't be had here: the callbacks SilentLivenessApi (the stand-in) makes, on the UI thread.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import java.util.List;

public interface OnLivenessListener {
    void onInitialized();

    /** trackingState: 1 no face, 2 out of the region, 3 covered, 0 tracked; distanceState: -1 too close, 1 too far, 0 fine. */
    void onStatusUpdate(int trackingState, FaceOcclusion occlusion, int distanceState);

    void onError(ResultCode resultCode);

    /** images: JPEG pictures of the face's frame; faceRect in the first one's pixels. */
    void onDetectOver(ResultCode resultCode, byte[] image, List images, Rect faceRect);
}
