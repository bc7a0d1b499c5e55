/*
 * Callback that asks for a comment on a finished order, given the order's id.
 */
package com.valrelia.client.app.view.adapter;

public interface HistoryOrderAdapterListener {
	public void onOrderComment(String orderId);
}
