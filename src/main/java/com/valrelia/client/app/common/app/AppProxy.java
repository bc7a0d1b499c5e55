/*
 * Gives shared access to the Context, to an AppConfig built on demand and to the subclass's
 * network manager.
 */
package com.valrelia.client.app.common.app;

import android.content.Context;

import com.valrelia.client.app.network.INetworkManager;

/**
 * The app's shared parts, registered once with AppProxyFactory. Subclasses need a public
 * constructor taking a Context.
 */
public abstract class AppProxy {

	private Context mContext;
	private AppConfig mAppConfig;

	public AppProxy(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public AppConfig getAppConfig() {
		// Built on the first call and kept, so every caller shares one AppConfig.
		if (mAppConfig == null) {
			mAppConfig = new AppConfig(mContext);
		}
		return mAppConfig;
	}

	public abstract INetworkManager getNetworkManager();
}
