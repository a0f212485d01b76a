/*
 * Treats both null and a zero-length string as empty; a single space is not empty.
 */
package com.zalralor.helpers;

public class Utils {
	public static boolean isEmpty(String text){
		return text == null || text.length() == 0;
	}
}
