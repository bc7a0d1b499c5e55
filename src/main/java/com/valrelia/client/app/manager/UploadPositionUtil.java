/*
 * One lazily made shared instance; reportPosition first touches ReportPositionManager for the last
 * shown activity and then asks the application for an immediate upload.
 */
package com.valrelia.client.app.manager;

import com.valrelia.client.app.KKApplication;

/**
 * Position reports made at a moment of the app's own, through the program's position service.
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
	 * Binds the position service to the screen that reports (its work starts here) and asks it to
	 * upload the latest fix now, which it does for a logged-in rider with a fix while the app is in
	 * front. The upload carries the rider's trip status, which is what the server keeps; type
	 * names the moment for the caller.
	 */
	public void reportPosition(int type) {
		// The returned manager is not kept; only the call's effect on the activity it is bound to
		// matters.
		ReportPositionManager.getInstance(KKApplication.getInstance().getLastActivity());
		KKApplication.getInstance().startUpLoadRightNow();
	}
}
