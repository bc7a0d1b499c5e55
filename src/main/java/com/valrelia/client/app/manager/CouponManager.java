/*
 * Keeps one shared copy of the rider's coupon list, filled from the server by reqCustomerCoupons.
 * It remembers the rider's pick by its code rather than by object, so the pick survives a reload
 * of the list. getTargetCoupon reads the fare from the order CustomerManager follows, so its
 * answer changes as that order does.
 */
package com.valrelia.client.app.manager;

import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.beans.array.CouponList;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The rider's coupons as the server last listed them, and the one a payment uses: the rider's
 * choice, else the one that leaves the least to pay.
 */
public class CouponManager {

	private static CouponManager sInstance;

	private List<Coupon> mCoupons = new ArrayList<Coupon>();
	private String mChosenCode;

	public static synchronized CouponManager instance() {
		if (sInstance == null) {
			sInstance = new CouponManager();
		}
		return sInstance;
	}

	public List<Coupon> getCustomerCoupons() {
		// Returns the list itself, not a copy; a caller that changes it changes what
		// getTargetCoupon picks from.
		return mCoupons;
	}

	public void setCustomerCoupons(List<Coupon> coupons) {
		// A null list becomes an empty one, so the loops and isEmpty never meet null.
		mCoupons = coupons != null ? coupons : new ArrayList<Coupon>();
	}

	/** The rider's pick for the next payment. */
	public void setTargetCoupon(Coupon coupon) {
		mChosenCode = coupon != null ? coupon.getCode() : null;
	}

	/**
	 * The chosen coupon while the rider still holds it; else the one that leaves the least to pay
	 * on the fare of the order being followed (the first listed on a tie, or when no fare is known
	 * yet); null without coupons.
	 */
	public Coupon getTargetCoupon() {
		for (Coupon c : mCoupons) {
			// A null pick, or a pick whose code is no longer listed, falls through to the best
			// coupon.
			if (c.getCode() != null && c.getCode().equals(mChosenCode)) {
				return c;
			}
		}
		Order order = CustomerManager.instance().getOrder();
		Double fare = order != null ? order.getActualAmount() : null;
		Coupon best = null;
		for (Coupon c : mCoupons) {
			// For a fare of 20, a capping coupon of 15 leaves 15 to pay and one that takes off 8
			// leaves 12, so the second wins; the strict less-than keeps the earlier coupon on a
			// tie.
			if (best == null || fare != null && toPay(c, fare) < toPay(best, fare)) {
				best = c;
			}
		}
		return best;
	}

	/** A type 1 coupon caps the fare at its amount; a type 2 comes off it, down to 0. */
	private static double toPay(Coupon coupon, double fare) {
		if (coupon.getType() == Coupon.TYPE_CITY) {
			return Math.min(coupon.getAmount(), fare);
		}
		return Math.max(0, fare - coupon.getAmount());
	}

	/** Lists the rider's coupons again from the server. */
	public void reqCustomerCoupons() {
		reqCustomerCoupons(null);
	}

	/** Lists the rider's coupons again; the listener, if any, hears whether there are any. */
	public void reqCustomerCoupons(final BaseManager.DataChangedListener listener) {
		ApiObjectRequest<CouponList> request = RequestFactory.promotion.creatQueryCouponListRequest(
				0, 100);
		request.setListener(new ApiRequest.ApiRequestListener<CouponList>() {
			@Override
			public void onRequestSuccess(CouponList response) {
				setCustomerCoupons(response != null ? response.couponList : null);
				if (listener != null) {
					if (mCoupons.isEmpty()) {
						listener.noData();
					} else {
						listener.hasData();
					}
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				if (listener != null) {
					// A failure counts as no data, and the old list stays as it was.
					listener.noData();
				}
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
