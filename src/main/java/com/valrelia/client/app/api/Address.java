/*
 * Carries a named place and its coordinates between the screens, the stored profile and the
 * server. Gson writes the fields out as JSON, and the String constructor parses that same shape
 * back, leaving any part it cannot find as null. The coordinates stay as text; getLat, getLng and
 * getPoint parse them only when asked.
 */
package com.valrelia.client.app.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A place: {"name":..,"address":..,"location":{"lat":..,"lng":..}}, coordinates as decimal-degree
 * text. The same shape is sent to and read from the server (Gson writes it, the JSON constructor
 * reads it back).
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	/**
	 * Starts non-null so the setters and the JSON constructor can fill it directly. getLocation
	 * builds a new one if it is ever null.
	 */
	private LatLng location = new LatLng();

	public static class LatLng implements Serializable {
		private static final long serialVersionUID = 1L;

		public String lat;
		public String lng;
	}

	public Address() {
	}

	/**
	 * Reads an address object; text that is not a JSON object leaves the fields empty.
	 */
	public Address(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			name = getString(obj, "name");
			address = getString(obj, "address");
			JSONObject loc = obj.optJSONObject("location");
			if (loc != null) {
				location.lat = getString(loc, "lat");
				location.lng = getString(loc, "lng");
			}
		} catch (JSONException e) {
			// Text that cannot be parsed is only logged. The object keeps a null name and address
			// and an empty location.
			e.printStackTrace();
		}
	}

	private static String getString(JSONObject obj, String key) {
		// isNull is true for a missing key and for JSON null alike. Either case gives null, not
		// the text "null".
		return obj.isNull(key) ? null : obj.optString(key);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public LatLng getLocation() {
		if (location == null) {
			location = new LatLng();
		}
		return location;
	}

	public double getLat() {
		// Throws when lat is missing or not numeric, e.g. for an address read without a location.
		// getLng has the same rule.
		return Double.parseDouble(getLocation().lat);
	}

	public double getLng() {
		return Double.parseDouble(getLocation().lng);
	}

	public com.valrelia.client.app.beans.LatLng getPoint() {
		return new com.valrelia.client.app.beans.LatLng(getLat(), getLng());
	}

	/**
	 * Sets the position from map (Baidu) coordinates, given in decimal degrees.
	 */
	public void setBMLocation(String lat, String lng) {
		getLocation().lat = lat;
		getLocation().lng = lng;
	}
}
