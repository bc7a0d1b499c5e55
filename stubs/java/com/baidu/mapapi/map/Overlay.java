// Stands in for the Baidu map SDK's Overlay: a layer a MapView draws and hands taps to.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	/**
	 * A tap at screen point (x, y), which is pt on the map.
	 */
	boolean tap(float x, float y, GeoPoint pt, MapView mapView) {
		return false;
	}
}
