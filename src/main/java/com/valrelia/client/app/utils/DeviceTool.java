/*
 * Reads device identity and location state from Android's Build values and system services, and
 * can open the system location settings screen.
 */
package com.valrelia.client.app.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valrelia.client.app.KKApplication;

public class DeviceTool {

	public static String getDeviceModel() {
		return Build.MANUFACTURER + "-" + Build.MODEL;
	}

	/**
	 * Returns the Wi-Fi MAC address from the app's WifiManager, or "000000" when there is no
	 * manager, no connection info or only an empty value.
	 */
	public static String getMacAddress() {

		String mac = "";
		WifiManager wifi = (WifiManager) KKApplication.getInstance()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			if (wifiInfo != null) {
				mac = wifiInfo.getMacAddress();
			}

		}
		if (TextUtils.isEmpty(mac)) {
			mac = "000000";
		}

		return mac;
	}

	/**
	 * Manufacturer and SDK are joined with no separator between them: manufacturer X, SDK 23 and
	 * release 6.0 give "X23,6.0".
	 */
	public static String getOsInfo() {
		return Build.MANUFACTURER + Build.VERSION.SDK + ","
				+ Build.VERSION.RELEASE;
	}

    /**
     * Formats the result as manufacturer-model(release); for example, manufacturer X, model Y and
     * release 6.0 give "X-Y(6.0)".
     */
    public static String getDeviceInfo() {
        StringBuilder buffer = new StringBuilder();
        String phoneName = Build.MANUFACTURER +"-"+ Build.MODEL;
        buffer.append(phoneName);
        buffer.append("("+Build.VERSION.RELEASE+")");
        return buffer.toString();
    }

	public static boolean isGpsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// False when no LocationManager is available; otherwise reports whether the GPS provider
		// is enabled.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Opens the system's location settings. */
	public static void gotoGpsSystemSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Required when the context is not an Activity, because starting an activity from such a
		// context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
