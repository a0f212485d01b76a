/*
 * Reads the settings JSON from the raw resource on the first getConfig call and keeps that one
 * parsed copy for every later call. The "sections" object is required. "controllers" and
 * "detailControllers" may be left out, and each then gives an empty table. The URL getters read
 * from the sections object, and the two tables map names to names.
 */
package com.zalralor.helpers;

import android.content.Context;

import com.zalralor.app_634.R;
import com.zalralor.constants.AppSections;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The app's settings from res/raw/config.json: "sections" (name to URL), "controllers" (link
 * controller to section) and "detailControllers" (link controller to screen).
 */
public class ConfigurationManager {
	public static Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();
	private static ConfigurationManager config;
	private final JSONObject sections;
	private final Hashtable<String, String> controllersToSections;

	private ConfigurationManager(JSONObject settings) throws JSONException {
		sections = settings.getJSONObject("sections");
		controllersToSections = toTable(settings.optJSONObject("controllers"));
		// Each construction replaces the shared static table rather than merging into it.
		detailControllersToActivities = toTable(settings.optJSONObject("detailControllers"));
	}

	/** Loads the settings on the first call; later calls get the same ones. */
	public static synchronized ConfigurationManager getConfig(Context context){
		if(config == null){
			// A failed read or parse is rethrown as IllegalStateException and nothing is kept, so
			// the next call reads the resource again.
			try(InputStream in = context.getResources().openRawResource(R.raw.config)){
				config = new ConfigurationManager(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
			} catch(Exception e){
				throw new IllegalStateException("Unreadable settings: " + e, e);
			}
		}
		return config;
	}

	/**
	 * A null object gives an empty table. Otherwise each key maps to its value as read by
	 * getString.
	 */
	private static Hashtable<String, String> toTable(JSONObject names) throws JSONException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if(names != null)
			for(Iterator<String> keys = names.keys(); keys.hasNext();){
				String key = keys.next();
				table.put(key, names.getString(key));
			}
		return table;
	}

	public boolean hasSection(String name){
		return sections.has(name);
	}

	public String getRecentActivityUrl(){
		// Returns null when the section is absent. For example, with sections holding only
		// RecentActivity, getMusicUrl returns null and hasSection("Music") returns false.
		return sections.optString(AppSections.RECENT_ACTIVITY, null);
	}

	public String getMusicUrl(){
		return sections.optString(AppSections.MUSIC, null);
	}

	public Hashtable<String, String> getControllerToSectionMap(){
		// Returns the table itself, not a copy, so any change to it is seen by every caller.
		return controllersToSections;
	}
}
