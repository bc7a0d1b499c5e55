/*
 * Holds the nearby reply as two lists, the drivers and the other riders. Both fields start as
 * null, not as empty lists, so readers must check for null before iterating.
 */
package com.valrelia.client.app.parser.bean;

import java.util.ArrayList;

/**
 * Reply of the nearby request: the drivers and the other riders around the user.
 */
public class NearByInfo extends IBasic {
	private static final long serialVersionUID = 1L;

	private ArrayList<Driver> driverList;
	private ArrayList<Customer> customerList;

	public ArrayList<Driver> getDriverList() {
		return driverList;
	}

	public void setDriverList(ArrayList<Driver> driverList) {
		this.driverList = driverList;
	}

	public ArrayList<Customer> getCustomerList() {
		return customerList;
	}

	public void setCustomerList(ArrayList<Customer> customerList) {
		this.customerList = customerList;
	}
}
