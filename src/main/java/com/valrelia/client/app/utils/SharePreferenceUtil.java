/*
 * Wraps one private preferences file opened by name. Every write builds an editor and commits it
 * at once, so the value is on disk before writeStringValue returns.
 */
package com.valrelia.client.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text values in a preferences file of the given name.
 */
public class SharePreferenceUtil {

	private SharedPreferences mPreferences;

	public SharePreferenceUtil(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getStringValue(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void writeStringValue(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
