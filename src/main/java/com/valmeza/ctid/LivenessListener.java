/*
 * Receives the liveness SDK's callbacks for SilentLivenessActivity and turns them into on-screen
 * hints and a CTIDResult. Initialization sets the activity's ready flag so preview frames start
 * reaching the SDK, while an error or the end of detection clears it, reports through the static
 * callback and finishes the activity. Status updates choose one hint by a fixed priority and are
 * throttled to one change per 300 ms. On a successful detection the first returned image is
 * Base64-encoded together with a crop of the face rectangle.
 */
package com.valmeza.ctid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;

import com.valmeza.core.graphics.BitmapUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.ctid.bean.CTIDResult;
import com.valmeza.ctid.constants.CTIDCode;
import com.sensetime.senseid.sdk.liveness.silent.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.util.ImageUtil;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import java.util.List;

/**
 * 静默活体监听类
 * <p>
 * 此类是SDK检测时调用的监听类 <br/>
 * 
 * @see SilentLivenessActivity#livenessListener
 */
final class LivenessListener implements OnLivenessListener{
    /** 上一次UI状态变化时间. */
    private long lastUpdateTime;
    /**
     * Activity whose views, ready flag and finish this listener drives; set once in the
     * constructor.
     */
    private SilentLivenessActivity activity;

    /**
     * 构造函数.
     * @param activity Activity
     */
    LivenessListener(final SilentLivenessActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final void onInitialized() { // SDK初始化成功时被调用
        // Opens the gate in onPreviewFrame, so camera frames only start flowing to the SDK from
        // this point.
        activity.ready = true;
    }

    @Override
    public final void onStatusUpdate(final int trackingState,
            final FaceOcclusion occlusion,
            final int distanceState) { // 检测状态更新时被调用，返回当前检测状态。
        // Drops updates that arrive within 300 ms of the last applied one, so the hint changes at
        // most once per 300 ms; lastUpdateTime starts at 0, so the first update passes.
        if (SystemClock.elapsedRealtime() - lastUpdateTime < 300) {
            return;
        }
        // Branch order is the priority: no face (1), then too close (-1), out of bounds (2),
        // occlusion (3), too far (1), else the generic detecting hint. For example trackingState 3
        // with distanceState -1 shows too close, not the occlusion text.
        if (trackingState == 1) { // 没有检测到
        	activity.noticeText.setText(R.string.ctid_common_tracking_missed);
        	activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_notice_silent);
        } else if (distanceState == -1) {
        	activity.noticeText.setText(R.string.ctid_common_face_too_close);
        	activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_closeto_silent);
        } else if (trackingState == 2) {
        	activity.noticeText.setText(R.string.ctid_common_tracking_out_of_bound);
        	activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_notice_silent);
        } else if (trackingState == 3) {
            // Collects every part whose occlusion state is 2, joined with the Chinese enumeration
            // comma; next records whether a part was already added, so the separator only goes
            // between items, e.g. eye and mouth covered gives eye、mouth.
            StringBuilder sb   = new StringBuilder();
            boolean       next = false;
            if (occlusion.getBrowOcclusionState() == 2) {
                sb.append(activity.getString(R.string.ctid_common_tracking_covered_brow));
                next = true;
            }
            if (occlusion.getEyeOcclusionState() == 2) {
                sb.append(next ? "、" : "");
                sb.append(activity.getString(R.string.ctid_common_tracking_covered_eye));
                next = true;
            }
            if (occlusion.getNoseOcclusionState() == 2) {
                sb.append(next ? "、" : "");
                sb.append(activity.getString(R.string.ctid_common_tracking_covered_nose));
                next = true;
            }
            if (occlusion.getMouthOcclusionState() == 2) {
                sb.append(next ? "、" : "");
                sb.append(activity.getString(R.string.ctid_common_tracking_covered_mouth));
            }
            // When no part reports state 2 the list is empty, and the format string receives an
            // empty argument.
            activity.noticeText.setText(activity.getString(R.string.ctid_common_tracking_covered, sb.toString()));
            activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_notice_silent);
        } else if (distanceState == 1) {
        	activity.noticeText.setText(R.string.ctid_common_face_too_far);
        	activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_faraway_silent);
        } else {
        	activity.noticeText.setText(R.string.ctid_common_detecting);
        	activity.noticeImage.setImageResource(R.drawable.ctid_common_ic_detection_silent);
        }
        // Stamped only after a hint is applied, so skipped updates do not extend the throttle
        // window.
        lastUpdateTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onError(final ResultCode resultCode){ // 检测异常时被调用，返回异常信息。
        // Clearing ready first stops onPreviewFrame from passing frames while the activity
        // finishes.
        activity.ready = false;
        String msg = "OnLivenessListener onError: " + resultCode;
        MyLog.error(msg);
        CTIDResult result = new CTIDResult();
		result.setCode(CTIDCode.CTID_CLIENT_ERROR);
		result.setMsg(msg);
		// Goes through the static callback that SilentLivenessActivity.start stored.
		SilentLivenessActivity.callback.onResult(result);
        activity.finish();
    }

    @Override
    public final void onDetectOver(final ResultCode resultCode,
                                   final byte[] image,
                                   final List images, final Rect rect) { // 检测结束后被调用，返回检测结果、图片列表以及人脸框。
       
    	activity.ready = false;

        // The first image is saved to liveImagePath whatever the result code, so a frame is kept
        // on disk even when detection fails. Elements of the raw list are cast to byte[].
        if(images != null && !images.isEmpty()){
        	Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) images.get(0), 0, ((byte[]) images.get(0)).length);
        	ImageUtil.saveBitmapToFile(bitmap, SilentLivenessActivity.liveImagePath);
        }
        
        if (resultCode == ResultCode.OK) {
        	// When OK arrives without images or without a rect, this branch sends no result and
        	// the activity only finishes below.
        	if(images != null && !images.isEmpty() && rect != null){
        		
        		//转为普通Bitmap
        		byte[] imageData = (byte[]) images.get(0);
        		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        		
        		//人脸数据
        		String faceData = BitmapUtil.bitmapToBase64(bitmap);
        		
        		// Clamps the face rectangle into the bitmap so createBitmap gets a region inside
        		// it; e.g. rect (-10, 20, 700, 400) on a 640x480 image becomes (0, 20, 640, 400),
        		// a 640x380 crop.
        		int left = rect.left < 0 ? 0 : rect.left;
        		int top = rect.top < 0 ? 0 : rect.top;
        		int right = rect.right > bitmap.getWidth() ? bitmap.getWidth() : rect.right;
        		int bottom = rect.bottom > bitmap.getHeight() ? bitmap.getHeight() : rect.bottom;

      
        		//获取人脸环境图,人脸框图
        		Bitmap sceneBitmap = Bitmap.createBitmap(bitmap, left, top, right-left, bottom-top);
        		//环境图
        		String faceEnvData = BitmapUtil.bitmapToBase64(sceneBitmap);
        		
        		CTIDResult result = new CTIDResult();
        		result.setCode(CTIDCode.CTID_SUCCESS);
        		result.setMsg("获取人脸成功");
        		result.setFaceData(faceData);
        		result.setFaceEnvData(faceEnvData);
        		SilentLivenessActivity.callback.onResult(result);
        		MyLog.error("获取人脸成功");
        		
        	}
        } else {
            String msg = "onDetectOver resultCode: " + resultCode;
            CTIDResult result = new CTIDResult();
    		result.setCode(CTIDCode.CTID_CLIENT_ERROR);
    		result.setMsg(msg);
    		SilentLivenessActivity.callback.onResult(result);
            MyLog.error(msg);
        }
        // Runs after every branch, including an OK without data; with isFinishing then true,
        // onPause does not add a cancel result.
        activity.finish();
    }
}
