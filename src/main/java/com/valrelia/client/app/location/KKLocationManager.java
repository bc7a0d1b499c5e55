/*
 * Produces the app's location fixes from Android's GPS and network providers through one shared
 * instance. Every fix, whether from an update or from the last known one, goes through onLocation,
 * which asks MKSearch for its address and only then hands a BDLocation to the single listener.
 * init must run before updateLocOption does anything; release stops the updates and drops the
 * system service so that init can start again. Update callbacks come on the main thread, because
 * the updates are requested with the main looper.
 */
package com.valrelia.client.app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.utils.KKTimeUtil;
import com.valrelia.client.app.utils.LogUtil;

/**
 * Takes fixes from the GPS and network providers of Android's LocationManager, adds the address
 * that reverse geocoding (MKSearch) gives, and hands each on to its listener as a BDLocation.
 */
public class KKLocationManager {

	/** the code Baidu's location SDK reports when no fix can be had */
	private static final int LOC_FAILED = 62;

	/** time between fixes while the app is in front, and while it is not */
	private static final long SCAN_SPAN_FOREGROUND = 5000;
	/**
	 * The background span is twelve times the foreground one, so a fix comes once a minute instead
	 * of every five seconds.
	 */
	private static final long SCAN_SPAN_BACKGROUND = 60000;

	private static final String[] PROVIDERS = new String[] { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private static KKLocationManager instance;

	private LocationManager mLocationManager;
	/**
	 * Only one listener is kept, and setListener replaces it; a fix that arrives with none set is
	 * dropped after its address lookup.
	 */
	private KKLocListener mListener;
	/**
	 * True only while updates are registered with at least one provider; it guards init against a
	 * second registration.
	 */
	private boolean started;
	/**
	 * The span the current registration uses, so updateLocOption can tell whether the foreground
	 * state has changed since.
	 */
	private long mScanSpan;

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private KKLocationManager() {
	}

	public static synchronized KKLocationManager getInstance() {
		if (instance == null) {
			instance = new KKLocationManager();
		}
		return instance;
	}

	public void setListener(KKLocListener listener) {
		mListener = listener;
	}

	/**
	 * Starts the updates and hands on the newest fix already known; tells the listener it failed
	 * when no provider can be used. A second call while started does nothing.
	 */
	public void init() {
		if (started) {
			return;
		}
		mScanSpan = getScanSpan();
		// When neither provider exists or both refuse for lack of permission, started stays false,
		// so a later init tries again.
		started = requestUpdates();
		if (!started) {
			if (mListener != null) {
				mListener.onBDLocationFailed(LOC_FAILED);
			}
			return;
		}
		// The last known fix is handed on at once, so the listener need not wait a full span for
		// the first update.
		requestLocAddr();
	}

	/**
	 * Renews the updates when the app went to or came back from the background, so fixes come
	 * less often while nobody looks at them.
	 */
	public void updateLocOption() {
		if (!started) {
			return;
		}
		long span = getScanSpan();
		// A new interval is applied by removing the listener and registering it again with the new
		// span; with the same span nothing is redone.
		if (span != mScanSpan) {
			mScanSpan = span;
			getLocationManager().removeUpdates(mLocationListener);
			requestUpdates();
		}
	}

	/**
	 * Hands on the newest fix the providers know, with its address, without waiting for the next
	 * update.
	 */
	public void requestLocAddr() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location loc = getLocationManager().getLastKnownLocation(provider);
				// Of the providers' last fixes, the one with the latest time wins: a network fix
				// from 10 s ago beats a GPS fix from 5 min ago, even if it is less exact.
				if (loc != null && (newest == null || loc.getTime() > newest.getTime())) {
					newest = loc;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			}
		}
		if (newest != null) {
			onLocation(newest);
		}
	}

	public void release() {
		if (started) {
			getLocationManager().removeUpdates(mLocationListener);
			started = false;
		}
		// Dropping the service makes getLocationManager fetch it again on the next init.
		mLocationManager = null;
	}

	private LocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) KKApplication.getInstance().getSystemService(
					Context.LOCATION_SERVICE);
		}
		return mLocationManager;
	}

	private long getScanSpan() {
		return KKApplication.getInstance().isAppOnForeground() ? SCAN_SPAN_FOREGROUND
				: SCAN_SPAN_BACKGROUND;
	}

	/**
	 * Asks each provider the device has for updates on the main thread; true when at least one
	 * accepted.
	 */
	private boolean requestUpdates() {
		boolean requested = false;
		LocationManager lm = getLocationManager();
		for (String provider : PROVIDERS) {
			// A provider the device lacks is skipped, since asking it for updates would throw.
			if (!lm.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				// A minimum distance of 0 means updates come on time alone, at most every
				// mScanSpan milliseconds.
				lm.requestLocationUpdates(provider, mScanSpan, 0, mLocationListener,
						Looper.getMainLooper());
				requested = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return requested;
	}

	/**
	 * Reverse-geocodes the fix and hands it on when the address has come (without one when
	 * there is none).
	 */
	private void onLocation(Location location) {
		LogUtil.d("LOCATION", "fix from " + location.getProvider());
		final BDLocation bd = toBDLocation(location);
		// Each fix gets a new MKSearch, so each answer reaches its own BDLocation through the
		// closure.
		MKSearch search = new MKSearch();
		search.init(KKApplication.getInstance().getBmapManager(), new AddrListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo result, int iError) {
				if (iError == 0 && result != null) {
					bd.setAddrStr(result.strAddr);
				}
				if (mListener != null) {
					mListener.onGetBDLocation(bd);
				}
			}
		});
		// MKSearch takes microdegrees as ints, so latitude 31.2304 becomes 31230400; the cast cuts
		// off the rest rather than rounding.
		search.reverseGeocode(new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6)));
	}

	private static BDLocation toBDLocation(Location location) {
		BDLocation bd = new BDLocation();
		bd.setLatitude(location.getLatitude());
		bd.setLongitude(location.getLongitude());
		bd.setAltitude(location.getAltitude());
		bd.setSpeed(location.getSpeed());
		bd.setDirection(location.getBearing());
		bd.setRadius(location.getAccuracy());
		// Location's time is in epoch milliseconds; it is turned into text in the pattern's form.
		bd.setTime(KKTimeUtil.getTime("yyyy-MM-dd HH:mm:ss", location.getTime()));
		// Any provider other than GPS is marked as a network fix.
		bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		return bd;
	}

	/**
	 * A search listener that only waits for the reverse-geocode answer.
	 */
	private static abstract class AddrListener implements MKSearchListener {

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		}
	}
}
