/*
 * Stores one AppProxy in a static field. getProxy returns null until registerProxy has run, and a
 * second registration replaces the first.
 */
package com.valrelia.client.app.common.app;

import android.content.Context;

/**
 * Holds the one AppProxy of the process.
 */
public class AppProxyFactory {

	private static AppProxy sProxy;

	/**
	 * Builds the proxy through its (Context) constructor; a class without one is a programming
	 * error and fails at once.
	 */
	public static void registerProxy(Context context, Class<? extends AppProxy> proxyClass) {
		try {
			// getConstructor finds public constructors only.
			sProxy = proxyClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + proxyClass.getName(), e);
		}
	}

	public static AppProxy getProxy() {
		return sProxy;
	}
}
