/*
 * Serializable record with a nested Destination; both are plain holders with no logic, filled from
 * reply keys named like their fields.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * Another rider near the user ("customerList" of the nearby reply), with the destination the
 * rider set.
 */
public class Customer implements Serializable {
	/**
	 * The outer and nested classes each declare their own serialVersionUID, since each is
	 * serialized as a separate class.
	 */
	private static final long serialVersionUID = 1L;

	private String customer_id;
	private String name;
	private String phone;
	/**
	 * Coordinates are text, not numbers, and must be parsed before the rider can be placed on a
	 * map.
	 */
	private String latitude;
	private String longitude;
	/**
	 * No constructor sets it, so it stays null until filled; check it before reading name or
	 * address.
	 */
	private Destination destination;

	/**
	 * The rider's destination, sent as an address {"name","address","location"}.
	 */
	public static class Destination implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Only name and address are kept; the location part of the sent address has no field here.
		 */
		private String name;
		private String address;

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
	}

	public String getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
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

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}
}
