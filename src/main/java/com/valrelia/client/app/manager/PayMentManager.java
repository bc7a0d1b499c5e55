/*
 * Runs Alipay's blocking pay call on a new thread for each payment and posts its result string to
 * the caller's handler, so the result arrives on that handler's thread.
 */
package com.valrelia.client.app.manager;

import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;

/**
 * Online payments outside the app.
 */
public class PayMentManager {

	/** What the handler gets, with Alipay's raw result string as obj. */
	public static final int MSG_ALIPAY_RESULT = 102;

	/**
	 * Hands the server's Alipay order string to Alipay, which blocks while the rider pays, so off
	 * the main thread; its raw result then reaches the handler.
	 */
	public static void payWithZhifubao(final String payInfo, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				String result = new AliPay().pay(payInfo);
				// A null handler throws here, after the payment has already run.
				handler.obtainMessage(MSG_ALIPAY_RESULT, result).sendToTarget();
			}
		}.start();
	}
}
