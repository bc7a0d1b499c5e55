package com.valrelia.client.app.data;

public abstract interface UserStatusListener
{
	/**
	 * Receives the status just set; called even when it did not change.
	 */
	public abstract void onUserStatusChanged(int status);
}
