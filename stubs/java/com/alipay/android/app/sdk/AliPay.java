// Stands in for the Alipay payment SDK, a billing service: it answers "not paid" unless a test sets the answer.
package com.alipay.android.app.sdk;

/**
 * Takes an order string and answers the raw result the SDK gives back
 * ("resultStatus={…};memo={…};result={…}").
 */
public class AliPay {

	/** The rider left the payment: what every payment answers by default. */
	public static final String NOT_PAID = "resultStatus={6001};memo={操作已经取消。};result={}";

	private static String sNextAnswer;
	private static String sLastOrder;

	/** The answer to the next payment only, e.g. "9000" paid or "8000" being confirmed. */
	public static synchronized void answerNext(String resultStatus) {
		sNextAnswer = "resultStatus={" + resultStatus + "};memo={};result={}";
	}

	/** The order string of the latest payment, or null. */
	public static synchronized String lastOrder() {
		return sLastOrder;
	}

	/**
	 * Answers at once without showing any payment screen, unlike the SDK, which runs the Alipay
	 * checkout.
	 */
	public String pay(String orderInfo) {
		synchronized (AliPay.class) {
			sLastOrder = orderInfo;
			String answer = sNextAnswer != null ? sNextAnswer : NOT_PAID;
			sNextAnswer = null;
			return answer;
		}
	}
}
