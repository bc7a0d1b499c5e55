// Stands in for the Baidu map SDK's MapView: a plain view that keeps its overlays, centre and zoom,
// draws a plain background with the overlays on it, and hands taps to the overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MAX_ZOOM = 19;
	private static final int MIN_ZOOM = 3;
	private static final int BACKGROUND = 0xFFF2EFE9;

	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapController mController;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private float mZoom = 12;
	boolean mClickEnabled = true;
	private float mDownX;
	private float mDownY;

	public MapView(Context context) {
		super(context);
		mController = new MapController(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mController = new MapController(this);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public float getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/**
	 * Ignored here; the SDK's view shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void refresh() {
		postInvalidate();
	}

	/**
	 * Empty here, as are onPause and destroy, while the SDK's view runs its map rendering through
	 * them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("map_center_lat", mCenter.getLatitudeE6());
		outState.putInt("map_center_lng", mCenter.getLongitudeE6());
		outState.putFloat("map_zoom", mZoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.containsKey("map_zoom")) {
			mCenter = new GeoPoint(state.getInt("map_center_lat"), state.getInt("map_center_lng"));
			mZoom = state.getFloat("map_zoom");
			refresh();
		}
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		refresh();
	}

	void setZoom(float zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		refresh();
	}

	/**
	 * A plain linear projection around the centre: 256 * 2^zoom pixels span 360 degrees.
	 */
	private double pixelsPerDegree() {
		// The SDK uses a Mercator projection, which stretches latitude away from the equator; here
		// a degree of latitude takes as many pixels as a degree of longitude.
		return 256 * Math.pow(2, mZoom) / 360;
	}

	float toScreenX(GeoPoint pt) {
		return (float) (getWidth() / 2.0 + (pt.getLongitudeE6() - mCenter.getLongitudeE6()) / 1E6 * pixelsPerDegree());
	}

	float toScreenY(GeoPoint pt) {
		return (float) (getHeight() / 2.0 - (pt.getLatitudeE6() - mCenter.getLatitudeE6()) / 1E6 * pixelsPerDegree());
	}

	GeoPoint fromScreen(float x, float y) {
		double lat = mCenter.getLatitudeE6() / 1E6 - (y - getHeight() / 2.0) / pixelsPerDegree();
		double lng = mCenter.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) / pixelsPerDegree();
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this);
		}
	}

	/**
	 * A release close to where the finger went down is a tap: each overlay gets it. The view still
	 * handles the gesture itself, so its click listener fires as usual.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging never pans the map here, unlike the SDK's view; only taps reach the overlays.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && mClickEnabled) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				GeoPoint pt = fromScreen(event.getX(), event.getY());
				for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
					overlay.tap(event.getX(), event.getY(), pt, this);
				}
			}
		}
		super.onTouchEvent(event);
		return true;
	}
}
