/*
 * Plain Serializable holder filled from a route driver's car_info object. It has only getters and
 * setters with no checks, so every field may be null.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * The car of a route driver ("car_info"); the seat counts are numbers as text.
 */
public class Car implements Serializable {
	/**
	 * Kept at 1 so serialized copies stay readable as long as the fields keep their names and
	 * types.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Field names match the reply's keys, which the parser maps onto them.
	 */
	private String car_number;
	private String pic;
	private String site_count;
	private String site_count_used;

	public String getCar_number() {
		return car_number;
	}

	public void setCar_number(String car_number) {
		this.car_number = car_number;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getSite_count() {
		return site_count;
	}

	public void setSite_count(String site_count) {
		this.site_count = site_count;
	}

	public String getSite_count_used() {
		return site_count_used;
	}

	public void setSite_count_used(String site_count_used) {
		this.site_count_used = site_count_used;
	}
}
