/*
 * Receives three account events; AccountManager sends login and logout, and passes the account on
 * login.
 */
package com.valrelia.client.app.common.account;

/**
 * Told by an AccountManager when the account logs in, logs out or changes its profile.
 */
public interface AccountManagerListener {

	public void onAccountDidLogin(IAccount account);

	public void onAccountDidLogout();

	public void onAccountProfileUpdate(IAccount account);
}
