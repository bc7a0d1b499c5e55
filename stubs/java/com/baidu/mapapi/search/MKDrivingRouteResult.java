// Stands in for the Baidu search SDK's driving-route result: the plans found.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKDrivingRouteResult {
	ArrayList<MKRoutePlan> mPlans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}
