/*
 * Keeps values in a static map that lives as long as the process; putting an existing key replaces
 * its value.
 */
package com.valrelia.client.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory for this run of the app.
 */
public class TempData {

	private static final Map<String, Object> sData = new HashMap<String, Object>();

	public static void put(String key, Object value) {
		sData.put(key, value);
	}
}
