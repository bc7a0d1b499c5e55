/*
 * Lists the coupons CouponManager holds for the rider and lets one be chosen. The tap stores the
 * coupon with setTargetCoupon. The calling screen therefore reads the choice from CouponManager
 * after RESULT_OK, not from the result, which carries no intent.
 */
package com.valrelia.client.app.activity.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.fragment.CouponFragment;
import com.valrelia.client.app.fragment.DrawerList;
import com.valrelia.client.app.manager.CouponManager;
import com.valrelia.client.app.view.EDJEmptyView;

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
		// The list is read once. The click handler indexes this same list by row position, so each
		// row must stand for the coupon at that index.
		final List<Coupon> coupons = CouponManager.instance().getCustomerCoupons();
		ListView list = (ListView) findViewById(R.id.coupon_list);
		DrawerList.show(list, CouponFragment.rows(coupons),
				(EDJEmptyView) findViewById(R.id.coupon_empty), "无优惠券");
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
