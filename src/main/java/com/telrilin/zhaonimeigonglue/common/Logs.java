/*
 * Writes an error-level log entry only in debug builds; release builds drop the call.
 */
package com.telrilin.zhaonimeigonglue.common;

import android.util.Log;

import com.telrilin.zhaonimeigonglue.BuildConfig;

public class Logs {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
