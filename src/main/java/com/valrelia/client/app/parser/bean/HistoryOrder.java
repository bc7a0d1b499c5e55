/*
 * Adds one orders list to the code and msg inherited from IBasic, so a single parsed reply carries
 * both the status and the page.
 */
package com.valrelia.client.app.parser.bean;

import java.util.List;

/**
 * Reply of the order history request: one page of the user's orders.
 */
public class HistoryOrder extends IBasic {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, so check it before iterating.
	 */
	private List<OrderInfo> orders;

	public List<OrderInfo> getOrders() {
		return orders;
	}

	public void setOrders(List<OrderInfo> orders) {
		this.orders = orders;
	}
}
