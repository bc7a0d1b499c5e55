/*
 * Shows one driver from the "driver" extra and books a ride with that driver. onCreate reads the
 * driver before setView, because setView calls initView, which fills every view from it. Booking
 * first needs a logged-in customer; otherwise the login screen opens and nothing is sent. A
 * created order returns RESULT_OK with the new order id and closes the screen. Each booking
 * attempt also records an analytics event tagged with the "type" extra.
 */
package com.valrelia.client.app.activity.shuttle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CustomRatingBar;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A driver picked on the home map or in the nearby list (extras "driver" and "type", the place it
 * was picked): the driver, car and route, and booking with this driver alone. The booked order goes
 * back to the home screen as "orderId", with "reOrderStatus" false.
 */
public class ShuttleBusDriverDetail extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate from the intent and never reassigned. Every view and the booking request
	 * read it.
	 */
	private RouteDriver mDriver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDriver = (RouteDriver) getIntent().getSerializableExtra("driver");
		setView(R.layout.activity_shuttle_driver_detail);
	}

	@Override
	protected void initView() {
		getTextTitle().setText("车主详情");
		Utils.showImageBitmap(mDriver.getCarPicture(), (ImageView) findViewById(R.id.driver_car_img), null);
		((TextView) findViewById(R.id.driver_name)).setText(mDriver.getName());
		((CustomRatingBar) findViewById(R.id.driver_stars)).setRating(Math.round(Utils.switchScore(mDriver
				.getStar())));
		((TextView) findViewById(R.id.driver_score)).setText(Utils.switchScore(mDriver.getStar()) + "分");
		((TextView) findViewById(R.id.driver_car_number)).setText(mDriver.getCarNumber());
		((TextView) findViewById(R.id.driver_start_station)).setText("起点：" + mDriver.getBstationName());
		((TextView) findViewById(R.id.driver_end_station)).setText("终点：" + mDriver.getEstationName());
		((TextView) findViewById(R.id.driver_seats)).setText("剩余座位：" + mDriver.getLeftNumber() + "座");
		TextView distance = (TextView) findViewById(R.id.driver_distance);
		if (mDriver.getDistance() == null) {
			distance.setVisibility(View.GONE);
		} else {
			// The distance goes through the same switchScore conversion as the stars and is shown
			// in 公里. Values up to 0.09 show "<50米" instead, e.g. 0.05 gives "<50米" and 1.2 gives
			// "1.2公里".
			float km = Utils.switchScore(mDriver.getDistance());
			distance.setText("距离：" + (km > 0.09 ? km + "公里" : "<50米"));
		}
		findViewById(R.id.btn_book).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// When the user is not logged in, login opens and this method stops. Nothing resumes the
		// booking afterwards, so the user must tap book again.
		if (!CustomerManager.instance().isCustomerLogin()) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		reqCreateOrder();
	}

	private void reqCreateOrder() {
		showWaiting();
		// Books on the driver's own route from the current position. LocationManager must hold
		// numeric text for parseDouble.
		ApiJsonRequest request = RequestFactory.order.createCreateOrderRequest(mDriver.getRouteId(),
				mDriver.getId(), Double.parseDouble(LocationManager.getLng()),
				Double.parseDouble(LocationManager.getLat()));
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				hideWaiting();
				Intent intent = new Intent();
				// optString gives "" when the response has no orderId, so the caller always
				// receives a string.
				intent.putExtra("orderId", response.optString("orderId"));
				intent.putExtra("reOrderStatus", false);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onRequestError(EDJError error) {
				hideWaiting();
				showEDJErro(error);
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
		// Recorded as soon as the request is queued, before any reply, so attempts that fail are
		// counted too.
		Map<String, String> eventValue = new HashMap<String, String>();
		eventValue.put("type", getIntent().getStringExtra("type"));
		MobclickAgent.onEventValue(this, "createOrder", eventValue, 1);
	}
}
