/*
 * Starts the widget's update service on every update, whatever the widget ids. Also hands out the
 * running player service, asking for it to start when none runs.
 */
package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.streaming.MediaPlayerService;

public class MoroWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		context.startService(new Intent(context, MoroWidgetUpdateService.class));
	}

	/**
	 * The running player. When none runs, asks the system to start it and returns null: the
	 * caller asks again on its next use.
	 */
	public static MediaPlayerService getMediaStreamer(Context context){
		MediaPlayerService player = MediaPlayerService.getInstance();
		// startService returns before the service is created, so this call still returns null.
		// getInstance yields the service only after its onCreate has run.
		if(player == null)
			context.startService(new Intent(context, MediaPlayerService.class));
		return player;
	}
}
