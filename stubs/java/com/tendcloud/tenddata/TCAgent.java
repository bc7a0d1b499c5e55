// Stands in for the TalkingData analytics agent: every call does nothing.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

public class TCAgent {

	public static void init(Context context) {
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	/**
	 * TalkingData's agent records this event for upload.
	 */
	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onError(Context context, Throwable throwable) {
	}
}
