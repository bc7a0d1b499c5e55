/*
 * Wraps coupons in one public field, null until it is filled.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.beans.Coupon;

import java.util.List;

public class CouponList {
	public List<Coupon> couponList;
}
