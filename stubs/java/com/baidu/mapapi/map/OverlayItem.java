// Stands in for the Baidu map SDK's OverlayItem: a point with a marker and the marker's anchor.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	GeoPoint mPoint;
	Drawable mMarker;
	// The share of the marker's width and height that sits on the point; by default its bottom centre.
	float mAnchorX = 0.5f;
	float mAnchorY = 1.0f;

	/**
	 * Title and snippet are dropped; the SDK's OverlayItem keeps both.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public void setAnchor(float x, float y) {
		mAnchorX = x;
		mAnchorY = y;
	}

	public void setGeoPoint(GeoPoint point) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
