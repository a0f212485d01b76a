/*
 * Builds an intent extra key by putting the app's extra prefix before a name: get("guid") ends in
 * ".extra.guid".
 */
package com.zalralor.constants;

public class IntentExtras {
	/** The intent extra key for name. */
	public static String get(String name){
		return "com.zalralor.app_634.extra." + name;
	}
}
