package com.valrelia.client.app.activity.finance;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.manager.CouponManager;

import java.util.List;

/**
 * The rider's coupons to choose from ("select"): a tap makes that coupon the one the payment uses
 * and returns RESULT_OK.
 */
public class CouponActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_coupon);
	}

	@Override
	protected void initView() {
		super.initView();
		getTextTitle().setText("选择优惠券");
		final List<Coupon> coupons = CouponManager.instance().getCustomerCoupons();
		ListView list = (ListView) findViewById(R.id.coupon_list);
		list.setEmptyView(findViewById(R.id.coupon_empty));
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return coupons.size();
			}

			@Override
			public Object getItem(int position) {
				return coupons.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.item_coupon, parent, false);
				}
				Coupon coupon = coupons.get(position);
				((TextView) view.findViewById(R.id.coupon_amount)).setText(coupon.getAmount() + "元");
				((TextView) view.findViewById(R.id.coupon_name)).setText(coupon.getName());
				((TextView) view.findViewById(R.id.coupon_type)).setText(
						coupon.getType() == Coupon.TYPE_CITY ? "同城券" : "代金券");
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CouponManager.instance().setTargetCoupon(coupons.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
