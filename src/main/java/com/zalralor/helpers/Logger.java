/*
 * Passes messages unchanged to android.util.Log at error or debug level.
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger {
	public static void loge(String tag, String message){
		Log.e(tag, message);
	}

	public static void logd(String tag, String message){
		Log.d(tag, message);
	}
}
