/*
 * Wraps a route's drivers as RouteDriver items in one public field.
 */
package com.valrelia.client.app.beans.shuttlebus.array;

import com.valrelia.client.app.beans.route.RouteDriver;

import java.util.List;

public class DriverList {
	public List<RouteDriver> driverList;
}
