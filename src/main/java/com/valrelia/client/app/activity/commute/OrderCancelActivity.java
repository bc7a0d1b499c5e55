/*
 * Cancels one order. onCreate reads the Order from the intent, and setView then runs initView,
 * which wires the cancel button. A tap builds the reason and refuses to send when there is none.
 * Otherwise it sends the cancel request with the order id and the current position. Success closes
 * the screen. Failure shows the error and leaves the screen open for another try.
 */
package com.valrelia.client.app.activity.commute;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import org.json.JSONObject;

/**
 * Cancels an order a driver has accepted (extra "order"), with a reason picked or typed; the typed
 * one goes first. The home screen sees the order ended on its next poll.
 */
public class OrderCancelActivity extends BaseActivity {

	private Order mOrder;
	private RadioGroup mReasons;
	private EditText mOtherReason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrder = (Order) getIntent().getSerializableExtra("order");
		setView(R.layout.activity_order_cancel);
	}

	@Override
	protected void initView() {
		getTextTitle().setText("取消订单");
		mReasons = (RadioGroup) findViewById(R.id.cancel_reasons);
		mOtherReason = (EditText) findViewById(R.id.cancel_reason_other);
		findViewById(R.id.btn_cancel_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String reason = reason();
				if (reason == null) {
					AppInfo.showToast(OrderCancelActivity.this, "请选择或填写取消原因");
				} else {
					reqCancelOrder(reason);
				}
			}
		});
	}

	/** The typed reason, else the picked one, else null. */
	private String reason() {
		// Surrounding spaces are trimmed, so a reason made only of spaces falls back to the picked
		// button.
		String typed = mOtherReason.getText().toString().trim();
		if (!TextUtils.isEmpty(typed)) {
			return typed;
		}
		// With nothing checked, the id is -1, no view is found and the result is null.
		RadioButton picked = (RadioButton) findViewById(mReasons.getCheckedRadioButtonId());
		return picked == null ? null : picked.getText().toString();
	}

	private void reqCancelOrder(String reason) {
		showWaiting();
		// The position is read at send time. LocationManager must hold numeric text, since
		// Double.parseDouble throws on anything else.
		ApiJsonRequest request = RequestFactory.order.creatCancelOrderRequest(mOrder.getId(), reason,
				Double.parseDouble(LocationManager.getLng()), Double.parseDouble(LocationManager.getLat()));
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				hideWaiting();
				AppInfo.showToast(OrderCancelActivity.this, "订单已取消");
				finish();
			}

			@Override
			public void onRequestError(EDJError error) {
				hideWaiting();
				showEDJErro(error);
			}
		});
		// The listener runs when the queued request completes. Both branches call hideWaiting
		// first, so the dialog closes whichever way the request ends.
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
