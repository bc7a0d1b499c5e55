// Stands in for the Baidu map SDK's RouteOverlay: draws a route as a line through its points.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

public class RouteOverlay extends Overlay {
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (mRoute == null) {
			return;
		}
		// Only a plain line is drawn; the SDK's RouteOverlay also marks the start and end.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3A8AE6);
		paint.setStrokeWidth(8);
		List<GeoPoint> points = mRoute.getPoints();
		for (int i = 1; i < points.size(); i++) {
			canvas.drawLine(mapView.toScreenX(points.get(i - 1)), mapView.toScreenY(points.get(i - 1)),
					mapView.toScreenX(points.get(i)), mapView.toScreenY(points.get(i)), paint);
		}
	}
}
