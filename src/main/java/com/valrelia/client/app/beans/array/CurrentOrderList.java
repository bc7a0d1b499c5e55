/*
 * Wraps the orders in one public field, null until it is filled.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.beans.order.Order;

import java.util.List;

/**
 * A rider's orders, newest first.
 */
public class CurrentOrderList {
	public List<Order> orderList;
}
