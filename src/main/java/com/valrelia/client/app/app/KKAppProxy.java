/*
 * Keeps the process's account manager and network manager. Each is created on first request with
 * the proxy's context, and every later call returns that same instance. getProxy casts whatever
 * AppProxyFactory holds, so a KKAppProxy must have been installed there first.
 */
package com.valrelia.client.app.app;

import android.content.Context;

import com.valrelia.client.app.account.KKAccountManager;
import com.valrelia.client.app.common.app.AppProxy;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.NetworkManager;

/**
 * The app's proxy: one account manager and one network manager for the whole process.
 */
public class KKAppProxy extends AppProxy {

	private KKAccountManager mAccountManager;
	private NetworkManager mNetworkManager;

	public KKAppProxy(Context context) {
		super(context);
	}

	public static KKAppProxy getProxy() {
		return (KKAppProxy) AppProxyFactory.getProxy();
	}

	public KKAccountManager getAccountManager() {
		if (mAccountManager == null) {
			mAccountManager = new KKAccountManager(getContext());
		}
		return mAccountManager;
	}

	@Override
	public NetworkManager getNetworkManager() {
		// The screens enqueue every request on this one instance, which is shared across the
		// process.
		if (mNetworkManager == null) {
			mNetworkManager = new NetworkManager(getContext());
		}
		return mNetworkManager;
	}
}
