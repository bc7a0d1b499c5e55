/*
 * Parses driver JSON with Gson into a Driver and also stores it in the static field of the same
 * name.
 */
package com.valrelia.client.app.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.Driver;

class JSONParserDriver {
	static Driver driver;
	public static Driver getParserEntity(String jsonContert) {

		// The local shadows the static field, so the static is assigned through the class name.
		// Empty input or any exception returns null.
		Driver driver = null;
		if (TextUtils.isEmpty(jsonContert)) {
			return driver;
		}

		try {
			 Gson gson = new Gson();
			 JSONParserDriver.driver = gson.fromJson(jsonContert,
			new TypeToken<Driver>() {
			}.getType());
			 driver=JSONParserDriver.driver;
		} catch (Exception e) {

		}

		return driver;
	}
}
