/*
 * Carries one order with its driver, car and stations as plain fields, read and written through
 * getters and setters. Fields without @SerializedName are matched by Gson under their exact field
 * names, so renaming a field such as plate_number changes the JSON key it is read from. Fields a
 * reply lacks keep Java defaults: null for text, 0 for the counts and status, and 0.0 for lat and
 * lng.
 */
package com.valrelia.client.app.parser.bean;

import com.google.gson.annotations.SerializedName;

/**
 * An order: filled by hand from a query/push reply (JSONParserOrderInfo) and by Gson from the
 * history reply. The driver's name and phone come as "driver_name"/"driver_phone" in both, and
 * as "name"/"phone" too in history rows.
 */
public class OrderInfo extends IBasic {
	private static final long serialVersionUID = 1L;

	/** envelope fields of a push or query reply */
	private String type;
	private String timestamp;
	private String push_msg_id;

	private String order_id;
	/**
	 * A reply without status leaves 0 here, so 0 alone cannot tell a missing status from a real
	 * status 0; status_name holds the matching text when given.
	 */
	private int status;
	private String status_name;
	private String driver_id;
	/**
	 * Gson reads this field from either "name" or "driver_name" and writes it as "name"; if one
	 * object carries both keys, the one that comes later in the JSON wins.
	 */
	@SerializedName(value = "name", alternate = {"driver_name"})
	private String name;
	/**
	 * The same rule as name: read from "phone" or "driver_phone", written as "phone".
	 */
	@SerializedName(value = "phone", alternate = {"driver_phone"})
	private String phone;
	private String plate_number;
	private String car_model;
	private String pic;
	private int level;
	private int car_count;
	private int on_car_count;
	/**
	 * lat and lng are doubles here, unlike the text coordinates of Station and Positon, and an
	 * absent position reads as 0.0, 0.0.
	 */
	private double lat;
	private double lng;
	/**
	 * distance, duration and order_time are kept as the text received, with no unit or format
	 * applied here.
	 */
	private String distance;
	private String duration;
	private String order_time;
	private String start_station_name;
	private String end_station_name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getPush_msg_id() {
		return push_msg_id;
	}

	public void setPush_msg_id(String push_msg_id) {
		this.push_msg_id = push_msg_id;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatus_name() {
		return status_name;
	}

	public void setStatus_name(String status_name) {
		this.status_name = status_name;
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

	public String getPlate_number() {
		return plate_number;
	}

	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}

	public String getCar_model() {
		return car_model;
	}

	public void setCar_model(String car_model) {
		this.car_model = car_model;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getCar_count() {
		return car_count;
	}

	public void setCar_count(int car_count) {
		this.car_count = car_count;
	}

	public int getOn_car_count() {
		return on_car_count;
	}

	public void setOn_car_count(int on_car_count) {
		this.on_car_count = on_car_count;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getStart_station_name() {
		return start_station_name;
	}

	public void setStart_station_name(String start_station_name) {
		this.start_station_name = start_station_name;
	}

	public String getEnd_station_name() {
		return end_station_name;
	}

	public void setEnd_station_name(String end_station_name) {
		this.end_station_name = end_station_name;
	}
}
