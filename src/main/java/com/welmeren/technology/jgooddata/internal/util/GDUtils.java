/*
 * Static helpers that parse a timestamp string, test for null or blank text, and take the last
 * segment of a slash-separated path.
 */
package com.welmeren.technology.jgooddata.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GDUtils {
	
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance. Input must be
	 * year-month-day, then a space, then 24-hour time with seconds.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss"));
	
	public static Date parseDateString(String date) throws ParseException {
		
		return dateFormat.get().parse(date);
	}
	
	public static boolean isNullOrEmpty(String value) {
		
		return value == null || value.trim().isEmpty();
	}
	
	public static String extractIdFromPath(String resourcePath) {
		
		int index = resourcePath.lastIndexOf('/');
		// The check is index > 0, so a slash at position 0 is skipped. For example, "/abc" gives
		// "", "a/b" gives "b", and text with no slash gives "". A null argument throws
		// NullPointerException.
		if (index > 0) {
			return resourcePath.substring(index + 1);
		}
		return "";
	}
}
