package com.valrelia.client.app;

/**
 * App-wide definitions shared by the application, the receivers and the screens.
 */
public interface AppInfo {

	/**
	 * The menu entries a screen can be switched to, and that a login may be asked for.
	 */
	public enum MenuType {
		ACCOUNT, ROUTECHOOSE, HISTORYORDER, FEEDBACK
	}
}
