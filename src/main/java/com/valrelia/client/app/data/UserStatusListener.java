/*
 * Callback that UserStatusManager invokes with the new status after each setUserStatus call.
 */
package com.valrelia.client.app.data;

public interface UserStatusListener
{
	public void onUserStatusChanged(int status);
}
