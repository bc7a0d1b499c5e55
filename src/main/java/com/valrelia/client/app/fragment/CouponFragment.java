/*
 * Shows the rider's coupons in a drawer list. initView shows a spinner and asks CouponManager for
 * the coupons; either answer, data or none, ends in showCoupons. showCoupons reads the manager's
 * cached list and hands its rows to DrawerList. The static rows method turns coupons into rows for
 * any list that shows them.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.manager.BaseManager;
import com.valrelia.client.app.manager.CouponManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rider's coupons (name, amount, type), listed again from the server on each visit.
 */
public class CouponFragment extends BaseFragment {

	private View mView;
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_list);
		setTitle("优惠券");
		return mView;
	}

	@Override
	protected void initView() {
		mList = (ListView) mView.findViewById(R.id.drawer_list);
		showWaiting();
		// Both callbacks render the list, so an empty answer still hides the spinner and shows the
		// empty view.
		CouponManager.instance().reqCustomerCoupons(new BaseManager.DataChangedListener() {
			@Override
			public void hasData() {
				showCoupons();
			}

			@Override
			public void noData() {
				showCoupons();
			}
		});
	}

	private void showCoupons() {
		hideWaiting();
		DrawerList.show(mList, rows(CouponManager.instance().getCustomerCoupons()), mEmptyView,
				"暂无优惠券");
	}

	/** A coupon's row: its name, amount and type. */
	public static List<Map<String, String>> rows(List<Coupon> coupons) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Coupon coupon : coupons) {
			// Example: a type-2 coupon of amount 5 gives the row (name, "5元", "代金券"); any type
			// other than TYPE_CITY is shown as 代金券.
			rows.add(DrawerList.row(coupon.getName(), coupon.getAmount() + "元",
					coupon.getType() == Coupon.TYPE_CITY ? "同城券" : "代金券"));
		}
		return rows;
	}
}
