/*
 * Converts between epoch milliseconds and formatted text with SimpleDateFormat in the device's
 * default locale and time zone. Each call builds its own format object, so no instance is shared
 * between calls or threads.
 */
package com.valrelia.client.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KKTimeUtil {

	/**
	 * Formats the time in milliseconds with the pattern, e.g. "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getTime(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(new Date(millis));
	}

	/**
	 * The time in milliseconds that the text gives in the pattern; 0 when the text does not fit.
	 */
	public static long parseTime(String pattern, String text) {
		if (text == null) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		try {
			// parse reads from the start of the text, and anything after a matching beginning is
			// ignored.
			return format.parse(text).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
