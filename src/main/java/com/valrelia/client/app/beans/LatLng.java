/*
 * An immutable point: both coordinates are final and set only by the constructor, so a LatLng
 * never changes.
 */
package com.valrelia.client.app.beans;

import java.io.Serializable;

/**
 * A point on the map in decimal degrees (map coordinates).
 */
public class LatLng implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
