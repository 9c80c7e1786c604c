/*
 * Shows the face-authentication dialog and turns status broadcasts into screen changes and results
 * for the caller. start stores the flow objects and callback in static fields, opens the activity
 * only for the waiting-for-input status, and then broadcasts each status as an AuthStatusCode
 * ordinal. onCreate registers FaceStatusReceiver, which updates the title, animations and fallback
 * button, counts timeouts and failures in failCount, and ends the dialog on lock, exhausted
 * retries or success. Cancel, fallback, lock and failure each report an IFAAResult and a status to
 * the static callback before finish, and onDestroy cancels the face session and unregisters the
 * receiver.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.auth.AuthProcessor;
import com.valmeza.ifaa.auth.IfaaAuthFlow;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.views.FaceAuthSuccessView;

import java.lang.ref.WeakReference;

/**
 * Face authentication dialog. It is opened by start and then driven only by status broadcasts.
 * The flow objects and the callback are static, so they are shared with whichever instance is
 * showing.
 */
public class FaceAuthActivity extends Activity implements View.OnClickListener{
	/**
	 * 进入人脸认证页面的接口
	 * @param registering  是否为注册
	 * @param registration   注册任务
	 * @param authentication	       校验任务
	 * @param baseInfo     传入activity的相关数据
	 * @param authStatus       认证状态
	 * @param ifaaCallback     认证结果回调
	 */
	public static void start(boolean registering, IfaaAuthFlow registration, AuthProcessor authentication, IFAABaseInfo baseInfo, AuthStatusCode authStatus, IFAACallback ifaaCallback) {
		// The launch and the broadcast both go through the application context, so they work
		// whatever kind of Context baseInfo holds.
		Context applicationContext = baseInfo.getContext().getApplicationContext();
		// These statics are overwritten on every start call. An open dialog always acts on the
		// flow and callback from the latest call.
		verifyTask = authentication;
	    registerTask = registration;
	    callback = ifaaCallback;
	    // Only the waiting-for-input status opens a dialog; any other status reaches an already
	    // open dialog only through the broadcast below.
	    if (authStatus == AuthStatusCode.STATUS_WAITING_FOR_INPUT) {
	      Intent intent = new Intent();
	      intent.setClass(applicationContext, FaceAuthActivity.class);
	      // Android requires FLAG_ACTIVITY_NEW_TASK when starting
	      // an activity from a non-activity context.
	      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      // These three keys must match the ones initViews reads back from the launch intent.
	      intent.putExtra("reasonTitle", baseInfo.getReasionTitle());
	      intent.putExtra("fallbackTitle", baseInfo.getFallbackTitle());
	      intent.putExtra("registerStatus", registering);
	      applicationContext.startActivity(intent);
	    }
	    // Every status is broadcast, including the waiting one that just opened the dialog; the
	    // receiver matches it by comparing ordinals.
	    sendStatusBroadcast(applicationContext, authStatus.ordinal());
	}
	
	/**
	 * setPackage limits delivery to this app's own receivers. The action must equal the one in
	 * onCreate's filter, and the extra key the one onReceive reads.
	 */
	public static void sendStatusBroadcast(Context context, int eventCode) {
	    Intent intent = new Intent("com.valmeza.etas.activity.FaceAuthActivity_status_action");
	    intent.putExtra("com.valmeza.etas.activity.FaceAuthActivity_status_value", eventCode);
	    intent.setPackage(context.getPackageName());
	    context.sendBroadcast(intent);
	  }
	  
	private BroadcastReceiver statusReceiver=null;
	/**
	 * Counts timeout and failure broadcasts for this dialog; it starts at 0, and onClick and the
	 * receiver both branch on it to choose between retrying and falling back.
	 */
	private int failCount ;
	private String fallbackTitle;
	private static IfaaAuthFlow registerTask;
	private static AuthProcessor verifyTask;
	/**
	 * Smaller side of successView in pixels, measured when the window gains focus; the success
	 * branch passes half of it to the animation.
	 */
	private static int faceViewSize;
	private  String reasonTitle;
	private   TextView titleText;
	private TextView cancelButton;

	private TextView fallbackButton;
	 private static IFAACallback callback;
	private   LinearLayout fallbackLayout;
	private FaceAuthSuccessView successView;
	private ImageView faceImage;
	private LinearLayout faceAuthLayout;
	/**
	 * Picks resumeAuth or resendServerMessage on retry; on timeout it also decides whether a
	 * fallback can be offered.
	 */
	private boolean registering;
	/**
	 * Set when RESULT_SUCCESS arrives, after which the back key no longer cancels.
	 */
	private  boolean succeeded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.stopMethodTracing();
		IntentFilter filter = new IntentFilter();
	    filter.addAction("com.valmeza.etas.activity.FaceAuthActivity_status_action");
	    statusReceiver = new FaceStatusReceiver(this);
	    // Registered here and unregistered in onDestroy. Both calls must stay paired, or
	    // unregisterReceiver throws IllegalArgumentException. Not exported: only this app's own
	    // status broadcasts (sent with setPackage) reach it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	      registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	      registerReceiver(statusReceiver, filter);
	    }
		initViews();
	}

	/**
	 * Reads the launch extras before inflating the layout and finding the views.
	 * startFaceAnimation needs faceImage, so it runs last.
	 */
	private void initViews(){
		Intent intent=getIntent();
		reasonTitle=intent.getStringExtra("reasonTitle");
		fallbackTitle=intent.getStringExtra("fallbackTitle");
		registering=intent.getBooleanExtra("registerStatus", false);
		setContentView(R.layout.activity_face_auth);
	    this.titleText = findViewById(R.id.tv_reasion_title);
	    titleText.setText(reasonTitle);
	    this.successView = findViewById(R.id.success_view);
	    this.faceImage = findViewById(R.id.face_image);
	    faceAuthLayout= findViewById(R.id.ll_face_auth);
	    this.fallbackLayout = findViewById(R.id.ll_fallback);
	    this.cancelButton = findViewById(R.id.tv_cancle);
	    this.cancelButton.setOnClickListener(this);
	    this.fallbackButton = findViewById(R.id.tv_fallback);
	    this.fallbackButton.setOnClickListener(this);
	    TextView poweredByText=findViewById(R.id.tvPoweredByIfaa);
	    // A static switch read each time a dialog is built, so changing it affects only dialogs
	    // opened afterwards.
	    if(IFAABaseInfo.showPowerByIfaaTv==true){
	    	poweredByText.setVisibility(View.VISIBLE);
	    }else{
	    	poweredByText.setVisibility(View.GONE);
	    }
	    startFaceAnimation();
	  }

	@Override
	public void onClick(View v) {
		if (v.getId() == this.cancelButton.getId()){
			onCancel();
		} else {
		    // The fallback button also serves as the retry button. Which action it takes depends
		    // on how many timeouts or failures have been counted.
		    if (v.getId() == this.fallbackButton.getId())
		    {
				 // Trace: the first timeout leaves failCount at 1, so a tap retries. The second
				 // timeout raises it to 2, so the next tap falls back. On retry the scan animation
				 // restarts and the stored flow resumes.
				 if (this.failCount <= 1)
				    {
					startFaceAnimation();
				      if(registering){
				    	  registerTask.resumeAuth();
				      }else {
				    	  verifyTask.resendServerMessage();
				      }
				    }
				 else
					if (this.failCount >= 2)
					{
				      onFallback();
					}
		    }
		}
	}
	
	/**
	 * 认证成功后finish页面
	 */
	private void finishDelayed(){
	    // Finishes from a background thread after sleeping 1000 ms, so the dialog and its green
	    // success mark stay on screen for about a second. If the sleep is interrupted, the stack
	    // trace is printed and finish is called at once.
	    new Thread()
	    {
	      public void run()
	      {
	        try
	        {
	          Thread.sleep(1000L);
	        }
	        catch (InterruptedException e)
	        {
	          e.printStackTrace();
	        }
	        FaceAuthActivity.this.finish();
	      }
	    }
	    .start();
	}
	/**
	 * 销毁注册器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ifaaCancel runs on every destroy, including after onCancel and onFallback have already
		// called it, so the face session is cancelled whichever path closed the dialog.
		IFAAManager.ifaaCancel(this,IFAAAuthTypeEnum.AUTHTYPE_FACE);
		unregisterReceiver(this.statusReceiver);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	  {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	      // Example: if successView measures 300 by 240 pixels, faceViewSize becomes 240 and the
	      // success animation later receives 120.
	      faceViewSize = Math.min(this.successView.getWidth(), this.successView.getHeight());
	    }
	  }
	/**
	 *  点击取消
	 */
	private void onCancel(){
		// Reached from the cancel button and from the back key before success. The result is
		// delivered before the status, then the dialog closes.
		IFAAManager.ifaaCancel(this,IFAAAuthTypeEnum.AUTHTYPE_FACE);
		MyLog.debug("认证操作已被取消");
		// Result codes passed to the callback: "12" cancel, "16" fallback, "15" locked, "14"
		// failed. The callback is the static one stored by start.
		IFAAResult result=new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_CANCELED,"认证操作已被取消");
		callback.onResult(result);
		callback.onStatus(AuthStatusCode.RESULT_CANCELED);
		this.finish();
	}
	/**
	 * 跳转至其他操作
	 */
	private void onFallback(){
		// Reached only from the fallback button once failCount is 2 or more.
		IFAAManager.ifaaCancel(this,IFAAAuthTypeEnum.AUTHTYPE_FACE);
		MyLog.debug("认证操作已被取消并跳转到其他操作");
		IFAAResult result=new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_FALLBACK,"认证操作已被取消并跳转到其他操作");
		callback.onResult(result);
		callback.onStatus(AuthStatusCode.RESULT_FALLBACK);
		this.finish();
	}
	/**
	 * 连续校验失败次数过多锁定
	 */
	private void onLocked(){
		// Unlike onCancel, this does not call ifaaCancel itself; that is left to onDestroy after
		// finish.
		MyLog.debug("连续多次校验失败，人脸校验被暂时锁定");
		IFAAResult result=new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_SYSTEM_BLOCK,"连续多次校验失败，人脸校验被暂时锁定");
		callback.onResult(result);
		callback.onStatus(AuthStatusCode.RESULT_SYSTEMBLOCK);
		this.finish();
	}
	/**
	 * 系统人脸模板匹配失败
	 */
	private void onFailed(){
		// Called from the timeout and failure branches when no fallback can be offered, which ends
		// the dialog with a failure result.
		MyLog.debug("验证失败，系统人脸不匹配");
		IFAAResult result=new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL,"验证失败，系统人脸不匹配");
		callback.onResult(result);
		callback.onStatus(AuthStatusCode.RESULT_FAIL);
		this.finish();
	}
	
	/**
	 * 开始扫描
	 */
	private void startFaceAnimation() {
		// Runs on creation and on every retry, so the scan animation restarts each time.
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.face_auth_anim);
		faceImage.startAnimation(animation);
	}
	
	  @Override
	  protected void onPause() {
	    super.onPause();
	  }
	  
	  /**
	   * A non-static inner class. activityRef yields the activity passed in onCreate, while bare
	   * names such as failCount, registering, fallbackTitle and onFailed resolve to the enclosing
	   * instance. Because onCreate passes this, both refer to the same object.
	   */
	  public class FaceStatusReceiver extends BroadcastReceiver {
		  WeakReference<FaceAuthActivity> activityRef;
		  public FaceStatusReceiver(FaceAuthActivity activity){
			  activityRef=new WeakReference<FaceAuthActivity>(activity);
		  }
		  @Override
		    public void onReceive(Context context, Intent intent) {
		      FaceAuthActivity activity=activityRef.get();
		      if (activity == null) {
		        return;
		      }
		      // An intent without the extra counts as RESULT_COMPLETED, whose branch is empty, so
		      // it changes nothing.
		      int status = intent.getIntExtra("com.valmeza.etas.activity.FaceAuthActivity_status_value", AuthStatusCode.RESULT_COMPLETED.ordinal());
		      if (status == AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
		        activity.titleText.setText(R.string.ifaa_face_dialog_title);
		      } else if (status == AuthStatusCode.STATUS_NO_MATCH.ordinal()){
		        activity.titleText.setText(R.string.ifaa_again);
		       } else if (status == AuthStatusCode.RESULT_TIMEOUT.ordinal()){
		    	   activity.titleText.setText(R.string.ifaa_face_authentication_timeout);
		    	    activity.faceImage.setVisibility(View.VISIBLE);
		    	    Animation shakeAnimation=AnimationUtils.loadAnimation(activity, R.anim.shake);
		    	    activity.faceImage.startAnimation(shakeAnimation);
		    	    activity.fallbackLayout.setVisibility(View.VISIBLE);
		    	    activity.faceAuthLayout.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
		    	    // Trace for timeouts. The first timeout sees failCount 0 and labels the button
		    	    // "again". Later timeouts show fallbackTitle on the normal background only
		    	    // when not registering and the title is not blank; otherwise onFailed closes
		    	    // the dialog.
		    	    if (FaceAuthActivity.this.failCount < 1){
		    	    	activity.fallbackButton.setText(R.string.ifaa_again);
		    	    }else {
		    	    	if (!FaceAuthActivity.this.registering){
		    	    	      if (StringUtil.isBlank(fallbackTitle))
		    	    	      {
		    	    	    	  onFailed();
		    	    	      }
		    	    	      else
		    	    	      {
		    	    	    	  activity.fallbackButton.setText(fallbackTitle);
		    	    	    	  activity.faceAuthLayout.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud);
		    	    	      }
		    	    	    }
		    	    	else{
		    	    		onFailed();
		    	    	}
		    	    }
		    	    // The count is raised after the checks, so the first timeout is judged with 0
		    	    // and the next tap in onClick sees 1.
		    	    failCount += 1;
		    	    return;
		       } else if (status == AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal()){
		        activity.titleText.setText(R.string.ifaa_face_verify_locked);
		        onLocked();
		        } else if (status == AuthStatusCode.RESULT_FAIL.ordinal()) {
		        // Failure shows the same shaking face and fallback area as a timeout, and repeats
		        // the first-try check on failCount.
		        activity.titleText.setText(R.string.ifaa_face_authentication_failed);
		        activity.faceImage.setVisibility(View.VISIBLE);
		        Animation shakeAnimation=AnimationUtils.loadAnimation(activity, R.anim.shake);
	    	    activity.faceImage.startAnimation(shakeAnimation);
		        activity.fallbackLayout.setVisibility(View.VISIBLE);
		        activity.faceAuthLayout.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
		        if (failCount < 1){
		          activity.fallbackButton.setText(R.string.ifaa_again);
		        }
		        else{
			          // After the first failure, a non-blank fallbackTitle is shown whether or not
			          // this is a registration. A blank title ends in onFailed.
			          if (!StringUtil.isBlank(fallbackTitle)){
			            activity.fallbackButton.setText(fallbackTitle);
			          }
			          else {
			            if ((!registering) && !StringUtil.isBlank(fallbackTitle))
			            {
			            	activity.fallbackButton.setText(fallbackTitle);
			            	activity.faceAuthLayout.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud);
			            }
			            else
			            {
			            	onFailed();
			            }
				       }
		        }
		        // Counted after the checks, like the timeout branch.
		        failCount += 1;
		       }else if (status == AuthStatusCode.RESULT_SUCCESS.ordinal()){
		    	   // On success the scan animation stops, the face image is hidden, succeeded is
		    	   // set, and cancel is disabled, so neither the button nor the back key can
		    	   // cancel any more.
		    	   activity.faceImage.clearAnimation();
		    	   activity.faceImage.setVisibility(View.GONE);
		    	    FaceAuthActivity.this.succeeded = true;
		    	    activity.cancelButton.setEnabled(false);
		    	    activity.titleText.setText(R.string.ifaa_face_authentication_succeeded);
		    	    // The argument is half the smaller side measured in onWindowFocusChanged. If
		    	    // focus has not yet been gained, faceViewSize is still whatever an earlier
		    	    // dialog left in the static.
		    	    activity.successView.startAnimation(faceViewSize / 2);
		    	    activity.successView.setOnFinishListener(new FaceAuthSuccessView.OnFinishListener(){
		    	       @Override
					public void onFinish(){
		    	          // Runs when the success drawing completes: the mark turns green, and
		    	          // finishDelayed closes the dialog about a second later.
		    	          activity.successView.setPaintColor(Color.GREEN);
		    	          FaceAuthActivity.this.finishDelayed();
		    	        }
		    	      });
		       }else if (status == AuthStatusCode.RESULT_COMPLETED.ordinal()){
		    	   
		       }
		    }
	  }
 @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // The back key is consumed on ACTION_DOWN in every case. Before success it cancels like the
       // cancel button; after success it does nothing, so the delayed finish is left to run.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (succeeded!= true) {
           	 onCancel();
            }
           return true;
         }
      }
      return super.onKeyDown(keyCode, event);
    }
}
