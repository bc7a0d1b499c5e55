/*
 * Wraps routes; LookAllRoutesFragment replaces a null list with an empty one.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.beans.route.Route;

import java.util.List;

public class RouteList {
	public List<Route> routeList;
}
