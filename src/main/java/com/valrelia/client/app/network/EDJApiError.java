/*
 * Carries the reply's code and msg exactly as ApiRequestListener's default split passes them.
 * Every code other than 2000 arrives this way, so callers use instanceof to tell a refused request
 * from a transport failure.
 */
package com.valrelia.client.app.network;

/**
 * A reply whose code is not a success, with the server's code and message.
 */
public class EDJApiError extends EDJError {

	private int mErrorCode;
	private String mErrorMessage;

	public EDJApiError(int errorCode, String errorMessage) {
		super();
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
