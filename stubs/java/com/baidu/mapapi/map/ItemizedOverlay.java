// Stands in for the Baidu map SDK's ItemizedOverlay: a layer of items, each drawn as its marker (or the
// default marker) at its point; a tap on a marker calls onTap(index), a tap elsewhere onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public boolean removeItem(Item item) {
		return mItems.remove(item);
	}

	public boolean removeAll() {
		mItems.clear();
		return true;
	}

	/**
	 * A copy of the items, in the order they were added.
	 */
	public ArrayList<Item> getAllItem() {
		return new ArrayList<Item>(mItems);
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}

	/**
	 * Where the item's marker lies on the screen, or null when it has no point or marker.
	 */
	private Rect markerBounds(OverlayItem item, MapView mapView) {
		Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
		if (item.mPoint == null || marker == null) {
			return null;
		}
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		int left = (int) (mapView.toScreenX(item.mPoint) - w * item.mAnchorX);
		int top = (int) (mapView.toScreenY(item.mPoint) - h * item.mAnchorY);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (Item item : getAllItem()) {
			Rect bounds = markerBounds(item, mapView);
			if (bounds != null) {
				Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
				marker.setBounds(bounds);
				marker.draw(canvas);
			}
		}
	}

	/**
	 * Picks, of the items whose marker lies under (x, y), the one whose point is nearest.
	 */
	@Override
	boolean tap(float x, float y, GeoPoint pt, MapView mapView) {
		int nearest = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < mItems.size(); i++) {
			OverlayItem item = mItems.get(i);
			Rect bounds = markerBounds(item, mapView);
			if (bounds != null && bounds.contains((int) x, (int) y)) {
				double dx = mapView.toScreenX(item.mPoint) - x;
				double dy = mapView.toScreenY(item.mPoint) - y;
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = i;
				}
			}
		}
		if (nearest >= 0) {
			return onTap(nearest);
		}
		return onTap(pt, mapView);
	}
}
