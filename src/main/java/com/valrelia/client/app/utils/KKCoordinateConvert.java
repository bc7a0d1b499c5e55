/*
 * Converts coordinates between Android location objects and the Baidu map SDK's GeoPoint.
 * formatToLocation copies a Baidu fix field by field into an android.location.Location.
 * formatToBaidu picks a conversion from the gps_type label and scales degrees into GeoPoint's
 * integer microdegrees.
 */
package com.valrelia.client.app.utils;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class KKCoordinateConvert {

	private static GeoPoint wgs2Baidu(GeoPoint source) {
		if (source == null) {
			return null;
		}
		return CoordinateConvert.fromWgs84ToBaidu(source);
	}

	private static GeoPoint wgs2Baidu(double lng, double lat) {
		// GeoPoint takes latitude first, in degrees times 1E6 truncated to int; for example, lat
		// 40.5 and lng 116.25 become 40500000 and 116250000.
		return wgs2Baidu(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
	}

	private static GeoPoint gcj2Baidu(GeoPoint source) {
		if (source == null) {
			return null;
		}
		return CoordinateConvert.fromGcjToBaidu(source);
	}

	private static GeoPoint gcj2Baidu(double lng, double lat) {
		return gcj2Baidu(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
	}

	public static Location formatToLocation(BDLocation bd_loc) {
		Location loc = new Location(getBDLocationProvider(bd_loc));
		// The Baidu time string is parsed with this pattern to set the fix time.
		loc.setTime(KKTimeUtil.parseTime("yyyy-MM-dd HH:mm:ss",
				bd_loc.getTime()));
		loc.setBearing(bd_loc.getDirection());
		loc.setSpeed(bd_loc.getSpeed());
		loc.setAccuracy(bd_loc.getRadius());
		loc.setLongitude(bd_loc.getLongitude());
		loc.setLatitude(bd_loc.getLatitude());
		loc.setAltitude(bd_loc.getAltitude());
		return loc;
	}

	private static String getBDLocationProvider(BDLocation bd_loc) {
		// Only a GPS fix is labelled gps; every other location type is reported as network.
		if (bd_loc.getLocType() == BDLocation.TypeGpsLocation) {
			return LocationManager.GPS_PROVIDER;
		}
		return LocationManager.NETWORK_PROVIDER;
	}

	/* format to baidu location */
	public static GeoPoint formatToBaidu(double lng, double lat, String gps_type) {

		// The label comparison ignores case, and a "wgs84" label goes through the WGS-84 to Baidu
		// conversion.
		if ("wgs84".equalsIgnoreCase(gps_type)) {
			return wgs2Baidu(lng, lat);
		}

		// A "baidu" label is routed through the GCJ to Baidu conversion.
		if ("baidu".equalsIgnoreCase(gps_type)) {
			return gcj2Baidu(lng, lat);
		}

		// Any other label, including null, is only scaled to microdegrees and not converted.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/* format to baidu location */
	public static GeoPoint formatToBaidu(double lng, double lat) {
		// Passes a null type, so the point is scaled but not converted.
		return formatToBaidu(lng, lat, null);
	}
}
