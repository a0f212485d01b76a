/*
 * Copies every name of one JSON item, with its value read by getString, into a map and answers
 * lookups by name. A name the item lacked gives null.
 */
package com.zalralor.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** One playlist item's named text values. */
public class DataRow {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public DataRow(JSONObject item) throws JSONException {
		for(Iterator<String> names = item.keys(); names.hasNext();){
			String name = names.next();
			values.put(name, item.getString(name));
		}
	}

	public String getValue(String name){
		return values.get(name);
	}
}
