/*
 * Holds process-wide state and helpers the screens share. The unread notice count and the version
 * flag are plain static fields that are read and written directly, with no locking. The figure
 * font is loaded from the assets once and then reused.
 */
package com.valrelia.client.app;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Toast;

/**
 * App-wide definitions shared by the application, the receivers and the screens.
 */
public class AppInfo {

	/**
	 * The menu entries a screen can be switched to, and that a login may be asked for.
	 */
	public enum MenuType {
		ACCOUNT, ROUTECHOOSE, HISTORYORDER, FEEDBACK
	}

	/** The rider's unread notices, as the server last counted them. */
	public static int unReadMsgCount;

	/** Whether the version check found this version the newest. */
	public static boolean isAppVersionNewest = true;

	private static Typeface sTypeface;

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** The font of the figures (fares, counts). */
	public static Typeface getTypeface(Context context) {
		if (sTypeface == null) {
			// The first call loads the font from the assets. Later calls return that same
			// Typeface, whatever context they pass.
			sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/IMPACT.ttf");
		}
		return sTypeface;
	}
}
