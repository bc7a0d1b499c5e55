/*
 * A Baidu map overlay that marks a route's start and end points with markers drawn from a layout
 * showing each place name. updateLocaiton builds one item per node with createLocationItem and
 * adds start then end. It then asks the map to redraw. Each marker is a bitmap rendered from a
 * view, because the overlay takes drawables rather than live views. createItem and createBitmap
 * make markers from the fixed start or end images instead of a name.
 */
package com.valrelia.client.app.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKPlanNode;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.utils.UtilsView;

public class LocationOverlayItem extends ItemizedOverlay<OverlayItem> {

	private MapView mMapView;

	public LocationOverlayItem(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		this.mMapView = mapView;
	}

	public void updateLocaiton(MKPlanNode starPlanNode, String startName, MKPlanNode endPlanNode, String endName) {
		// If the start item throws, for example on a null plan node, the end item is skipped as
		// well. The exception is only printed.
		try {
			OverlayItem startLocationItem = createLocationItem(starPlanNode, startName);
			addItem(startLocationItem);

			OverlayItem endLocationItem = createLocationItem(endPlanNode, endName);
			addItem(endLocationItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The refresh runs even after a failure, so any item already added still appears.
		if (mMapView != null) {
			mMapView.refresh();
		}
	}

	private Bitmap createBitmap(boolean isStart) {
		View layoutOverlay = new View(KKApplication.getInstance());
		layoutOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (isStart) {
			layoutOverlay.setBackgroundResource(R.drawable.location_start);
		} else {
			layoutOverlay.setBackgroundResource(R.drawable.location_end);
		}
		return UtilsView.convertViewToBitmap(layoutOverlay);
	}

	private Bitmap createLocationBitmap(String locaitonName) {
		// Inflated with no parent, so layout params are set explicitly before the view is turned
		// into a bitmap.
		View layoutOverlay = LayoutInflater.from(KKApplication.getInstance()).inflate(R.layout.overlay_location, null);
		TextView textView = (TextView) layoutOverlay.findViewById(R.id.locaiton_name);
		textView.setText(locaitonName);

		layoutOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return UtilsView.convertViewToBitmap(layoutOverlay);
	}

	private OverlayItem createItem(MKPlanNode planNode, boolean isStart) {
		OverlayItem item = new OverlayItem(planNode.pt, "", "");
		BitmapDrawable mark = new BitmapDrawable(createBitmap(isStart));
		item.setMarker(mark);
		return item;
	}

	private OverlayItem createLocationItem(MKPlanNode planNode, String locationName) {
		OverlayItem item = new OverlayItem(planNode.pt, "", "");
		BitmapDrawable mark = new BitmapDrawable(createLocationBitmap(locationName));
		// Anchor fractions of (0, 0.5) put the bitmap's left edge, halfway down, on the point, so
		// the name label extends to the right of the location.
		item.setAnchor(0.0f, 0.5f);
		item.setGeoPoint(planNode.pt);
		item.setMarker(mark);
		return item;
	}
}
