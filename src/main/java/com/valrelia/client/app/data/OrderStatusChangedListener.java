/*
 * Callback that OrderStatusManager invokes with each non-null order update it accepts.
 */
package com.valrelia.client.app.data;

import com.valrelia.client.app.parser.bean.OrderInfo;

public interface OrderStatusChangedListener
{
	public void onStatusChanged(OrderInfo orderInfo);
}
