/*
 * Holds one context in a static field, set by set and replaced by each later call.
 */
package com.zalralor.helpers;

import android.content.Context;

/** Keeps the application context. */
public class AppContext {
	private static Context context;

	public static void set(Context applicationContext){
		context = applicationContext;
	}
}
