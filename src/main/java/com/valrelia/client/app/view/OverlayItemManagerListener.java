package com.valrelia.client.app.view;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.parser.bean.Customer;
import com.valrelia.client.app.parser.bean.Driver;

/**
 * Told by OverlayItemManager which map marker was tapped.
 */
public interface OverlayItemManagerListener {

	public void onDriverTaped(Driver driver, GeoPoint point);

	/**
	 * isCustomerPop is true when the rider's pop (bubble) was tapped, false for the rider's marker.
	 */
	public void onCustomerTaped(Customer customer, GeoPoint point, boolean isCustomerPop);
}
