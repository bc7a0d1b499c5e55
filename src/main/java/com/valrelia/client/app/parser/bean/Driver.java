/*
 * Plain Serializable holder of a nearby or polled driver. parsePoll is its only logic: it copies
 * the identity and position fields of a DriverInRoute.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * A driver near the user ("driverList" of the nearby reply); coordinates are decimal degrees as
 * text.
 */
public class Driver implements Serializable {
	private static final long serialVersionUID = 1L;

	private String driver_id;
	private String name;
	private String phone;
	private String pic;
	private String latitude;
	private String longitude;

	/**
	 * Builds the driver of a polled order from the route's driver; null when there is none.
	 */
	public static Driver parsePoll(DriverInRoute d) {
		// Null in, null out, so an order without a driver yields a null Driver rather than an
		// empty one.
		if (d == null) {
			return null;
		}
		Driver driver = new Driver();
		// The route driver's id becomes driver_id; its counts, accept rate and car are dropped,
		// since Driver has no fields for them.
		driver.setDriver_id(d.getId());
		driver.setName(d.getName());
		driver.setPhone(d.getPhone());
		driver.setPic(d.getPic());
		// Coordinates are copied as the same text, with no parsing or checks.
		driver.setLatitude(d.getLatitude());
		driver.setLongitude(d.getLongitude());
		return driver;
	}

	public String getDriver_id() {
		return driver_id;
	}

	public void setDriver_id(String driver_id) {
		this.driver_id = driver_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
