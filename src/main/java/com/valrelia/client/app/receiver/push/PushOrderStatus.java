/*
 * Plain public fields with no accessors; orderId and routeId default to 0 and content to null
 * until assigned.
 */
package com.valrelia.client.app.receiver.push;

import java.io.Serializable;

/**
 * A push about an order's or a route's status: the order (or route) it is about and the text shown.
 */
public class PushOrderStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public long orderId;
	public int routeId;
	public String content;
}
