/*
 * Runs the silent-liveness capture screen: it checks permissions, wires the cancel control and
 * hint views, builds a front camera with a 640x480 preview, and copies the SDK license and model
 * from assets into a shared external directory. onPostCreate initializes the SDK with those files,
 * and once LivenessListener sets ready, each preview frame is passed to the SDK with a detection
 * region covering the central part of the view. The caller's CTIDCallback sits in a static field
 * set by start; permission denial, camera failure, interruption, cancel and SDK results all report
 * through it and finish the screen.
 */
package com.valmeza.ctid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ctid.bean.CTIDResult;
import com.valmeza.ctid.constants.CTIDCode;
import com.valmeza.ctid.camera.CameraBuilder;
import com.valmeza.ctid.camera.CameraController;
import com.valmeza.ctid.camera.CameraListener;
import com.valmeza.ctid.camera.SenseCameraPreview;
import com.sensetime.senseid.sdk.liveness.silent.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;
import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.util.FileUtil;

import java.io.File;

/**
 * 静默活体检测界面
 */
public class SilentLivenessActivity extends Activity implements Camera.PreviewCallback, CameraListener {
    /**
     * license和model 存放路径（外部存储路径）
     */
    private static String sdkDir;
    static{
    	 // Shared location of the license and model; onCreate copies them here and onPostCreate
    	 // hands these paths to SilentLivenessApi.init.
    	 sdkDir = Environment.getExternalStorageDirectory().getPath()+"/sensetime/";
    }
    /**
     * 活体照片存放路径（应用私有目录，onCreate 时设置）
     */
    public static String liveImagePath;
    protected TextView         noticeText        = null;
    protected ImageView        noticeImage       = null;
    
    private View               loadingView       = null;
    private CameraController cameraController;
    private SenseCameraPreview cameraPreview = null;
    /**
     * Set by LivenessListener when the SDK has initialized; cleared on SDK error, end of detection
     * and pause. onPreviewFrame drops frames while it is false.
     */
    protected boolean ready = false;
    
    /**
     * Static so the listener classes can report without a reference to the caller; read by
     * onCreate, the lifecycle methods and both listeners to deliver a result.
     */
    static CTIDCallback callback = null;

    /**
     * SDK 检测回调：处理初始化完成、状态更新、检测异常与检测结束。
     */
    private OnLivenessListener livenessListener = new LivenessListener(this);

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ctid_activity_liveness_silent);
        
        boolean authed = false;

        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        //判断权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // authed ends true only if the loop gets through every permission; the first denied
            // one breaks out with false. Below Android M the runtime check does not apply and
            // permissions count as granted.
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    authed = false;
                    break;
                }
                authed = true;
            }
        } else {
            authed = true;
        }
        
        // On denial the caller gets CTID_PERMISSION_DENIED and no views, camera or SDK files are
        // set up.
        if(!authed){
        	MyLog.error("未赋予权限");
        	CTIDResult result = new CTIDResult();
			result.setCode(CTIDCode.CTID_PERMISSION_DENIED);
			result.setMsg("未赋予权限");
			callback.onResult(result);
        	finish();
        	return;
        }
        
        findViewById(R.id.linkface_txt_back).setOnClickListener(
                new CancelClickListener(SilentLivenessActivity.this));

        // 继续开始检测
        noticeText = findViewById(R.id.linkface_txt_note);
        noticeText.setText(R.string.ctid_common_tracking_missed);
        loadingView = findViewById(R.id.pb_loading);

        noticeImage = findViewById(R.id.img_notice);
        noticeText.setText(R.string.ctid_common_tracking_missed);
        noticeImage.setImageResource(R.drawable.ctid_common_ic_notice_silent);

        // 初始化照相机相关参数
        cameraPreview = findViewById(R.id.camera_preview);
        cameraPreview.setCameraListener(this);

        // 初始化相机控制器，可以设置相机摄像头，预览分辨率等参数。
        CameraBuilder builder = new CameraBuilder(this);
        // Front camera with a requested 640x480 preview; the size actually used is read back
        // through getPreviewSize when frames are passed on.
        cameraController = builder.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT).setPreviewSize(640, 480).build();

        File sdkDirFile = new File(sdkDir);
        if(!sdkDirFile.exists()){
        	sdkDirFile.mkdirs();
        }
        
        // The capture lives in the app's private files directory; any previous image is deleted so
        // only this run's capture ends up there.
        liveImagePath = getFilesDir().getPath() + "/silent_liveness/silent_liveness_image.jpg";
        //删除以前的图片，减少空间占用
        File liveImage = new File(liveImagePath);
        if(liveImage.exists()){
        	liveImage.delete();
        }
        
        // 拷贝数据
        FileUtil.copyAssetsToFile(this, "SenseID_Liveness_Silent.lic", sdkDir +"SenseID_Liveness_Silent.lic");
        // Both files must be at these paths before onPostCreate passes them to
        // SilentLivenessApi.init.
        FileUtil.copyAssetsToFile(this, "SenseID_Silent_Liveness.model", sdkDir +"SenseID_Silent_Liveness.model");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启动相机
        try {
            // The camera starts on each resume and is stopped and released in onPause; any
            // exception here reports CTID_CLIENT_ERROR and closes the screen.
            cameraPreview.start(cameraController);
            cameraController.setPreviewCallback(this);
        } catch (Exception e) {
            MyLog.error("CAMERA_ERROR");
            CTIDResult result = new CTIDResult();
            result.setCode(CTIDCode.CTID_CLIENT_ERROR);
            result.setMsg("CAMERA_ERROR");
            callback.onResult(result);
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing ready and cancelling the SDK before the camera stops means onPreviewFrame
        // ignores any late frame.
        ready = false;
        SilentLivenessApi.cancel(); // 停止检测
        loadingView.setVisibility(View.GONE); // 隐藏显示框
        cameraPreview.stop(); // 停止相机
        cameraPreview.release(); // 关闭相机
        // isFinishing separates an interruption from a close this screen began itself: paths that
        // already called finish have reported, so only an interruption such as switching apps or
        // screen off reports cancel here.
        if (!this.isFinishing()) {
            // 检测被打断（切换应用或熄屏），回调取消结果
            CTIDResult result = new CTIDResult();
            result.setCode(CTIDCode.CTID_CANCELED);
            result.setMsg("取消");
            callback.onResult(result);
            finish(); // 结束当前 activity
        }
    }

    @Override
    public final void onCameraError() { // 相机错误
        MyLog.error("CAMERA_ERROR");
        CTIDResult result = new CTIDResult();
		result.setCode(CTIDCode.CTID_CLIENT_ERROR);
		result.setMsg("CAMERA_ERROR");
		callback.onResult(result);
        // The error is reported even if the screen is already finishing; finish itself is only
        // requested once.
        if (!this.isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the license and model copied there are in place when the SDK
        // initializes; readiness is signalled through LivenessListener.onInitialized, and the
        // distance rates bound the accepted face size.
        super.onPostCreate(savedInstanceState);
        // 初始化 SDK
        SilentLivenessApi.init(this, sdkDir+"SenseID_Liveness_Silent.lic", sdkDir+"SenseID_Silent_Liveness.model", livenessListener);

        // 控制人脸距离阈值(0,1)
        SilentLivenessApi.setFaceDistanceRate(0.4f, 0.8f);

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are ignored until the SDK reports initialization and again after detection ends
        // or the screen pauses.
        if (!ready) {
            return;
        }
        // 添加 SDK 所需要的参数
        int width = cameraPreview.getWidth();
        int height = cameraPreview.getHeight();
        ViewParent parent = cameraPreview.getParent();
        // The parent's size is used when there is a parent, so the region follows the container
        // rather than the preview view.
        if (parent != null) {
            View parentView = (View) parent;

            width = parentView.getWidth();
            height = parentView.getHeight();
        }

        // Centered box with a one-sixth margin on each side; e.g. a 720x1080 parent gives (120,
        // 180, 600, 900). Integer division runs before multiplying, so the right and bottom edges
        // are multiples of the sixth.
        Rect rect = new Rect(width / 6, height / 6, width / 6 * 5, height / 6 * 5);
        // Converted from view to camera coordinates because the SDK receives the raw NV21 preview
        // frame, not the displayed view.
        rect = cameraPreview.convertViewRectToCameraRect(rect);
        int sensorOrientation = cameraController.getSensorOrientation();
        SilentLivenessApi.inputData(data, PixelFormat.NV21, sensorOrientation, rect, true,
                cameraController.getPreviewSize());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 实现点击实体退出键（返回键）的逻辑
        // The hardware back key is consumed and does nothing, so leaving goes through the
        // on-screen cancel control; other keys return false without default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    public static void start(Context context, CTIDCallback callback) {
		Intent intent = new Intent();
		intent.setClass(context, SilentLivenessActivity.class);
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// the screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Because the field is static, each call replaces the callback of any earlier call.
		SilentLivenessActivity.callback = callback;
	}
}
