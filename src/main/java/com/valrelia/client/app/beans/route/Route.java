/*
 * Read-only route data with no setters. Because it is Serializable, it is passed whole as the
 * "route" Intent extra when a route is tapped in the all-routes list.
 */
package com.valrelia.client.app.beans.route;

import java.io.Serializable;

/**
 * A shuttle route: its first and last station, the cars on it and its fare.
 */
public class Route implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String bstationName;
	private String estationName;
	private Integer driverCount;
	private Double amount;

	public int getId() {
		return id;
	}

	public String getBstationName() {
		return bstationName;
	}

	public String getEstationName() {
		return estationName;
	}

	public Integer getDriverCount() {
		return driverCount;
	}

	public Double getAmount() {
		return amount;
	}
}
