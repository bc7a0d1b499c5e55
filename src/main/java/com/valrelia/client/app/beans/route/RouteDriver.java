/*
 * Read-only driver and car data for a route, except latitude and longitude. Their setters let the
 * car's position change in place without rebuilding the object.
 */
package com.valrelia.client.app.beans.route;

import java.io.Serializable;

/**
 * A driver's car on a route: its position, free seats and distance (km) from the rider.
 */
public class RouteDriver implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The primitive ids are never null, unlike the boxed fields below.
	 */
	private int id;
	private int routeId;
	private String name;
	private String carNumber;
	private String carPicture;
	private Float star;
	private String bstationName;
	private String estationName;
	private Double distance;
	/**
	 * Boxed, like the other optional numbers here, so it is null when no value was set.
	 */
	private Integer leftNumber;
	private Double latitude;
	private Double longitude;

	public int getId() {
		return id;
	}

	public int getRouteId() {
		return routeId;
	}

	public String getName() {
		return name;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public String getCarPicture() {
		return carPicture;
	}

	public Float getStar() {
		return star;
	}

	public String getBstationName() {
		return bstationName;
	}

	public String getEstationName() {
		return estationName;
	}

	public Double getDistance() {
		return distance;
	}

	public Integer getLeftNumber() {
		return leftNumber;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
