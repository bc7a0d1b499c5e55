/*
 * Fits a Baidu MapView to a set of stations by finding the bounding box of their coordinates,
 * centring on its middle and deriving a whole zoom level from how many pixels each degree must
 * take.
 */
package com.valrelia.client.app.utils;

import android.util.DisplayMetrics;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.parser.bean.Station;

import java.util.List;

public class MapViewUtils {

	/** share of the map's width and height the stations may take, so the end markers stay inside */
	private static final double FILL = 0.7;

	/**
	 * Centres the map on the stations and picks the largest zoom at which all of them fit, taking
	 * 256 * 2^zoom pixels for 360 degrees. Station coordinates are decimal-degree strings.
	 */
	public static void scaleByPoints(MapView mapView, List<Station> stations) {
		if (mapView == null || stations == null || stations.isEmpty()) {
			return;
		}
		// The bounds start at opposite extremes so that the first station sets all four.
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (Station station : stations) {
			double lat = Double.parseDouble(station.getLat());
			double lng = Double.parseDouble(station.getLng());
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLng = Math.min(minLng, lng);
			maxLng = Math.max(maxLng, lng);
		}

		MapController controller = mapView.getController();
		// GeoPoint takes microdegrees, so the middle is scaled by 1E6 and truncated to int.
		controller.animateTo(new GeoPoint((int) ((minLat + maxLat) / 2 * 1E6),
				(int) ((minLng + maxLng) / 2 * 1E6)));

		int width = mapView.getWidth();
		int height = mapView.getHeight();
		// A view not yet laid out reports 0 width or height, so the display's full size is used
		// instead.
		if (width <= 0 || height <= 0) {
			DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		// A span of 0 (one station, or all on a line) gives an infinite zoom, held to the maximum below.
		double zoomLat = log2(360 * height * FILL / (256 * (maxLat - minLat)));
		double zoomLng = log2(360 * width * FILL / (256 * (maxLng - minLng)));
		// Example: 756 px of width over a 0.1 degree span gives log2(10631) ≈ 13.4, while the
		// height allows 15.2; the smaller is floored to 13 so both spans fit.
		double zoom = Math.floor(Math.min(zoomLat, zoomLng));
		zoom = Math.max(mapView.getMinZoomLevel(), Math.min(mapView.getMaxZoomLevel(), zoom));
		controller.setZoom((float) zoom);
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
