// Stands in for the Baidu map SDK's coordinate converter. The stand-in map draws plain degrees with no
// datum shift, so a point converts to itself.
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateConvert {

	/**
	 * The SDK shifts such points into Baidu's coordinates.
	 */
	public static GeoPoint fromWgs84ToBaidu(GeoPoint source) {
		return new GeoPoint(source.getLatitudeE6(), source.getLongitudeE6());
	}

	public static GeoPoint fromGcjToBaidu(GeoPoint source) {
		return new GeoPoint(source.getLatitudeE6(), source.getLongitudeE6());
	}
}
