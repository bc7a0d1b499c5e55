/*
 * Exercises the rider's home map and route detail screens against the test server: it opens home
 * the way the welcome screen does, feeds location fixes, and reads back what the map draws by
 * walking its overlays, its saved centre and a private route field. Taps and drags are sent as
 * touch events at screen points computed from the map's zoom and centre, so pixel offsets and
 * coordinates are tied by one pixels-per-degree formula. Each test starts and ends with location
 * updates released and order polling stopped, because those live in statics that outlive a test.
 */
package com.valrelia.client.app.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.RouteDetailActivity;
import com.valrelia.client.app.activity.WelcomeActivity2;
import com.valrelia.client.app.activity.shuttle.ShuttleBusDriverDetail;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.beans.array.RouteList;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.beans.shuttlebus.array.DriverList;
import com.valrelia.client.app.location.KKLocationManager;
import com.valrelia.client.app.manager.CouponManager;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.ShuttleOrderManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.view.KKOverlayItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Issue 10, jobs 1 to 4: the second version's home map, the nearby cars, a driver's bubble, the route detail. */
public class ShuttleMapTest extends AppTestBase {

	/** where 王师傅's car stands, at Huilongguan */
	private static final double LAT = 40.0689, LNG = 116.3381;

	/**
	 * Set by openHome; close() only tears it down when a test opened it.
	 */
	private ActivityController<MainFragmentActivity> home;
	/**
	 * The home content fragment's view, which text() and the touch helpers search.
	 */
	private View page;
	/**
	 * Whichever map the current test reads, home's or the route detail's; items, drivers, centre
	 * and tap all go through it.
	 */
	private MapView map;

	/** The app's statics outlive a test: each starts with no location updates. */
	@Before
	public void fresh() {
		KKLocationManager.getInstance().release();
	}

	@After
	public void close() {
		// Stopped before home is destroyed so no scheduled order poll runs into the next test.
		ShuttleOrderManager.instance().stopPullPassengerOrder();
		if (home != null) {
			home.pause().stop().destroy();
		}
		// Released again so a later test does not inherit updates started here.
		KKLocationManager.getInstance().release();
	}

	@Test
	public void homeMapFollowsTheFirstFix() throws Exception {
		openHome();
		assertEquals("当前位置：定位中...", text(R.id.tx_address));
		fix(LAT, LNG);
		waitFor(() -> drivers().size() == 4);
		assertEquals(new HashSet<String>(Arrays.asList("王师傅", "李师傅", "张师傅", "赵师傅")), names(drivers()));
		// The expected centre is the fix truncated to microdegrees, e.g. latitude 40.0689 becomes
		// about 40068900, in the latE6,lngE6 form centre() reads.
		assertEquals((int) (LAT * 1E6) + "," + (int) (LNG * 1E6), centre());
		waitFor(() -> "当前位置：回龙观".equals(text(R.id.tx_address)));

		// a finger's drag to the right moves the map west (the stand-in map itself only knows taps)
		View mapView = page.findViewById(R.id.mapview);
		// Down at x 100, moves to 150 and 200, up at 200: a net 100 px drag to the right with no
		// vertical change, so only the longitude should move.
		touch(mapView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mapView, MotionEvent.ACTION_MOVE, 150, 100);
		touch(mapView, MotionEvent.ACTION_MOVE, 200, 100);
		touch(mapView, MotionEvent.ACTION_UP, 200, 100);
		// A 100 px drag is 100 divided by pixels per degree, 256 * 2^zoom / 360; at zoom 12 that
		// is about 2912.7 px per degree, so 100 px is about 0.0343 degrees, or 34332 microdegrees
		// west of the fix.
		int west = (int) (LNG * 1E6) - (int) (100 / (256 * Math.pow(2, map.getZoomLevel()) / 360) * 1E6);
		assertEquals((int) (LAT * 1E6) + "," + west, centre());
	}

	@Test
	public void fixFailsOnTimeoutOrWithLocationOffAndOfflineAsksForTheNetwork() throws Exception {
		// no fix comes within 15 s
		openHome();
		// Advancing the main looper's clock 15 s with no fix fed lets the timeout fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("当前位置：定位失败", text(R.id.tx_address));

		// with both providers off the relocation button fails at once
		fix(LAT, LNG);
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		page.findViewById(R.id.btn_relocation).performClick();
		// The text switches to locating synchronously on the click; the failure appears only after
		// queued main-thread work runs.
		assertEquals("当前位置：定位中...", text(R.id.tx_address));
		idle();
		assertEquals("当前位置：定位失败", text(R.id.tx_address));

		// offline, a relocation asks to check the network
		ConnectivityManager cm = (ConnectivityManager) KKApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored at the end; a null active network info
		// is how offline is set up here.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		page.findViewById(R.id.btn_relocation).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("定位失败", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals("请检查网络", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		// Restored so later tests see a connection again.
		shadowOf(cm).setActiveNetworkInfo(online);
	}

	@Test
	public void nearbyCarsListTogglesWithTheMapAndRefreshes() throws Exception {
		openHome();
		fix(LAT, LNG);
		View icon = page.findViewById(R.id.base_right_img);
		// Logged out, the nearby-cars icon starts the login screen instead of toggling the list.
		icon.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(KKApplication.getInstance()).getNextStartedActivity()
				.getComponent().getClassName());

		signIn(RIDER);
		icon.performClick();
		View cars = page.findViewById(R.id.find_nearby_cars);
		assertEquals(View.VISIBLE, cars.getVisibility());
		assertEquals("附近车辆", text(R.id.base_title));
		ListView list = (ListView) page.findViewById(R.id.find_cars_listview);
		// Five rows: a header row plus the four nearby drivers seen on the map.
		waitFor(() -> list.getCount() == 5);
		// Moves the clock 100 ms further so that work posted after the data arrived has run before
		// the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the header row, then the cars nearest first: 王师傅 stands at the fix
		RouteDriver wang = ((DriverList) send(RequestFactory.route.createQueryNearbyDriverRequest(LNG, LAT))).driverList.get(0);
		assertEquals(Arrays.asList("王师傅", "回龙观", "→", "中关村", "<50米", wang.getLeftNumber() + "座"),
				texts((ViewGroup) list.getChildAt(1)));
		List<String> second = texts((ViewGroup) list.getChildAt(2));
		// Farther cars show a decimal distance, so the pattern requires digits, a dot, digits and
		// the unit text; the row's texts serve as the failure message.
		assertTrue(second.toString(), second.get(4).matches("\\d+\\.\\d+公里"));

		// far from every car, a pull from the top asks again and finds none
		fix(31.2304, 121.4737);
		pull(list);
		// The empty view replaces the list: it turns visible and the list gone.
		waitFor(() -> page.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(texts((ViewGroup) page.findViewById(R.id.empty_view)).contains("附近暂无车辆"));

		// A second click on the icon toggles back to the map.
		icon.performClick();
		assertEquals(View.GONE, cars.getVisibility());
	}

	@Test
	public void tappingADriverShowsItsBubbleWhichOpensItsDetail() throws Exception {
		signIn(RIDER);
		openHome();
		fix(LAT, LNG);
		waitFor(() -> drivers().size() == 4);
		KKOverlayItem car = null;
		for (KKOverlayItem item : drivers()) {
			// Keeps the last item whose driver has that name; car stays null if none matches, and
			// getPoint would then throw.
			car = "王师傅".equals(((RouteDriver) item.getTag()).getName()) ? item : car;
		}
		// Used below to tap above the bubble's point by the car's height plus 2 px.
		int carHeight = KKApplication.getInstance().getResources().getDrawable(R.drawable.car).getIntrinsicHeight();
		// Tapping 2 px above the car's point shows its bubble, an item flagged as a customer pop.
		tap(car.getPoint(), 2);
		KKOverlayItem bubble = null;
		for (KKOverlayItem item : items(KKOverlayItem.class)) {
			// The last pop-flagged item is taken; assertNotNull below catches a missing bubble.
			bubble = item.getIsCustomerPop() ? item : bubble;
		}
		assertNotNull(bubble);
		assertEquals("王师傅", ((RouteDriver) bubble.getTag()).getName());

		tap(bubble.getPoint(), carHeight + 2);
		// Read from home's shadow rather than the application's, because the detail is started for
		// a result from that activity.
		ShadowActivity.IntentForResult detail = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(ShuttleBusDriverDetail.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(4, detail.requestCode);
		assertEquals("driverIcon", detail.intent.getStringExtra("type"));
		assertEquals(101, ((RouteDriver) detail.intent.getSerializableExtra("driver")).getId());
	}

	@Test
	public void routeDetailDrawsTheRouteAndItsDrivers() throws Exception {
		Route route = null;
		// Scans the first 20 routes and keeps the one with id 1; route stays null if it is absent.
		for (Route r : ((RouteList) send(RequestFactory.route.createQueryAllRouteRequest(0, 20))).routeList) {
			route = r.getId() == 1 ? r : route;
		}
		Intent intent = new Intent(KKApplication.getInstance(), RouteDetailActivity.class).putExtra("route", route);
		RouteDetailActivity detail = launch(intent);
		map = (MapView) detail.findViewById(R.id.edj_map);
		// Waits until both the single driver marker and a drawn route line are present before any
		// assertion.
		waitFor(() -> drivers().size() == 1 && routePoints() != null);
		assertEquals("王师傅", ((RouteDriver) drivers().get(0).getTag()).getName());
		assertEquals("回龙观", ((TextView) detail.findViewById(R.id.start_name)).getText().toString());
		assertEquals("中关村", ((TextView) detail.findViewById(R.id.end_name)).getText().toString());
		assertEquals("1", ((TextView) detail.findViewById(R.id.car_num)).getText().toString());

		// the line runs through the four stations; the ends are marked and the map fits them
		List<String> line = new ArrayList<String>();
		for (GeoPoint pt : routePoints()) {
			// Points are compared as latE6,lngE6 strings, in drawing order.
			line.add(pt.getLatitudeE6() + "," + pt.getLongitudeE6());
		}
		assertEquals(Arrays.asList("40070300,116336600", "40053000,116306300", "39992500,116337900",
				"39983400,116316200"), line);
		List<String> ends = new ArrayList<String>();
		// items(OverlayItem.class) also returns KKOverlayItems, so those driver cars and bubbles
		// are filtered out, leaving the start and end markers.
		for (OverlayItem item : items(OverlayItem.class)) {
			if (!(item instanceof KKOverlayItem)) {
				ends.add(item.getPoint().getLatitudeE6() + "," + item.getPoint().getLongitudeE6());
			}
		}
		assertEquals(Arrays.asList(line.get(0), line.get(3)), ends);
		// The centre is the middle of the line's bounding box: latitudes 40.0703 and 39.9834 give
		// 40.02685, longitudes 116.3063 and 116.3379 give 116.3221, so about 40026850,116322100.
		assertEquals((int) ((40.0703 + 39.9834) / 2 * 1E6) + "," + (int) ((116.3063 + 116.3379) / 2 * 1E6), centre());
	}

	@Test
	public void routeDetailShowsTheCouponsDiscountAndBooks() throws Exception {
		signIn(RIDER);
		openHome();
		fix(LAT, LNG);
		// the start loads the rider's coupons; the first fix finds the city
		waitFor(() -> CouponManager.instance().getCustomerCoupons().size() == 2
				&& "131".equals(CustomerManager.instance().getCityId()));
		Route route = null;
		for (Route r : ((RouteList) send(RequestFactory.route.createQueryAllRouteRequest(0, 20))).routeList) {
			route = r.getId() == 1 ? r : route;
		}
		Intent intent = new Intent(home.get(), RouteDetailActivity.class).putExtra("route", route);
		RouteDetailActivity detail = launch(intent);
		// fare 15 with the 10 yuan city coupon: 5 off
		assertEquals("15", ((TextView) detail.findViewById(R.id.tx_cost)).getText().toString());
		assertEquals("-5", ((TextView) detail.findViewById(R.id.tv_couponCost)).getText().toString());
		assertEquals("（线上支付立减5元）", ((TextView) detail.findViewById(R.id.tv_costDesp)).getText().toString());

		// The pricing link opens the agreement screen, with its title passed as an extra.
		detail.findViewById(R.id.tx_scrib).performClick();
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("计费说明", page.getStringExtra("title"));

		// booking relocates first (with no fix known yet it waits for one), then orders on the route
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// Clearing the GPS last-known location makes sure no fix is known when booking starts.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		detail.findViewById(R.id.btn_submit).performClick();
		idle();
		// No order yet shows booking is waiting on the fix rather than ordering with an older
		// position.
		assertNull(server.latestOrderId(RIDER));
		// A fix 0.001 degrees north of the earlier one releases the booking.
		fix(LAT + 0.001, LNG);
		waitFor(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(server.latestOrderId(RIDER), result.getStringExtra("orderId"));
		// The default of true makes the assert fail if the extra is missing.
		assertFalse(result.getBooleanExtra("reOrderStatus", true));
		assertEquals(1, server.orderStatus(result.getStringExtra("orderId")));
	}

	@Test
	public void routeDetailBooksWithLocationOffAndNoFix() throws Exception {
		signIn(RIDER);
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, no fix can come.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Route route = ((RouteList) send(RequestFactory.route.createQueryAllRouteRequest(0, 1))).routeList.get(0);
		RouteDetailActivity detail = launch(new Intent(KKApplication.getInstance(), RouteDetailActivity.class).putExtra("route", route));
		// Precondition for this test: no last location is known at all.
		assertNull(KKApplication.getInstance().getLastKownLocation());
		detail.findViewById(R.id.btn_submit).performClick();
		// Booking still completes and finishes the screen, unlike the previous test where it
		// waited for a fix.
		waitFor(detail::isFinishing);
		assertEquals(server.latestOrderId(RIDER), shadowOf(detail).getResultIntent().getStringExtra("orderId"));
	}

	@Test
	public void loggedOutTheFirstLaunchShowsTheCoverAndIsReported() throws Exception {
		openHome();
		// The cover shows only on the first logged-out launch; the second openHome below sees it
		// gone.
		assertEquals(View.VISIBLE, page.findViewById(R.id.base_cover).getVisibility());
		// The server counts launch reports; exactly one is expected.
		waitFor(() -> server.launchReports() == 1);
		// The first home is destroyed before the second is opened.
		home.pause().stop().destroy();
		openHome();
		assertEquals(View.GONE, page.findViewById(R.id.base_cover).getVisibility());

		// booking from a route logged out asks for the login
		Route route = ((RouteList) send(RequestFactory.route.createQueryAllRouteRequest(0, 1))).routeList.get(0);
		RouteDetailActivity detail = launch(new Intent(home.get(), RouteDetailActivity.class).putExtra("route", route));
		detail.findViewById(R.id.btn_submit).performClick();
		// Logged out, booking starts the login screen from the detail screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	/** The second version's home as its start opens it: WelcomeActivity2, then after 2 s the main screen. */
	private void openHome() throws Exception {
		// the app's task is in front, so fixes come every 5 s
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Fills the activity manager's task list with a single task whose top activity is home.
		task.topActivity = new ComponentName(KKApplication.getInstance(), MainFragmentActivity.class);
		ActivityManager am = (ActivityManager) KKApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		launch(WelcomeActivity2.class);
		// The welcome screen moves on after 2 s of main-looper time; advancing exactly that fires
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		// Home is built from the intent the welcome screen started, so it gets the same extras.
		home = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
		idle();
		// The content fragment's view, not the activity's, holds the map and address views the
		// helpers read.
		page = home.get().getContentFragment().getView();
		map = (MapView) page.findViewById(R.id.edj_map);
		runStartedServices();
	}

	/** The items of that type on the map's item layers. */
	private <T extends OverlayItem> List<T> items(Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Overlay overlay : map.getOverlays()) {
			// Only ItemizedOverlay layers hold items; route overlays and others are skipped, and
			// isInstance admits subclasses, so OverlayItem matches KKOverlayItem too.
			if (overlay instanceof ItemizedOverlay) {
				for (Object item : ((ItemizedOverlay<?>) overlay).getAllItem()) {
					if (type.isInstance(item)) {
						out.add(type.cast(item));
					}
				}
			}
		}
		return out;
	}

	/** The drivers' cars on the map (not their bubbles). */
	private List<KKOverlayItem> drivers() {
		List<KKOverlayItem> out = new ArrayList<KKOverlayItem>();
		for (KKOverlayItem item : items(KKOverlayItem.class)) {
			// Bubbles are KKOverlayItems flagged as customer pops; dropping them leaves one item
			// per car.
			if (!item.getIsCustomerPop()) {
				out.add(item);
			}
		}
		return out;
	}

	/**
	 * A set, so order does not matter and duplicate names collapse.
	 */
	private static HashSet<String> names(List<KKOverlayItem> items) {
		HashSet<String> out = new HashSet<String>();
		for (KKOverlayItem item : items) {
			out.add(((RouteDriver) item.getTag()).getName());
		}
		return out;
	}

	/** The points of the route line, or null while none is drawn. */
	private List<GeoPoint> routePoints() {
		try {
			// The route line's points are reachable only through RouteOverlay's private mRoute
			// field, read by reflection.
			java.lang.reflect.Field data = RouteOverlay.class.getDeclaredField("mRoute");
			data.setAccessible(true);
			for (Overlay overlay : map.getOverlays()) {
				// An overlay whose route is not set yet is skipped, so null means no line is
				// drawn.
				if (overlay instanceof RouteOverlay && data.get(overlay) != null) {
					return ((MKRoute) data.get(overlay)).getPoints();
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test as an assertion error.
			throw new AssertionError(e);
		}
	}

	/** The map's centre as "latE6,lngE6". */
	private String centre() {
		Bundle state = new Bundle();
		// The saved state holds the centre as integer microdegrees under map_center_lat and
		// map_center_lng.
		map.onSaveInstanceState(state);
		return state.getInt("map_center_lat") + "," + state.getInt("map_center_lng");
	}

	/** A finger's tap on the home map, above the point by that many pixels (the stand-in's projection). */
	private void tap(GeoPoint pt, int above) {
		Bundle state = new Bundle();
		map.onSaveInstanceState(state);
		// Pixels per degree, the same formula the drag check uses: at zoom 12 about 2912.7.
		double ppd = 256 * Math.pow(2, map.getZoomLevel()) / 360;
		// Screen x is the view's middle plus the longitude offset in degrees times ppd; a point
		// 0.001 degrees east of the centre lands about 2.9 px right of middle at zoom 12.
		float x = (float) (map.getWidth() / 2.0 + (pt.getLongitudeE6() - state.getInt("map_center_lng")) / 1E6 * ppd);
		// Screen y grows downward, so a northward offset is subtracted, and the tap is then raised
		// by above pixels.
		float y = (float) (map.getHeight() / 2.0 - (pt.getLatitudeE6() - state.getInt("map_center_lat")) / 1E6 * ppd) - above;
		View mapView = page.findViewById(R.id.mapview);
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** A finger pulling the list down from its top. */
	private void pull(ListView list) {
		// Down near the top at y 10, moves to 200 and 400, up at 400: a long downward drag from
		// the list's top.
		touch(list, MotionEvent.ACTION_DOWN, 50, 10);
		touch(list, MotionEvent.ACTION_MOVE, 50, 200);
		touch(list, MotionEvent.ACTION_MOVE, 50, 400);
		touch(list, MotionEvent.ACTION_UP, 50, 400);
		idle();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, and metaState is 0, so each call sends a fresh
		// single-pointer event.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views in the group, in order. */
	private static List<String> texts(ViewGroup group) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Hidden children and their descendants are skipped, and empty TextViews add nothing,
			// so rows compare by what is shown.
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
				out.add(((TextView) child).getText().toString());
			} else if (child instanceof ViewGroup) {
				// Depth-first, so nested groups' texts appear in layout order.
				out.addAll(texts((ViewGroup) child));
			}
		}
		return out;
	}
}
