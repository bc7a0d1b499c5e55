/*
 * Lays the Baidu MapView out with a relocation button and stacks its overlays in a fixed order:
 * route, stations, the rider's position once shown, drivers with at most one bubble, and the
 * order's driver. Positions arrive through update(), which runs while this view is registered
 * through KKApplication.addLocObserver, that is, between onResume and onPause. A relocation is a
 * flag plus a timeout runnable on the main-thread handler: whichever comes first, the next fix or
 * the timeout, reports to the listener and cancels the other. Drags are taken from the map in
 * onInterceptTouchEvent and turned into centre moves in onTouchEvent.
 */
package com.valrelia.client.app.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.location.KKLocation;
import com.valrelia.client.app.location.KKLocationManager;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.parser.bean.Station;
import com.valrelia.client.app.utils.MapViewUtils;
import com.valrelia.client.app.utils.UtilsView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The second version's map: the Baidu map with the rider's position, the drivers as cars, a
 * driver's bubble, the order's driver and a route through its stations, and a relocation button.
 * Its fixes are the program's: location.LocationService keeps each one in KKApplication, which
 * this view observes while resumed. relocation() asks for a fresh fix and answers through the
 * listener.
 */
public class EDJMapView extends FrameLayout implements Observer {

	/** Told when a relocation starts. */
	public interface LocationCallBack {
		void onLocationCallBack();
	}

	/** An order waiting for the fix that relocation() brings (the route detail's booking). */
	public interface LocationForCreateOrder {
		void onLocationForCreateOrder(LatLng latLng);
	}

	/** A boarding confirmation waiting for the fix that relocation() brings. */
	public interface LocationForConfirmAboard {
		void onLocationForConfirmAboard(LatLng latLng);
	}

	/** The home map: its drivers and their bubbles answer taps. Until a type is set the map only shows. */
	public static final int VIEW_TYPE_HOME = 0;

	/**
	 * The initial zoom level set in the constructor; planRoute's fitting replaces it.
	 */
	private static final float ZOOM = 14;
	/** how long relocation() waits for a fix before it fails */
	private static final long LOCATE_TIMEOUT = 15000;

	private final MapView mMapView;
	private final View mBtnRelocation;
	private final Drawable mCarMarker;
	private final RouteOverlay mRouteOverlay;
	private final LocationOverlayItem mStationOverlay;
	private final MyLocationOverlay mLocationOverlay;
	/**
	 * One LocationData shared with mLocationOverlay: update() and showLocationOverlay() change its
	 * fields in place and then refresh the map.
	 */
	private final LocationData mLocationData = new LocationData();
	private final DriverOverlay mDriverOverlay;
	private final ItemizedOverlay<OverlayItem> mOrderDriverOverlay;
	/**
	 * The single bubble item inside mDriverOverlay, or null when none is shown; it is kept so the
	 * next bubble can replace it.
	 */
	private KKOverlayItem mBubble;

	private EDJMapViewListener mListener;
	private LocationCallBack mLocationCallBack;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * True from relocation() until a fix, the timeout or onPause ends it.
	 */
	private boolean mLocating;
	/**
	 * The last address passed to onAddressChanged; it is null at first, so the first non-empty
	 * address is always reported.
	 */
	private String mLastAddress;

	private boolean mScrollEnabled = true;
	/**
	 * Set once a move passes the touch slop after a down; only the next down clears it.
	 */
	private boolean mDragging;
	/**
	 * The last finger position, so each move pans by the distance since the previous event.
	 */
	private float mLastX;
	private float mLastY;

	/**
	 * The timeout of relocation(), also posted at once when no provider is on; the mLocating check
	 * makes it do nothing when a fix has already answered.
	 */
	private final Runnable mLocateFailed = new Runnable() {
		@Override
		public void run() {
			if (mLocating) {
				mLocating = false;
				if (mListener != null) {
					mListener.onLocationFail();
				}
			}
		}
	};

	public EDJMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.edj_map_view, this);
		mMapView = (MapView) findViewById(R.id.edj_map);
		mMapView.getController().setZoom(ZOOM);
		mMapView.getController().enableClick(false);
		mBtnRelocation = findViewById(R.id.btn_relocation);
		mBtnRelocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relocation();
			}
		});

		mCarMarker = getResources().getDrawable(R.drawable.car);
		mRouteOverlay = new RouteOverlay(context instanceof Activity ? (Activity) context : null, mMapView);
		mStationOverlay = new LocationOverlayItem(getResources().getDrawable(R.drawable.icon), mMapView);
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		mLocationOverlay.setData(mLocationData);
		mDriverOverlay = new DriverOverlay();
		mOrderDriverOverlay = new ItemizedOverlay<OverlayItem>(mCarMarker, mMapView);
		mMapView.getOverlays().add(mRouteOverlay);
		mMapView.getOverlays().add(mStationOverlay);
		mMapView.getOverlays().add(mDriverOverlay);
		mMapView.getOverlays().add(mOrderDriverOverlay);
	}

	public void setListener(EDJMapViewListener listener) {
		mListener = listener;
	}

	public void setLocationCallBack(LocationCallBack callBack) {
		mLocationCallBack = callBack;
	}

	public View getBtnRelocation() {
		return mBtnRelocation;
	}

	public void onResume() {
		mMapView.onResume();
		KKApplication.getInstance().addLocObserver(this);
	}

	/** Fixes are no longer followed; a relocation under way is dropped. */
	public void onPause() {
		mMapView.onPause();
		KKApplication.getInstance().removeLocObserver(this);
		mHandler.removeCallbacks(mLocateFailed);
		mLocating = false;
	}

	public void onDestroy() {
		// Calls onPause first, so the observer and any pending timeout are gone before the map is
		// destroyed.
		onPause();
		mMapView.destroy();
	}

	/**
	 * Asks the program for a fresh fix. The listener gets onLocationSuccess with the next fix, or
	 * onLocationFail when no provider is on or no fix came in time.
	 */
	public void relocation() {
		if (mLocationCallBack != null) {
			mLocationCallBack.onLocationCallBack();
		}
		// A second call cancels the earlier timeout, so a new 15 s window starts instead of two
		// running. Example: taps at 0 s and 10 s with no fix give one onLocationFail at 25 s.
		mHandler.removeCallbacks(mLocateFailed);
		mLocating = true;
		android.location.LocationManager lm = (android.location.LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// With neither the GPS nor the network provider on, no fix can come, so failure is
		// reported at once.
		if (!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				&& !lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			// Posted rather than run, so onLocationFail reaches the listener after relocation()
			// returns.
			mHandler.post(mLocateFailed);
			return;
		}
		LocationManager.startLocService();
		KKLocationManager.getInstance().requestLocAddr();
		mHandler.postDelayed(mLocateFailed, LOCATE_TIMEOUT);
	}

	/**
	 * A fix of the program's: moves the rider's position, tells a new address, and answers a
	 * relocation under way.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// The cast needs the observable to be a KKLocation, and a null location changes nothing.
		Location loc = ((KKLocation) observable).getLocation();
		if (loc == null) {
			return;
		}
		mLocationData.latitude = loc.getLatitude();
		mLocationData.longitude = loc.getLongitude();
		mLocationData.direction = loc.getBearing();
		mMapView.refresh();

		Address address = LocationManager.getAddress();
		// Only a non-empty address that differs from the last one reported reaches
		// onAddressChanged, so repeated fixes at one place report it once.
		if (mListener != null && address != null && address.getAddress() != null
				&& address.getAddress().length() > 0 && !address.getAddress().equals(mLastAddress)) {
			mLastAddress = address.getAddress();
			mListener.onAddressChanged(address);
		}
		// The first non-null fix after relocation() answers it, and the timeout is cancelled so
		// onLocationFail cannot follow.
		if (mLocating) {
			mLocating = false;
			mHandler.removeCallbacks(mLocateFailed);
			if (mListener != null) {
				mListener.onLocationSuccess(new LatLng(loc.getLatitude(), loc.getLongitude()));
			}
		}
	}

	/** Shows the rider's position at the latest fix, and at each fix after it. */
	public void showLocationOverlay() {
		Address address = LocationManager.getAddress();
		if (address != null) {
			// Without a known address the overlay keeps its last coordinates, which are 0, 0
			// before any fix.
			mLocationData.latitude = address.getLat();
			mLocationData.longitude = address.getLng();
		}
		if (!mMapView.getOverlays().contains(mLocationOverlay)) {
			// Inserted at index 2, after the route and station overlays and before the drivers;
			// the contains check keeps it from being added twice.
			mMapView.getOverlays().add(2, mLocationOverlay);
		}
		mMapView.refresh();
	}

	public void moveToPoint(LatLng latLng) {
		if (latLng != null) {
			mMapView.getController().animateTo(point(latLng.latitude, latLng.longitude));
		}
	}

	/** VIEW_TYPE_HOME lets the drivers and their bubbles answer taps; other types only show. */
	public void setViewType(int type) {
		mMapView.getController().enableClick(type == VIEW_TYPE_HOME);
	}

	/** Whether a finger's drag moves the map. Taps reach the map either way. */
	public void setEnableMapScroll(boolean enable) {
		mScrollEnabled = enable;
	}

	/** Draws the drivers that have a position as cars, and closes a bubble. */
	public void updateDriverOverlay(List<RouteDriver> drivers) {
		// removeAll also removes any bubble, so mBubble is cleared along with it.
		mDriverOverlay.removeAll();
		mBubble = null;
		if (drivers != null) {
			for (RouteDriver driver : drivers) {
				// Drivers missing either coordinate are left off the map.
				if (driver.getLatitude() != null && driver.getLongitude() != null) {
					mDriverOverlay.addItem(new KKOverlayItem(point(driver.getLatitude(), driver.getLongitude()),
							"", "", driver));
				}
			}
		}
		mMapView.refresh();
	}

	/** The driver's bubble (name, car, free seats) over the car; a tap on it reaches onDriverInfoTaped. */
	public void showDriverInfoOverlay(RouteDriver driver) {
		if (mBubble != null) {
			// Only one bubble shows at a time: the previous one is removed first, even when the
			// new driver has no position.
			mDriverOverlay.removeItem(mBubble);
			mBubble = null;
		}
		if (driver.getLatitude() != null && driver.getLongitude() != null) {
			// The true flag marks this item as the bubble, which DriverOverlay.onTap routes to
			// onDriverInfoTaped.
			mBubble = new KKOverlayItem(point(driver.getLatitude(), driver.getLongitude()), "", "", driver, true);
			// Example: a left number of 3 gives the car number followed by two spaces and "余3座"; a
			// null left number adds nothing.
			String seats = driver.getLeftNumber() == null ? "" : "  余" + driver.getLeftNumber() + "座";
			setBubble(mBubble, driver.getName(), driver.getCarNumber() + seats);
			mDriverOverlay.addItem(mBubble);
		}
		mMapView.refresh();
	}

	/** The order's driver named over his position (driverLatitude, driverLongitude), when known. */
	public void showOrderDriverOverlay(Order order) {
		// Holds at most one item, because the previous one is removed each time.
		mOrderDriverOverlay.removeAll();
		if (order.getDriverLatitude() != null && order.getDriverLongitude() != null) {
			OverlayItem item = new OverlayItem(point(order.getDriverLatitude(), order.getDriverLongitude()), "", "");
			setBubble(item, order.getDriverName(), order.getCarNumber());
			mOrderDriverOverlay.addItem(item);
		}
		mMapView.refresh();
	}

	public void hideOrderDriverOverlay() {
		mOrderDriverOverlay.removeAll();
		mMapView.refresh();
	}

	/**
	 * Draws the route as a line through its stations in order, marks the first and last by name,
	 * and fits the map to them.
	 */
	public void planRoute(List<Station> stations) {
		if (stations == null || stations.isEmpty()) {
			return;
		}
		// Each station between the first and the last becomes a one-point step. Example: 4
		// stations give 2 steps, from stations 1 and 2; 1 or 2 stations give none, and a single
		// station is both start and end.
		GeoPoint[][] steps = new GeoPoint[Math.max(stations.size() - 2, 0)][];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = new GeoPoint[] { point(stations.get(i + 1)) };
		}
		MKPlanNode start = new MKPlanNode();
		start.pt = point(stations.get(0));
		MKPlanNode end = new MKPlanNode();
		end.pt = point(stations.get(stations.size() - 1));
		MKRoute route = new MKRoute();
		route.customizeRoute(start.pt, end.pt, steps);
		mRouteOverlay.setData(route);
		mStationOverlay.removeAll();
		mStationOverlay.updateLocaiton(start, stations.get(0).getName(), end,
				stations.get(stations.size() - 1).getName());
		// Fitting may change the zoom that ZOOM set; see MapViewUtils.scaleByPoints.
		MapViewUtils.scaleByPoints(mMapView, stations);
	}

	/** Takes off the drivers, bubble, order's driver and route; the rider's position stays. */
	public void clearOverlay() {
		mDriverOverlay.removeAll();
		mBubble = null;
		mOrderDriverOverlay.removeAll();
		mRouteOverlay.setData(null);
		mStationOverlay.removeAll();
		mMapView.refresh();
	}

	/**
	 * The map itself only knows taps: a drag across it, once past the touch slop, is taken here
	 * and moves the map while scrolling is on.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling off nothing is intercepted, and the map gets every event.
		if (!mScrollEnabled) {
			return false;
		}
		// A down records the start and clears mDragging. After that, a move beyond the slop on
		// either axis intercepts the gesture, and returning true sends its remaining events to
		// onTouchEvent.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getX();
			mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			mDragging = Math.abs(ev.getX() - mLastX) > slop || Math.abs(ev.getY() - mLastY) > slop;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragging && mScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// 256 * 2^zoom pixels span 360 degrees
			GeoPoint centre = mMapView.getMapCenter();
			// Example: at zoom 14 a degree is 256 × 16384 / 360 ≈ 11651 px, so a 100 px drag to
			// the right moves the centre about 8583 microdegrees west, and the map follows the
			// finger.
			double pixelsPerDegree = 256 * Math.pow(2, mMapView.getZoomLevel()) / 360;
			int lat = centre.getLatitudeE6() + (int) ((ev.getY() - mLastY) / pixelsPerDegree * 1E6);
			int lng = centre.getLongitudeE6() - (int) ((ev.getX() - mLastX) / pixelsPerDegree * 1E6);
			mMapView.getController().animateTo(new GeoPoint(lat, lng));
			mLastX = ev.getX();
			mLastY = ev.getY();
		}
		return mDragging;
	}

	/** A bubble with two lines as the item's marker, standing on top of the car at the same point. */
	private void setBubble(OverlayItem item, String name, String line) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.edj_driver_bubble, null);
		((TextView) view.findViewById(R.id.name)).setText(name);
		((TextView) view.findViewById(R.id.car_number)).setText(line);
		// An inflated view with no parent has no layout params; these give it wrap size before it
		// is measured into a bitmap.
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Drawable bubble = new BitmapDrawable(getResources(), UtilsView.convertViewToBitmap(view));
		item.setMarker(bubble);
		// Anchor x 0.5 centres the bubble, and a y above 1 lifts it. Example: a 40 px car under an
		// 80 px bubble gives 1.5, which raises the bubble's bottom by 40 px, one car height above
		// the point.
		item.setAnchor(0.5f, 1f + (float) mCarMarker.getIntrinsicHeight() / bubble.getIntrinsicHeight());
	}

	private static GeoPoint point(double lat, double lng) {
		// Microdegrees, truncated toward zero rather than rounded, so a product such as
		// 39899999.9999 becomes 39899999.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	private static GeoPoint point(Station station) {
		// Fails when lat or lng is missing or is not numeric text.
		return point(Double.parseDouble(station.getLat()), Double.parseDouble(station.getLng()));
	}

	/** The drivers as cars, and the bubble of one of them; a tap tells the listener which. */
	private class DriverOverlay extends ItemizedOverlay<KKOverlayItem> {

		DriverOverlay() {
			super(mCarMarker, mMapView);
		}

		@Override
		protected boolean onTap(int index) {
			KKOverlayItem item = getItem(index);
			if (mListener != null) {
				// Every item here carries a RouteDriver tag; a tap on the bubble goes to
				// onDriverInfoTaped and a tap on a car goes to onDriverTaped.
				if (item.getIsCustomerPop()) {
					mListener.onDriverInfoTaped((RouteDriver) item.getTag());
				} else {
					mListener.onDriverTaped((RouteDriver) item.getTag());
				}
			}
			// The tap is consumed even when there is no listener.
			return true;
		}
	}
}
