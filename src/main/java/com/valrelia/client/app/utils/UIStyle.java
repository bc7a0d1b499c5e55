/*
 * Requests window features and keeps the soft keyboard hidden for an activity.
 */
package com.valrelia.client.app.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class UIStyle {
	
	public static void setFullWindowStyle(Activity activity, boolean set_full_screen) {
		
		// requestWindowFeature only works before content is set, so call this before
		// setContentView.
		if (set_full_screen) {
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}
	
}
