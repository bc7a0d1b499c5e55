// Stands in for the Baidu map SDK's MapController: moves the centre and sets the zoom of its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(float zoom) {
		mMapView.setZoom(zoom);
	}

	public void animateTo(GeoPoint pt) {
		// Jumps at once; the SDK animates the move.
		mMapView.setCenter(pt);
	}

	/**
	 * Whether taps on the map reach the overlays.
	 */
	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}
}
