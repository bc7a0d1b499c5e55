// Stands in for the Umeng analytics agent: every call does nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void onEventValue(Context context, String eventId, Map<String, String> values,
			int value) {
	}
}
