/*
 * Supplies the API host, the app key, the secure key and the HTTP timeout. Only the host depends
 * on the Context, which it reads through a string-array resource.
 */
package com.valrelia.client.app.common.app;

import android.content.Context;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;

/**
 * Where and how the app talks to its API server.
 */
public class AppConfig {

	private static final String APP_KEY = "10000001";
	private static final String SECURE_KEY = "0c6a9f1d3b7e4a52";
	/** seconds */
	private static final int HTTP_TIMEOUT = 30;

	private Context mContext;

	public AppConfig(Context context) {
		mContext = context;
	}

	/**
	 * The host list entry picked by KKApplication.sDebugMode (0 dev, 1 online), read on every call
	 * so a switch in the test mode screen takes effect at once.
	 */
	public String getApiHostUrl() {
		String[] hosts = mContext.getResources().getStringArray(R.array.api_hosts);
		// sDebugMode is used directly as the index, so a mode outside the array's range throws
		// ArrayIndexOutOfBoundsException here.
		return hosts[KKApplication.sDebugMode];
	}

	public String getAppKey() {
		return APP_KEY;
	}

	/**
	 * Appended to the sorted parameters before they are hashed into the request signature.
	 */
	public String getSecureKey() {
		return SECURE_KEY;
	}

	/**
	 * In seconds.
	 */
	public int getHttpTimeout() {
		return HTTP_TIMEOUT;
	}
}
