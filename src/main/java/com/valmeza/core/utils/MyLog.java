/*
 * Writes error-level messages to the Android log under the fixed tag FaceSdk, each prefixed with
 * the current time in brackets and an arrow.
 */
package com.valmeza.core.utils;

import android.content.Context;
import android.util.Log;

import com.valmeza.core.time.TimeUtil;

public class MyLog {
	private static String tag;

	public static void init(final Context context) {
	}

	public static void debug(String msg) {
	}

	public static void info(String msg) {
	}

	public static void warn(String msg) {
	}

	public static void error(String msg) {
		Log.e("FaceSdk", "[" + TimeUtil.getCurrentTime() + "]---> " + msg);
	}

}
