/*
 * Entry point that prepares logging with the caller's context and opens the silent-liveness
 * capture screen, which later reports to the callback.
 */
package com.valmeza.ctid;

import android.content.Context;

import com.valmeza.core.utils.MyLog;

/**
 * CTID_SDK管理类
 */
public class CTIDManager {

	public void getFaceData(Context context,CTIDCallback callback) {
		
		MyLog.init(context);
		SilentLivenessActivity.start(context, callback);
	}

}
