/*
 * Serializable holder of one route driver as parsed. Driver.parsePoll copies its id, name, phone,
 * picture and position into a Driver, while the figures and the car stay here.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * A driver as listed in a route ("driver" array), with the car and the driver's figures.
 */
public class DriverInRoute implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Named id here but driver_id in Driver; parsePoll maps one to the other.
	 */
	private String id;
	private String name;
	private String phone;
	private String pic;
	private String latitude;
	private String longitude;
	/**
	 * all_count and order_accept_rate are text, as the reply sends them, and must be parsed before
	 * any arithmetic.
	 */
	private String all_count;
	private String order_accept_rate;
	/**
	 * No constructor sets it, so it is null until filled; check it before reading the car's
	 * fields.
	 */
	private Car car_info;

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

	public String getAll_count() {
		return all_count;
	}

	public void setAll_count(String all_count) {
		this.all_count = all_count;
	}

	public String getOrder_accept_rate() {
		return order_accept_rate;
	}

	public void setOrder_accept_rate(String order_accept_rate) {
		this.order_accept_rate = order_accept_rate;
	}

	public Car getCar_info() {
		return car_info;
	}

	public void setCar_info(Car car_info) {
		this.car_info = car_info;
	}
}
