// Stands in for the Baidu search SDK's route: the points it runs through, in order.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

	/**
	 * The route runs from start through each step's points to end; null points and steps are skipped.
	 */
	public void customizeRoute(GeoPoint start, GeoPoint end, GeoPoint[][] steps) {
		mPoints = new ArrayList<GeoPoint>();
		if (start != null) {
			mPoints.add(start);
		}
		if (steps != null) {
			for (GeoPoint[] step : steps) {
				if (step != null) {
					for (GeoPoint pt : step) {
						if (pt != null) {
							mPoints.add(pt);
						}
					}
				}
			}
		}
		if (end != null) {
			mPoints.add(end);
		}
	}

	public List<GeoPoint> getPoints() {
		return mPoints;
	}
}
