/*
 * Shares one unread-notice count among any number of screens. The screens register as listeners,
 * and each updateUnreadMessageCount asks the server once and passes the count to all of them.
 * Nothing is stored, so a listener added later hears nothing until the next request.
 */
package com.valrelia.client.app.manager;

import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rider's unread notices: asks the server for their count and tells the listeners.
 */
public class MessageManager {

	public interface MessageListener {
		void onGetMessageCount(int count);
	}

	private static MessageManager sInstance;

	private final List<MessageListener> mListeners = new ArrayList<MessageListener>();

	public static synchronized MessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new MessageManager();
		}
		return sInstance;
	}

	public void addListener(MessageListener listener) {
		// A listener added twice is kept once, so it never hears a count twice.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(MessageListener listener) {
		mListeners.remove(listener);
	}

	/** A failed request leaves the listeners with the count they last heard. */
	public void updateUnreadMessageCount() {
		ApiJsonRequest request = RequestFactory.system.createQueryUnreadNoticeCountRequest();
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				// A missing or non-numeric count reads as 0.
				int count = response.optInt("count");
				// Looping over a copy lets a listener remove itself while it is being told.
				for (MessageListener listener : new ArrayList<MessageListener>(mListeners)) {
					listener.onGetMessageCount(count);
				}
			}

			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
