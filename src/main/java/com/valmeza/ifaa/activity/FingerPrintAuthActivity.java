/*
 * Shows the fingerprint prompt and drives it from status broadcasts sent through its static start
 * method. start opens the activity only for the waiting-for-input status and broadcasts every
 * status as an AuthStatusCode ordinal on an action of its own. FingerPrintStatusReceiver changes
 * the image and title on a mismatch or success and finishes on completion. The cancel and fallback
 * buttons, and any pause, close the dialog, while the static fallbackSelected flag records a
 * fallback tap for later reading through its accessors.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.R;
import com.zenletra.sdk.d.TextUtil;

import java.lang.ref.WeakReference;

/**
 *指纹提示框
 */
public class FingerPrintAuthActivity extends Activity implements View.OnClickListener{
	private LinearLayout fallbackLayout;
	private ImageView titleImage;
	private TextView titleText;
	private TextView cancelButton = null;
	private TextView fallbackButton = null;
	private View dialogView;
	private boolean registering = false;//是否正在注册
	private boolean finished = false;
	/**
	 * Static, so it outlives the activity. Here only onClick writes it, and only ever to true;
	 * setFallbackSelected is the way to change it back.
	 */
	private static boolean fallbackSelected;
	private String reasonTitle;
	private BroadcastReceiver statusReceiver;
	private TextView poweredByText;
	
	/**
	 * 启动指纹认证页面
	 */
	public static void start(IFAABaseInfo baseInfo, AuthStatusCode eventCode, Boolean registering) {
		// Uses the application context, with FLAG_ACTIVITY_NEW_TASK below, so the launch works
		// whatever kind of Context baseInfo holds.
		Context applicationContext = baseInfo.getContext().getApplicationContext();
    if (eventCode == AuthStatusCode.STATUS_WAITING_FOR_INPUT) {
      Intent intent = new Intent();
      intent.setClass(applicationContext, FingerPrintAuthActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("reasonTitle", baseInfo.getReasionTitle());
      intent.putExtra("fallbackTitle", baseInfo.getFallbackTitle());
      intent.putExtra("registerStatus", registering);
      applicationContext.startActivity(intent);
    } else if (eventCode == AuthStatusCode.RESULT_SYSTEMBLOCK) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
              MyLog.error("FingerPrintAuthActivity onStatus error:" + e.getMessage());
      }
    }
    sendStatusBroadcast(applicationContext, eventCode.ordinal());
	}
	
	/**
	 * 接收指纹认证页面广播
	 *
	 */
	  public static class FingerPrintStatusReceiver extends BroadcastReceiver{
		  WeakReference<FingerPrintAuthActivity> activityRef=null;
		  public FingerPrintStatusReceiver(FingerPrintAuthActivity activity){
			  activityRef =new WeakReference<FingerPrintAuthActivity>(activity);
		  }
		  @Override
		    public void onReceive(Context context, Intent intent) {
		      FingerPrintAuthActivity activity=activityRef.get();
		      if (activity == null) {
		          MyLog.error("fingerPrintAuthActivity reference object has been cleared");
		        return;
		      }
		      // An intent without the extra counts as RESULT_COMPLETED and therefore finishes the
		      // dialog.
		      int status = intent.getIntExtra("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE", AuthStatusCode.RESULT_COMPLETED.ordinal());
		      if (status ==AuthStatusCode.STATUS_INPUTTING.ordinal()) {
		        
		        } else if (status == AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
		          
		        } else if (status ==AuthStatusCode.STATUS_NO_MATCH.ordinal()) {
		          activity.titleImage.setBackgroundResource(R.mipmap.etas_fingerprint);
		          
		          // initViews enables fallbackButton only when a fallback title was given. A
		          // mismatch reveals the fallback area only then, and never during registration.
		          if ((!activity.registering) && (activity.fallbackButton.isEnabled())){
		        	  activity.fallbackButton.setVisibility(View.VISIBLE);
		        	  activity.fallbackLayout.setVisibility(View.VISIBLE);
		        	  activity.dialogView.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
		          }
		          // Every mismatch resets the title to "again" and shakes it, whether or not the
		          // fallback is shown.
		          activity.titleText.setText(R.string.ifaa_again);
		          Animation animation=AnimationUtils.loadAnimation(activity, R.anim.shake);
		          activity.titleText.startAnimation(animation);
		        } else if (status == AuthStatusCode.RESULT_SUCCESS.ordinal()) {
		          // On success cancel is disabled and the title goes back to reasonTitle; the
		          // dialog stays open until RESULT_COMPLETED arrives.
		          activity.cancelButton.setEnabled(false);
		          activity.titleImage.setBackgroundResource(R.mipmap.etas_fingerprint3);
		          activity.titleText.setText(activity.reasonTitle);
		        } else if (status == AuthStatusCode.RESULT_CANCELED.ordinal()) {
		        } else if (status ==AuthStatusCode. RESULT_FAIL.ordinal()) {
		          
		        } else if (status == AuthStatusCode.RESULT_TIMEOUT.ordinal()) {
		          
		        } else if (status == AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal()) {
		          
		        } else if (status == AuthStatusCode.RESULT_COMPLETED.ordinal()) {
		         activity.finish();
		        }
		    }
	  }
	 /**
	  * Reads the static choice made by a fallback tap in onClick.
	  */
	 public static boolean getFallbackSelected(){
		    return fallbackSelected;
	}
	public static void setFallbackSelected(boolean selected){
		    fallbackSelected = selected;
	}
		  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.stopMethodTracing();
		IntentFilter filter = new IntentFilter();
	    filter.addAction("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION");
	    statusReceiver = new FingerPrintStatusReceiver(this);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	      registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	      registerReceiver(statusReceiver, filter);
	    }
	    finished = false;
		initViews();
	}
	private void initViews( ){                                
		Intent intent=getIntent();
		reasonTitle=intent.getStringExtra("reasonTitle");
		String fallbackTitle=intent.getStringExtra("fallbackTitle");
		 registering=intent.getBooleanExtra("registerStatus", false);
		setContentView(R.layout.fingerprintauth);
		titleText=findViewById(R.id.textDialog_title);
		cancelButton=findViewById(R.id.tv_fpCancel);
	    cancelButton.setOnClickListener(this);
		fallbackButton=findViewById(R.id.tv_fallback);
		fallbackLayout=findViewById(R.id.lo_fallback);
	    this.titleImage = findViewById(R.id.dialog_title_image);
	    // With no fallback title, the button is disabled and gets no click listener, so onClick
	    // can then come only from cancel.
	    if (TextUtil.isEmpty(fallbackTitle)){
		      fallbackButton.setEnabled(false);
		    }
		    else{
		      fallbackButton.setEnabled(true);
		      fallbackButton.setOnClickListener(this);
		      fallbackButton.setText(fallbackTitle);
		    }
	    this.dialogView = findViewById(R.id.fpdialog);
	    titleText.setText(reasonTitle);
	    poweredByText=findViewById(R.id.tvPoweredByIfaa);
	    if(IFAABaseInfo.showPowerByIfaaTv==true){
	    	poweredByText.setVisibility(View.VISIBLE);
	    }else{
	    	poweredByText.setVisibility(View.GONE);
	    }
	}
	 
	@Override
	protected void onResume() {
		 super.onResume();
	}
	
	/**
	 * 销毁注册器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IFAAManager.ifaaCancel(this,IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
		// Pairs with the registration in onCreate; ifaaCancel runs first, so the fingerprint
		// session ends on every destroy.
		unregisterReceiver(statusReceiver);
		
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}
	@Override
	public void finish() {
		 if (!finished){
		      finished = true;
		 }
	    super.finish();
	}
	/**
	 * Leaving the foreground stops the title animation and closes the dialog, which in turn
	 * cancels the session in onDestroy.
	 */
	protected void onPause() {
	    super.onPause();
	    titleText.clearAnimation();
	   finish();
	}
	/**
	 * The action and extra key must match the filter in onCreate and the key read in onReceive.
	 * They differ from those used by the face dialog.
	 */
	public static void sendStatusBroadcast(Context context,int eventCode)
	{
	    Intent intent = new Intent("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION");
	    intent.putExtra("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE", eventCode);
	    intent.setPackage(context.getPackageName());
	    context.sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		// Both buttons cancel the session and finish. A fallback tap first records the choice in
		// the static flag, which outlives this activity.
		if (v.getId() == this.fallbackButton.getId()){
			fallbackSelected = true;
	    }
		IFAAManager.ifaaCancel(this,IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
	    finish();
	}
	
	/**
	 * Consumes every touch that no view handles and never calls super, so Activity's default touch
	 * handling, which can close a dialog-style window on an outside tap, does not run.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
