/*
 * Downloads and parses JSON for a section on one shared background thread, then delivers the
 * result or the failure to a listener on the main thread. getInstance returns the one shared
 * instance, and getData looks in that instance's cache before queuing any work. Each result is
 * kept by URL along with the time it arrived. ImageAccess queues its image downloads on the same
 * thread, so data and images are fetched strictly one after another, in the order they were asked
 * for.
 */
package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches and parses the app's data off the main thread, and keeps the results. */
public class DataAccess {
	/** The one thread that all downloads run on, in order. */
	public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
	private static DataAccess instance;
	/**
	 * Results and their times are written only inside runnables posted through this handler, so
	 * both maps change only on the main thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final HashMap<String, Object> results = new HashMap<String, Object>();
	/**
	 * Holds an elapsed-realtime stamp per URL. A failed load stores nothing, so the next call for
	 * that URL fetches again.
	 */
	private final HashMap<String, Long> loadedAt = new HashMap<String, Long>();

	public static synchronized DataAccess getInstance(){
		if(instance == null)
			instance = new DataAccess();
		return instance;
	}

	/**
	 * With useCache, a result for url younger than maxAgeMillis answers at once. Otherwise url is
	 * fetched and parsed by section, and the result or the failure goes to listener on the main thread.
	 */
	public void getData(final String url, boolean useCache, final String section, final OnDataReadyListener listener, long maxAgeMillis){
		// Example: a result stored at 100000 ms with maxAgeMillis 60000 is returned for a call at
		// 150000, since 50000 < 60000, but a call at 161000 fetches again. On a hit the listener
		// runs on the caller's thread before getData returns.
		Long time = loadedAt.get(url);
		if(useCache && time != null && SystemClock.elapsedRealtime() - time < maxAgeMillis){
			listener.onDataReady(results.get(url));
			return;
		}
		BACKGROUND.execute(new Runnable() {
			public void run(){
				try {
					final Object result = parse(section, new JSONObject(new String(download(url), "UTF-8")));
					main.post(new Runnable() {
						public void run(){
							results.put(url, result);
							loadedAt.put(url, SystemClock.elapsedRealtime());
							listener.onDataReady(result);
						}
					});
				} catch(final Exception e){
					// Failures in downloading, decoding or parsing all end here, and they reach
					// only the one-argument onDataError.
					main.post(new Runnable() {
						public void run(){
							listener.onDataError(e);
						}
					});
				}
			}
		});
	}

	static byte[] download(String url) throws Exception {
		// An HTTP error status makes openStream throw, and getData then reports it as a failure.
		try(InputStream in = new URL(url).openStream()){
			return in.readAllBytes();
		}
	}

	private static Object parse(String section, JSONObject json) throws Exception {
		if(AppSections.RECENT_ACTIVITY.equals(section))
			return new RecentActivityModel(json);
		if(AppSections.MUSIC.equals(section)){
			// A body without an "items" array throws JSONException, which is reported like any
			// other failure.
			JSONArray items = json.getJSONArray("items");
			ArrayList<DataRow> playlist = new ArrayList<DataRow>();
			for(int i = 0; i < items.length(); i++)
				playlist.add(new DataRow(items.getJSONObject(i)));
			return playlist;
		}
		// Reaches the listener through onDataError, the same way a failed download does.
		throw new IllegalArgumentException("Unknown section " + section);
	}
}
