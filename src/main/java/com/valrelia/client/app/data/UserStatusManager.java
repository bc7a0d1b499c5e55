/*
 * Holds the user's login status in memory, resolving it from the account manager on first read,
 * and tells every registered UserStatusListener of each setUserStatus call. Setting
 * STATUS_LOGEDOUT also resets the client-id report flag and passes a null order to
 * OrderStatusManager. reportClientId remembers the latest non-empty client id and sends it while
 * logged in until a request succeeds with code 2000.
 */
package com.valrelia.client.app.data;

import android.text.TextUtils;

import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;

import java.util.ArrayList;
import java.util.List;

public class UserStatusManager {

	public static final int STATUS_LOGEDIN = 1;
	public static final int STATUS_LOGEDOUT = 2;

	/**
	 * -1 means not yet known; getUserStatus fills it from the login state on first read.
	 */
	private static int userStatus = -1;

	private static List<UserStatusListener> listeners;

	/**
	 * Last client id given; stays empty until a non-empty one arrives.
	 */
	private static String getuiClientId = "";

	/**
	 * Set only by a 2000 reply; cleared by a new id or by logout, so the next reportClientId call
	 * sends again.
	 */
	private static boolean clientIdReported = false;

	static {
		listeners = new ArrayList<UserStatusListener>();
	}

	/**
	 * Duplicate registrations are ignored.
	 */
	public synchronized static void addListener(UserStatusListener l) {
		if (listeners.contains(l))
			return;
		listeners.add(l);
	}

	public synchronized static void removeListener(UserStatusListener l) {
		if (!listeners.contains(l))
			return;
		listeners.remove(l);
	}

	/**
	 * Listeners are notified even when the status did not change.
	 */
	public static void setUserStatus(int status) {
		userStatus = status;
		if (userStatus == STATUS_LOGEDOUT) {
			clientIdReported = false;
			OrderStatusManager.setCurrentOrder(null,
					OrderStatusManager.ORDER_STATUS_FROM_OTHER);
		}
		onUserStatusChanged();
	}

	public static int getUserStatus() {
		if (userStatus == -1) {
			userStatus = KKAppProxy.getProxy().getAccountManager()
					.isAccountLogin() ? STATUS_LOGEDIN : STATUS_LOGEDOUT;
		}
		return userStatus;
	}

	public static void reportClientId() {
		reportClientId(getuiClientId);
	}

	public static void reportClientId(String clientId) {
		// An empty or repeated id keeps the stored id and its report flag.
		if (!TextUtils.isEmpty(clientId) && !clientId.equals(getuiClientId)) {
			getuiClientId = clientId;
			clientIdReported = false;
		}
		if (!clientIdReported
				&& KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			reportClientId(KKAppProxy.getProxy().getAccountManager().getToken(), getuiClientId);
		}
	}

	private synchronized static void onUserStatusChanged() {
		for (UserStatusListener listener : listeners) {
			listener.onUserStatusChanged(userStatus);
		}
	}

	private static void reportClientId(String token, String clientId) {
		ApiRequest apiRequest = RequestFactory.createReportClientId(clientId);
		apiRequest
				.setListener(new ApiRequest.ApiRequestListener() {
					@Override
					public void onRequestSuccess(Object response,
							int errorCode, String errorMessage) {
						if (errorCode == 2000) {
							clientIdReported = true;
						}
					}

					@Override
					public void onRequestError(EDJError error) {
					}
				});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

}
