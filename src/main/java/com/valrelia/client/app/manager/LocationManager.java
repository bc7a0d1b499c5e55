/*
 * Not Android's LocationManager: these static helpers read the latest fix and address that
 * KKApplication keeps and build a new Address from them on every call. getLat and getLng turn the
 * missing case into "0", so callers can always parse a number.
 */
package com.valrelia.client.app.manager;

import android.location.Location;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.Address;

/**
 * The rider's position as the program knows it: the latest fix that location.LocationService
 * took from location.KKLocationManager and kept in KKApplication, with its address.
 */
public class LocationManager {

	/**
	 * The latest fix with the address that came with it, or null before any fix.
	 */
	public static Address getAddress() {
		Location loc = KKApplication.getInstance().getLastKownLocation();
		if (loc == null) {
			return null;
		}
		Address address = new Address();
		// The stored address string serves as both the name and the full address.
		address.setName(KKApplication.getInstance().getAddress());
		address.setAddress(KKApplication.getInstance().getAddress());
		address.setBMLocation(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
		return address;
	}

	/** The latest fix's latitude as text; "0" before any fix, as the program stores none. */
	public static String getLat() {
		Address address = getAddress();
		// QuickOrderManager parses this value, so before any fix an order is sent from 0, 0.
		return address == null ? "0" : address.getLocation().lat;
	}

	/** The latest fix's longitude as text; "0" before any fix. */
	public static String getLng() {
		Address address = getAddress();
		return address == null ? "0" : address.getLocation().lng;
	}

	/**
	 * Starts the program's location updates (its position service), as its main screen does.
	 */
	public static void startLocService() {
		KKApplication.getInstance().startUpLoad();
	}
}
