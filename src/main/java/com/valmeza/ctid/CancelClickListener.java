/*
 * Handles the on-screen back control of the liveness screen by sending a canceled result to the
 * static callback held by SilentLivenessActivity, then closing that activity.
 */
package com.valmeza.ctid;

import android.view.View;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ctid.bean.CTIDResult;
import com.valmeza.ctid.constants.CTIDCode;

/**
 * 点击取消监听器
 */
final class CancelClickListener implements View.OnClickListener {
	private SilentLivenessActivity activity = null; // 进行静默活体检测Activity

	/**
	 * Called with {@code SilentLivenessActivity}.
	 * 
	 * @param activity
	 *            参数
	 */
	CancelClickListener(final SilentLivenessActivity activity) {
		this.activity = activity;
	}

	/**
	 * 点击返回按钮，回调取消结果并关闭静默活体检测Activity
	 * 
	 * @param v
	 *            被点击的View
	 */
	@Override
	public final void onClick(final View v) {
		MyLog.error("取消");
		CTIDResult result = new CTIDResult();
		result.setCode(CTIDCode.CTID_CANCELED);
		result.setMsg("取消");
		// Reporting happens before finish; once finish has run, onPause sees isFinishing true and
		// does not send a second cancel result.
		SilentLivenessActivity.callback.onResult(result);
		activity.finish();
	}
}
