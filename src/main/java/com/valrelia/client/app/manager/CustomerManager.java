/*
 * Holds, in one shared instance, what the shuttle screens need of the rider beyond the account.
 * That is the order they follow (which CouponManager reads for its fare), the city id the server
 * finds for a position, and three report intervals. Login state is read each time from the
 * program's account manager rather than kept here.
 */
package com.valrelia.client.app.manager;

import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import org.json.JSONObject;

/**
 * The rider as the shuttle screens see it: the program's account, the order being followed, the
 * report intervals the server sets and the city the rider is in.
 */
public class CustomerManager {

	private static CustomerManager sInstance;

	/** Seconds between position reports before boarding, aboard and with no order, as the server sets them. */
	public int mBeforeAboardTimeInterval;
	/**
	 * Nothing in this class sets these, so they read 0 until code elsewhere does.
	 */
	public int mOnAboardTimeInterval;
	public int mIdleTimeInterval;

	private Order mOrder;
	private String mCityId;

	public static synchronized CustomerManager instance() {
		if (sInstance == null) {
			sInstance = new CustomerManager();
		}
		return sInstance;
	}

	public boolean isCustomerLogin() {
		return KKAppProxy.getProxy().getAccountManager().isAccountLogin();
	}

	/**
	 * The account itself is the program's, restored when the app starts; this loads what the
	 * shuttle screens show of it: the logged-in rider's coupons.
	 */
	public void initCustomerDriverAccount() {
		// Coupons are asked for only when the rider is logged in; the request has no listener, so
		// its outcome goes unheard here.
		if (isCustomerLogin()) {
			CouponManager.instance().reqCustomerCoupons();
		}
	}

	public Order getOrder() {
		return mOrder;
	}

	public void setOrder(Order order) {
		mOrder = order;
	}

	public String getCityId() {
		return mCityId;
	}

	public void reqGetCityId(LatLng latLng) {
		// Longitude goes before latitude in this request; a null latLng throws before anything is
		// sent.
		ApiJsonRequest request = RequestFactory.location.createGetCityIdRequest(latLng.longitude,
				latLng.latitude);
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				// A missing cityId gives null; a failed request leaves the old id in place.
				mCityId = response.optString("cityId", null);
			}

			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}

	/** Tells the server the app was started by a rider who is not logged in. */
	public void reqReportLaunch() {
		ApiJsonRequest request = RequestFactory.system.createReportLaunchRequest();
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
