/*
 * Small string helpers that split on a regex, strip whitespace and join parts.
 */
package com.zalralor.helpers;

public class StringHelper {
	/** The parts of text between matches of regex. */
	public static String[] explode(String text, String regex){
		// split drops trailing empty parts: explode("a,b,,", ",") gives a and b.
		return text.split(regex);
	}

	public static String removeSpaces(String text){
		return text.replaceAll("\\s", "");
	}

	/**
	 * A null part is appended as the text "null".
	 */
	public static String build(String... parts){
		StringBuilder builder = new StringBuilder();
		for(String part : parts)
			builder.append(part);
		return builder.toString();
	}
}
