/*
 * Holds a driver's position as two text fields; callers must parse them, for example with
 * Double.parseDouble, before using them as numbers.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * A driver's position, {"lat":..,"lng":..}, decimal degrees as text.
 */
public class Positon implements Serializable {
	private static final long serialVersionUID = 1L;

	private String lat;
	private String lng;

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
