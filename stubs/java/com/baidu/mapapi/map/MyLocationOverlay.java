// Stands in for the Baidu map SDK's MyLocationOverlay: draws the user's position as a dot.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	public enum LocationMode {
		NORMAL
	}

	private LocationMode mMode = LocationMode.NORMAL;
	private LocationData mData;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setLocationMode(LocationMode mode) {
		// Stored but never read; the SDK also has following and compass modes.
		mMode = mode;
	}

	public void setData(LocationData data) {
		mData = data;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (mData == null || (mData.latitude == 0 && mData.longitude == 0)) {
			return;
		}
		GeoPoint pt = new GeoPoint((int) (mData.latitude * 1E6), (int) (mData.longitude * 1E6));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3385FF);
		canvas.drawCircle(mapView.toScreenX(pt), mapView.toScreenY(pt), 10, paint);
	}
}
