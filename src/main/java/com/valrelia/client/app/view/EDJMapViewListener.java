package com.valrelia.client.app.view;

import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.beans.shuttlebus.Driver;

import java.util.List;

/**
 * Told by EDJMapView what happened on its map: the answer to a relocation, a new address, and
 * taps on a driver or on a driver's bubble.
 */
public interface EDJMapViewListener {

	void onNearby(int state, List<Driver> drivers);

	/** The fix that answers EDJMapView.relocation(). */
	void onLocationSuccess(LatLng latLng);

	/** No fix could be had for EDJMapView.relocation(). */
	void onLocationFail();

	void onDriverTaped(RouteDriver driver);

	/** The driver's bubble (EDJMapView.showDriverInfoOverlay) was tapped. */
	void onDriverInfoTaped(RouteDriver driver);

	void onAddressChanged(Address address);
}
