/*
 * Building one sends the order request at once; nothing else needs to be called. The new order
 * uses the given route, no station, and the rider's current position from manager.LocationManager.
 * Its id goes to the PassengerOrderFragment only when the activity is the main one and that
 * fragment is showing.
 */
package com.valrelia.client.app.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.fragment.PassengerOrderFragment;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJApiError;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONObject;

/**
 * Orders again, on the given route for its drivers with a free seat, from where the rider is
 * now, when an order found no driver. The new order goes to the home screen as a booked one does,
 * to be followed at once; a failure shows the given message (or the server's when there is none).
 */
public class QuickOrderManager {

	/** What to order again: the route, the order that found no driver, the text of a failure. */
	public static class ReCreateOrder {
		public int routeId;
		public long orderId;
		public String message;
	}

	private final Activity mActivity;
	private final ReCreateOrder mReCreateOrder;

	public QuickOrderManager(Activity activity, ReCreateOrder reCreateOrder) {
		mActivity = activity;
		mReCreateOrder = reCreateOrder;
		reqCreateOrder();
	}

	private void reqCreateOrder() {
		ApiJsonRequest request = RequestFactory.order.createCreateOrderRequest(mReCreateOrder.routeId, null,
				Double.parseDouble(LocationManager.getLng()), Double.parseDouble(LocationManager.getLat()));
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				// An answer without orderId gives an empty string, which is passed on as it is.
				String orderId = response.optString("orderId");
				// With any other activity or fragment in front, the new order id goes nowhere.
				if (mActivity instanceof MainFragmentActivity
						&& ((MainFragmentActivity) mActivity).getContentFragment() instanceof PassengerOrderFragment) {
					((PassengerOrderFragment) ((MainFragmentActivity) mActivity).getContentFragment())
							.setreOrder(orderId, true);
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				// The caller's message wins over the server's; a failure that is not an API error
				// shows the generic network toast.
				if (!TextUtils.isEmpty(mReCreateOrder.message)) {
					AppInfo.showToast(mActivity, mReCreateOrder.message);
				} else if (error instanceof EDJApiError) {
					AppInfo.showToast(mActivity, ((EDJApiError) error).getErrorMessage());
				} else {
					Utils.toastKKShowNetError();
				}
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
