package com.valrelia.client.app.manager;

import com.valrelia.client.app.KKApplication;

/**
 * Position reports made at a moment of the app's own, through the program's position upload.
 */
public class UploadPositionUtil {

	private static UploadPositionUtil sInstance;

	public static synchronized UploadPositionUtil getInstance() {
		if (sInstance == null) {
			sInstance = new UploadPositionUtil();
		}
		return sInstance;
	}

	/**
	 * Uploads the latest fix now. The upload carries the rider's trip status, which is what the
	 * server keeps; type names the moment for the caller.
	 */
	public void reportPosition(int type) {
		KKApplication.getInstance().startUpLoadRightNow();
	}
}
