/*
 * Holds the listener list for an account manager whose account, login state and token come from a
 * subclass. Listeners are called in the order they were added, on the calling thread.
 */
package com.valrelia.client.app.common.account;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current account and tells its listeners when it logs in or out.
 */
public abstract class AccountManager {

	private List<AccountManagerListener> mListeners = new ArrayList<AccountManagerListener>();

	public abstract IAccount getAccount();

	public abstract boolean isAccountLogin();

	public abstract String getToken();

	/**
	 * Subclasses clear their state first and then call this, so the listeners see no account.
	 */
	public void logout() {
		// Iterates over a copy, so a listener may add or remove listeners inside its callback.
		for (AccountManagerListener listener : new ArrayList<AccountManagerListener>(mListeners)) {
			listener.onAccountDidLogout();
		}
	}

	public void addListener(AccountManagerListener listener) {
		// Null and duplicate listeners are ignored, so each listener is called once per event.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(AccountManagerListener listener) {
		mListeners.remove(listener);
	}

	protected void notifyAccountDidLogin() {
		IAccount account = getAccount();
		for (AccountManagerListener listener : new ArrayList<AccountManagerListener>(mListeners)) {
			listener.onAccountDidLogin(account);
		}
	}
}
