// Stands in for the Baidu search SDK's MKSearch: answers from the "places" list in stubs/seed.json
// (read from the working directory) and calls its listener back on the main thread.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class MKSearch {
	/** The error code for a search that found nothing. */
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	private MKSearchListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private static class Place {
		String name;
		String address;
		String city;
		String district;
		double lat;
		double lng;
	}

	private static class Seed {
		List<Place> places;
	}

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	/**
	 * The places of stubs/seed.json, or none when the file cannot be read.
	 */
	private static List<Place> loadPlaces() {
		try {
			Reader reader = new InputStreamReader(new FileInputStream("stubs/seed.json"), "UTF-8");
			try {
				Seed seed = new Gson().fromJson(reader, Seed.class);
				if (seed != null && seed.places != null) {
					return seed.places;
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Place>();
	}

	/**
	 * Answers with the city, district and address of the place nearest to pt.
	 */
	public int reverseGeocode(GeoPoint pt) {
		final MKAddrInfo result = new MKAddrInfo();
		Place nearest = null;
		double best = Double.MAX_VALUE;
		double lat = pt.getLatitudeE6() / 1E6;
		double lng = pt.getLongitudeE6() / 1E6;
		double lngScale = Math.cos(Math.toRadians(lat));
		// The nearest seeded place answers; the SDK sends the exact point to Baidu's geocoding
		// service.
		for (Place place : loadPlaces()) {
			double dLat = place.lat - lat;
			double dLng = (place.lng - lng) * lngScale;
			if (dLat * dLat + dLng * dLng < best) {
				best = dLat * dLat + dLng * dLng;
				nearest = place;
			}
		}
		final int error;
		if (nearest != null) {
			result.strAddr = nearest.address;
			result.addressComponents.city = nearest.city;
			result.addressComponents.district = nearest.district;
			error = 0;
		} else {
			error = ERROR_RESULT_NOT_FOUND;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetAddrResult(result, error);
				}
			}
		});
		return 0;
	}

	/**
	 * Answers with the places in the city whose name holds the keyword, or a null result when none does.
	 */
	public int poiSearchInCity(String city, String key) {
		final MKPoiResult result = new MKPoiResult();
		if (key != null && key.length() > 0) {
			for (Place place : loadPlaces()) {
				// A plain substring match over the seed; the SDK sends the keyword search to
				// Baidu's servers.
				if (place.name != null && place.name.contains(key) && (city == null || city.equals(place.city))) {
					MKPoiInfo info = new MKPoiInfo();
					info.name = place.name;
					info.address = place.address;
					info.pt = new GeoPoint((int) (place.lat * 1E6), (int) (place.lng * 1E6));
					result.getAllPoi().add(info);
				}
			}
		}
		final boolean found = result.getAllPoi().size() > 0;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetPoiResult(found ? result : null, 0, found ? 0 : ERROR_RESULT_NOT_FOUND);
				}
			}
		});
		return 0;
	}

	/**
	 * Answers with one plan of one route from start through the waypoints to end. Without a start or
	 * end point it returns -1 and does not answer.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end, List<MKWpNode> wayPoints) {
		// Nodes need coordinates here and the cities are ignored; the SDK also takes nodes given
		// by name in a city.
		if (start == null || start.pt == null || end == null || end.pt == null) {
			return -1;
		}
		GeoPoint[][] steps = new GeoPoint[wayPoints == null ? 0 : wayPoints.size()][];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = new GeoPoint[] { wayPoints.get(i).pt };
		}
		// Straight hops between the given points; the SDK answers with the road path Baidu plans.
		MKRoute route = new MKRoute();
		route.customizeRoute(start.pt, end.pt, steps);
		MKRoutePlan plan = new MKRoutePlan();
		plan.mRoutes.add(route);
		final MKDrivingRouteResult result = new MKDrivingRouteResult();
		result.mPlans.add(plan);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetDrivingRouteResult(result, 0);
				}
			}
		});
		return 0;
	}
}
