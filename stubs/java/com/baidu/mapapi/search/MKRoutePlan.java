// Stands in for the Baidu search SDK's route plan: one or more routes for a trip.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKRoutePlan {
	ArrayList<MKRoute> mRoutes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}
}
