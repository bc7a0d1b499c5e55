/*
 * Shows one past order read from the intent extra; if the extra is missing, the screen closes at
 * once. Each optional figure is filled only when it is present, so otherwise its view keeps the
 * layout's default. statusText maps the numeric status to its label.
 */
package com.valrelia.client.app.activity.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.order.HistoryOrder;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CustomRatingBar;

/**
 * One order of the shuttle service, passed as "historyOrder": its driver, distance, fare and
 * status.
 */
public class OrderDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_order_detail);
		getTextTitle().setText("订单详情");
		HistoryOrder order = (HistoryOrder) getIntent().getSerializableExtra("historyOrder");
		if (order == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.detail_driver_name)).setText(order.getDriverName());
		Utils.showImageBitmap(order.getDriverAvatar(),
				(ImageView) findViewById(R.id.detail_driver_avatar), null);
		// The star value is converted once. The bar gets it rounded to a whole star and the text
		// shows it as is, e.g. 4.6 gives five stars and "4.6分".
		float score = Utils.switchScore(order.getDriverStar());
		((CustomRatingBar) findViewById(R.id.detail_driver_stars)).setRating(Math.round(score));
		((TextView) findViewById(R.id.detail_driver_score)).setText(score + "分");
		if (order.getRidingDistance() != null) {
			// Under 1 km shows "<1". Anything else is rounded to whole km, e.g. 3.5 gives "4" and
			// 0.4 gives "<1".
			double km = order.getRidingDistance();
			((TextView) findViewById(R.id.detail_distance)).setText(getString(
					R.string.ride_miles_price, km < 1 ? "<1" : "" + Math.round(km)));
		}
		if (order.getActualAmount() != null) {
			((TextView) findViewById(R.id.detail_amount)).setText(Math.round(order
					.getActualAmount()) + "元");
		}
		((TextView) findViewById(R.id.detail_status)).setText(statusText(order.getStatus()));
		// The reason line stays hidden unless a non-empty reason came with the order.
		if (!TextUtils.isEmpty(order.getCancelledReason())) {
			TextView reason = (TextView) findViewById(R.id.detail_cancel_reason);
			reason.setText("取消原因：" + order.getCancelledReason());
			reason.setVisibility(View.VISIBLE);
		}
	}

	private static String statusText(Short status) {
		// A null status is treated as 0. Like 7 and every other unlisted value, it falls to the
		// default label.
		switch (status == null ? 0 : status) {
		case 1:
		case 2:
			return "等待接单";
		case 3:
			return "司机已接单";
		case 4:
			return "已上车";
		case 5:
			return "已到达";
		case 6:
			return "已支付";
		case 8:
			return "已取消";
		case 9:
		case 10:
			return "没有司机接单";
		default:
			return "已结束";
		}
	}
}
