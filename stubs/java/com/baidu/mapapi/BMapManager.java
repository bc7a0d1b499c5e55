// Stands in for the Baidu map SDK's engine manager; the stand-in map needs no key, so init always succeeds.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	/**
	 * Reports the key as valid (error 0) to the listener and returns true.
	 */
	public boolean init(MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(0);
		}
		return true;
	}

	/**
	 * Empty here; the SDK shuts its engine down.
	 */
	public void destroy() {
	}
}
