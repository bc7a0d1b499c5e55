/*
 * Holds one stop of a route: its id, name and text coordinates. MapViewUtils.scaleByPoints and
 * EDJMapView parse lat and lng with Double.parseDouble, so both must be numeric text there or the
 * parse throws.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * A stop of a route; lat/lng are decimal degrees as text.
 */
public class Station implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String lat;
	private String lng;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
