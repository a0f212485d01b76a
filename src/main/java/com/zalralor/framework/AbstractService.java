/*
 * Gives each service, once created, itself as context and a Handler on the main looper. confMan
 * stays null until a subclass loads it.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.helpers.ConfigurationManager;

/** Base of the app's services: the fields they share, set on create. */
public abstract class AbstractService extends Service {
	protected Context context;
	protected Handler handler;
	protected ConfigurationManager confMan;	//left null: each service loads it when it needs it

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// Bound to the main looper, so posted work runs on the main thread whichever thread posts
		// it.
		handler = new Handler(Looper.getMainLooper());
	}
}
