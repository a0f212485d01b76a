/*
 * Turns the feed into plain Java collections. Each top-level key becomes a list of maps, with
 * nested objects, arrays and JSON nulls converted all the way down. Callers then read a list by
 * its name, such as official or users, without touching org.json. Because every container becomes
 * a HashMap or an ArrayList, the model can be written with Java serialization.
 */
package com.zalralor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** The recent activity feed: {"official": [item...], "users": [item...]}, items as HashMaps. */
public class RecentActivityModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, ArrayList<HashMap<String, Object>>> lists = new HashMap<String, ArrayList<HashMap<String, Object>>>();

	@SuppressWarnings("unchecked")
	public RecentActivityModel(JSONObject feed) throws JSONException {
		for(Iterator<String> names = feed.keys(); names.hasNext();){
			String name = names.next();
			// A top-level value that isn't an array makes getJSONArray throw, and then the whole
			// feed fails to load.
			lists.put(name, (ArrayList<HashMap<String, Object>>) toJava(feed.getJSONArray(name)));
		}
	}

	/** The named list; empty when the feed has none. */
	public ArrayList<HashMap<String, Object>> getRecentActivity(String name){
		ArrayList<HashMap<String, Object>> list = lists.get(name);
		// A missing name gets a new empty list each time, so anything added to that list is not
		// kept.
		return list != null ? list : new ArrayList<HashMap<String, Object>>();
	}

	private static Object toJava(Object value) throws JSONException {
		if(value instanceof JSONObject){
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for(Iterator<String> names = object.keys(); names.hasNext();){
				String name = names.next();
				map.put(name, toJava(object.get(name)));
			}
			return map;
		}
		if(value instanceof JSONArray){
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for(int i = 0; i < array.length(); i++)
				list.add(toJava(array.get(i)));
			return list;
		}
		// Example: {"summary":"o1","x":null} becomes a map with summary o1 and x set to null.
		// Strings, numbers and booleans pass through unchanged.
		return value == JSONObject.NULL ? null : value;
	}
}
