/*
 * Reaches the application's SharedPreferences through KKApplication; an editor from edit() saves
 * nothing until apply() or commit() is called on it.
 */
package com.valrelia.client.app.service;

import android.content.SharedPreferences;

import com.valrelia.client.app.KKApplication;

/**
 * The app's preferences, the file the application keeps its own settings in.
 */
public class EDJSPreferences {

	public static SharedPreferences instance() {
		return KKApplication.getInstance().getPreferences();
	}

	public static SharedPreferences.Editor edit() {
		return instance().edit();
	}
}
