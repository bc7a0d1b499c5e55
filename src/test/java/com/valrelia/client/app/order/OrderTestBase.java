/*
 * Gives the order tests a running app. Every activity built goes into screens, so endApp can tear
 * them down newest first, as when the process ends. Helpers go from signing in and a GPS fix,
 * through the splash to the main screen, then the route screen, the order, acceptance by push and
 * boarding. Each helper waits with AppTestBase's idle and waitFor. Requests go through the app's
 * own network manager and pushes arrive as broadcasts, so the app handles them as it does in use.
 * Only startApp sets mainScreen, and backToMain and boardAndArrive need it.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.ArriveActivity;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.RouteShowActivity;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.MsgRoute;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A rider's order step by step. */
abstract class OrderTestBase extends AppTestBase {

	/**
	 * Controllers in the order they were started; endApp destroys them in reverse.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Kept apart from screens so openRoute can pause it and backToMain resume it; null before
	 * startApp and after endApp.
	 */
	protected ActivityController<MainFragmentActivity> mainScreen;

	/** The app's process ends: its screens go and polling stops; what it saved stays. */
	@After
	public void endApp() {
		// Polling stops and the screens go, but saved data stays, so a later startApp in the same
		// test finds the unfinished order, as ResumeTest relies on.
		OrderStatusManager.stopPolling();
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Activities already destroyed are skipped, so each one is torn down only once.
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).pause().stop().destroy();
			}
		}
		screens.clear();
		mainScreen = null;
		idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name an explicit class;
		// setup takes the screen through create, start and resume.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		screens.add(Robolectric.buildActivity(type, intent).setup());
		idle();
		return (T) screens.get(screens.size() - 1).get();
	}

	/** Starts the app as its launcher does and follows the splash to the main screen. */
	@SuppressWarnings("unchecked")
	protected MainFragmentActivity startApp() throws Exception {
		start(new Intent(KKApplication.getInstance(), SpalashActivity.class));
		// The splash moves on after a delay; two seconds of looper time let it start the main
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric only records the started activity, so the main screen is built here from the
		// recorded intent.
		start(shadowOf(KKApplication.getInstance()).getNextStartedActivity());
		mainScreen = (ActivityController<MainFragmentActivity>) screens.get(screens.size() - 1);
		return mainScreen.get();
	}

	protected MainFragmentActivity openMain() throws Exception {
		signIn(RIDER);
		// The fix is set before the app starts, so the main screen's first requests already have a
		// location.
		fix(40.0703, 116.3366);
		return startApp();
	}

	/** The device's fix, as the location service keeps it. */
	protected void fix(double lat, double lng) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		KKApplication.getInstance().setLastKownLocation(loc);
	}

	/** The reply to a request sent through the app's network manager ("" on an error). */
	protected Object send(ApiRequest request) throws Exception {
		// The array carries the reply out of the callbacks; an error stores "", so the wait ends
		// on either outcome and null is never returned.
		final Object[] got = new Object[1];
		request.setListener(new ApiRequest.ApiRequestListener() {
			public void onRequestSuccess(Object response, int status, String msg) {
				got[0] = response;
			}

			public void onRequestError(EDJError error) {
				got[0] = "";
			}
		});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
		waitFor(() -> got[0] != null);
		return got[0];
	}

	/** The route screen, with the intent a tap on the driver's marker sends. */
	protected RouteShowActivity openRoute(String driverId) throws Exception {
		Object reply = send(RequestFactory.creatRouteRequest(driverId));
		// The route reply is parsed as the app parses it, and its first driver becomes the driver
		// extra.
		MsgRoute route = AndroidJsonParser.routeParser(reply.toString()).getRoute();
		Intent intent = new Intent(KKApplication.getInstance(), RouteShowActivity.class);
		intent.putExtra(RouteShowActivity.EXTAR_ROUTE, route);
		intent.putExtra(RouteShowActivity.EXTAR_DRIVER, Driver.parsePoll(route.getDriver().get(0)));
		// Pausing the main screen matches leaving it for the route screen.
		if (mainScreen != null) {
			mainScreen.pause();
		}
		return start(intent);
	}

	/** Orders on the route screen; the order's id once the app has it. */
	protected String order(RouteShowActivity show) throws Exception {
		show.findViewById(R.id.creat_order).performClick();
		// sent at the fifth second of the countdown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The id comes from OrderStatusManager once the create reply has been handled; the route
		// screen stays open.
		waitFor(() -> OrderStatusManager.getCurrentOrder() != null);
		return OrderStatusManager.getCurrentOrder().getOrder_id();
	}

	/** An order the driver accepted and a push told of: the route screen closes. */
	protected MainFragmentActivity accepted() throws Exception {
		openMain();
		RouteShowActivity show = openRoute("101");
		String id = order(show);
		// Status 1 goes on the server and a push tells the app; its message id "accept-" plus the
		// order id is what PushTest checks was acknowledged.
		server.driverUpdateOrder(id, 1);
		push("driver_order_detail", orderContent(id, 0), "accept-" + id);
		// The push alone closes the route screen, without waiting for a poll.
		assertTrue(show.isFinishing());
		return backToMain();
	}

	protected MainFragmentActivity backToMain() {
		mainScreen.resume();
		idle();
		return mainScreen.get();
	}

	/** Boarded through the order panel (2), then arrived: the arrival screen. */
	protected ArriveActivity boardAndArrive() throws Exception {
		// Needs mainScreen, so accepted() or startApp must have run first.
		final MainFragmentActivity m = mainScreen.get();
		m.findViewById(R.id.oncar).performClick();
		waitFor(() -> m.findViewById(R.id.arrive).getVisibility() == View.VISIBLE);
		m.findViewById(R.id.arrive).performClick();
		// The arrive tap starts ArriveActivity, which is built here from the recorded intent.
		return start(shadowOf(KKApplication.getInstance()).getNextStartedActivity());
	}

	/** A push message, as the broadcast that CPReceiver's manifest entry takes. */
	protected void push(String type, JSONObject content, String msgId) throws Exception {
		// The content is nested in a JSON object with the type and the message id, and travels as
		// UTF-8 bytes in the "payload" extra.
		JSONObject payload = new JSONObject().put("type", type).put("push_msg_id", msgId).put("content", content);
		Intent intent = new Intent("com.igexin.sdk.action.valrelia");
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload.toString().getBytes("UTF-8"));
		KKApplication.getInstance().sendBroadcast(intent);
		// idle lets the receiver's work finish before the caller checks anything.
		idle();
	}

	protected static JSONObject orderContent(String orderId, int status) throws Exception {
		return new JSONObject().put("order_id", orderId).put("status", status);
	}

	/** Waits up to 40 s, long enough for a poll 18 s away. */
	protected void waitLong(BooleanSupplier condition) throws InterruptedException {
		// Each turn sleeps 50 ms, then idles, so both real time and the looper move on; the assert
		// fails the test after 40 s.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	/** The last overlay of that type on the screen's map (the route screen's, else the main screen's). */
	static <T> T overlay(Activity a, Class<T> type) {
		T found = null;
		for (Overlay o : map(a).getOverlays()) {
			// Keeps the last match, or null when no overlay has that type.
			found = type.isInstance(o) ? type.cast(o) : found;
		}
		return found;
	}

	static MapView map(Activity a) {
		return (MapView) a.findViewById(a instanceof RouteShowActivity ? R.id.omapview : R.id.bmapView);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static void confirm() {
		// Taps the right button of the latest dialog, so a dialog with that button must be the one
		// most recently shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
	}

	static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
	}
}
