/*
 * Names the sections, which are used as settings keys and by DataAccess to choose how a body is
 * parsed.
 */
package com.zalralor.constants;

/** Section names of the settings. They double as screen class names under the app package. */
public class AppSections {
	public static final String
		MUSIC = "Music",
		RECENT_ACTIVITY = "RecentActivity",
		CATEGORIES = "Categories";
}
