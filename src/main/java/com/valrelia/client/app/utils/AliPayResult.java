/*
 * Splits the raw result on semicolons and keeps the text between "resultStatus={" and the closing
 * brace, so the part "resultStatus={9000}" gives "9000". A later resultStatus part overwrites an
 * earlier one, and empty input leaves the status null.
 */
package com.valrelia.client.app.utils;

import android.text.TextUtils;

/**
 * Alipay's raw payment result, "resultStatus={9000};memo={…};result={…}": 9000 paid, 8000 being
 * confirmed, anything else not paid.
 */
public class AliPayResult {

	private String mStatus;

	public AliPayResult(String raw) {
		if (TextUtils.isEmpty(raw)) {
			return;
		}
		for (String part : raw.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				mStatus = part.substring("resultStatus={".length(), part.length() - 1);
			}
		}
	}

	/** The resultStatus value, or null when the result has none. */
	public String getStaus() {
		return mStatus;
	}
}
