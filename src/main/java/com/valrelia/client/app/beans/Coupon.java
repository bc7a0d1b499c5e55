/*
 * Read-only coupon data with no setters. The coupon list shows a coupon of TYPE_CITY as 同城券 and
 * every other type as 代金券.
 */
package com.valrelia.client.app.beans;

import java.io.Serializable;

/**
 * A rider's coupon. Type 1 (同城券) pays up to its amount of a fare; type 2 (代金券) takes its
 * amount off the fare.
 */
public class Coupon implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Type values compared against getType().
	 */
	public static final short TYPE_CITY = 1;
	public static final short TYPE_CASH = 2;

	private String code;
	private String name;
	private short type;
	private int amount;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public short getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}
}
