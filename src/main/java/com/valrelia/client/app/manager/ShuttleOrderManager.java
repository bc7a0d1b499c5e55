/*
 * A single shared poller. pullPassengerOrder resets all state and fires the first request. Each
 * answer then either schedules mPoll on the main-thread handler through next() or ends the
 * following, and mPoll fires the next request for the same order id. At most one request and one
 * pending poll exist at a time, held in mRequest and the handler queue, which is what lets
 * stopPullPassengerOrder cancel both. The order id and listener are shared by every poll until
 * they are replaced or cleared.
 */
package com.valrelia.client.app.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJApiError;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

/**
 * Follows one order of the rider: asks the server for it at once and then every interval, and
 * after each answer sends the broadcast ACTION_ORDER_CHANGED with the order, which the home screen
 * draws. Runs on the main thread until stopped or another order is followed.
 */
public class ShuttleOrderManager {

	/**
	 * Action and extra key of the local broadcast sent after each successful answer; the extra
	 * holds the Order exactly as the request returned it.
	 */
	public static final String ACTION_ORDER_CHANGED = "passenger_order_status_change";
	public static final String EXTRA_ORDER = "passengerorder";

	private static ShuttleOrderManager sInstance;

	/**
	 * Bound to the main looper, so every later poll is created and enqueued on the main thread,
	 * while the first request runs on the caller's thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * With the default of 10000 ms there are ten seconds between an answer and the next request,
	 * because the wait is counted from the answer and not from the previous request.
	 */
	private int mTimeInterval = 10000;
	private Long mOrderId;
	private BaseManager.DataChangedListener mListener;
	private ApiObjectRequest<Order> mRequest;

	/**
	 * One Runnable instance serves every poll, which is what lets removeCallbacks(mPoll) drop a
	 * poll that is still pending.
	 */
	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			reqPassengerOrder();
		}
	};

	public static synchronized ShuttleOrderManager instance() {
		if (sInstance == null) {
			sInstance = new ShuttleOrderManager();
		}
		return sInstance;
	}

	public void pullPassengerOrder(Long orderId) {
		pullPassengerOrder(orderId, null);
	}

	/**
	 * Follows the order from now on, in place of any other. The listener hears after each answer
	 * whether the server sent the order (hasData) or refused with any error code (noData, which
	 * ends the following); a failed connection is tried again at the next interval.
	 */
	public void pullPassengerOrder(Long orderId, BaseManager.DataChangedListener listener) {
		// Stopping first cancels the old order's request and pending poll, so no late answer for
		// it can reschedule or reach the new listener.
		stopPullPassengerOrder();
		mOrderId = orderId;
		mListener = listener;
		reqPassengerOrder();
	}

	/** Milliseconds between two polls; a poll already waiting keeps its time. */
	public void setTimeInterval(int millis) {
		mTimeInterval = millis;
	}

	public void stopPullPassengerOrder() {
		mHandler.removeCallbacks(mPoll);
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		mOrderId = null;
		mListener = null;
	}

	private void reqPassengerOrder() {
		mRequest = RequestFactory.order.creatGetPassengerOrderRequest(mOrderId);
		mRequest.setListener(new ApiRequest.ApiRequestListener<Order>() {
			@Override
			public void onRequestSuccess(Order order) {
				// Held before next() and the listener run, so hasData reaches the listener this
				// answer belongs to even if that listener starts following another order.
				BaseManager.DataChangedListener listener = mListener;
				next();
				if (listener != null) {
					listener.hasData();
				}
				Intent intent = new Intent(ACTION_ORDER_CHANGED);
				intent.setPackage(KKApplication.getInstance().getPackageName());
				intent.putExtra(EXTRA_ORDER, order);
				LocalBroadcastManager.getInstance(KKApplication.getInstance()).sendBroadcast(intent);
			}

			@Override
			public void onRequestError(EDJError error) {
				if (error instanceof EDJApiError) {
					// the server refused (no such order, or any other error code): following ends
					BaseManager.DataChangedListener listener = mListener;
					// The listener is captured first because stopPullPassengerOrder clears
					// mListener.
					stopPullPassengerOrder();
					if (listener != null) {
						listener.noData();
					}
				} else {
					// A transport failure keeps the order and tries again after the interval, and
					// the listener hears nothing.
					next();
				}
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(mRequest);
	}

	/** Schedules the next poll before the listener or the screen may stop it. */
	private void next() {
		// Clearing the handle means a stop during the wait only removes the pending poll and
		// cancels no finished request.
		mRequest = null;
		mHandler.postDelayed(mPoll, mTimeInterval);
	}
}
