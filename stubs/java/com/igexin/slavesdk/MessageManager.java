// Stands in for the Getui push SDK's MessageManager: starts and stops nothing; pushes reach
// receiver.CPReceiver as broadcasts sent by a test or a try.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {
	private static MessageManager sInstance = new MessageManager();

	public static MessageManager getInstance() {
		return sInstance;
	}

	/**
	 * Getui's SDK starts its push service here.
	 */
	public void initialize(Context context) {
	}

	public void stopService(Context context) {
	}
}
