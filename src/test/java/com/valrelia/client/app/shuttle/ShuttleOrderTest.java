/*
 * Follows a rider's shuttle order from booking to its end against the test server: orders are
 * created directly through requests, their status is changed on the server, and the main looper is
 * advanced so that home's scheduled polls, pushes and activity results move the screen through its
 * states. A local broadcast receiver registered by openHome records every order-changed and notice
 * action, which polled() and the notice check read after broadcasts is cleared. poll() runs the
 * poll 10 s away, and settle() lets requests answer around a 30 s advance. Each test stops order
 * polling and destroys home afterwards, since polling outlives the activity.
 */
package com.valrelia.client.app.shuttle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.RouteDetailActivity;
import com.valrelia.client.app.activity.commute.OrderCancelActivity;
import com.valrelia.client.app.activity.finance.PayRechargeActivity;
import com.valrelia.client.app.activity.shuttle.ShuttleBusDriverDetail;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.beans.shuttlebus.array.DriverList;
import com.valrelia.client.app.fragment.LookAllRoutesFragment;
import com.valrelia.client.app.manager.BaseManager;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.ShuttleOrderManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.view.KKDialog;
import com.valrelia.client.app.view.RoundProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 10, jobs 3 and 5-10: booking a driver, the routes bar and following a shuttle order. */
public class ShuttleOrderTest extends AppTestBase {

	/**
	 * The fix every test feeds home and sends with orders and nearby queries.
	 */
	private static final double LAT = 40.0703, LNG = 116.3366;

	/**
	 * Set by openHome; closeHome only tears it down when a test opened it.
	 */
	private ActivityController<MainFragmentActivity> home;
	/** The in-app broadcasts sent since the last clear. */
	private final List<String> broadcasts = new ArrayList<String>();

	@After
	public void closeHome() {
		// Stopped first so no scheduled poll reaches a later test.
		ShuttleOrderManager.instance().stopPullPassengerOrder();
		if (home != null) {
			home.pause().stop().destroy();
		}
	}

	@Test
	public void bookingADriverReturnsTheOrderWhichIsFollowed() throws Exception {
		signIn(RIDER);
		MainFragmentActivity main = openHome();
		Intent intent = new Intent(main, ShuttleBusDriverDetail.class);
		intent.putExtra("driver", driver(101));
		intent.putExtra("type", "driverList");
		// Started for a result from home, so home's shadow records the intent and later hands it
		// back through receiveResult.
		main.startActivityForResult(intent, 4);
		// The recorded intent is then launched as its own activity.
		ShuttleBusDriverDetail detail = launch(shadowOf(main).getNextStartedActivity());
		assertTrue(texts(detail).containsAll(Arrays.asList("王师傅", "起点：回龙观", "终点：中关村")));

		detail.findViewById(R.id.btn_book).performClick();
		waitFor(detail::isFinishing);
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(server.latestOrderId(RIDER), result.getStringExtra("orderId"));
		// The default of true makes a missing extra fail.
		assertFalse(result.getBooleanExtra("reOrderStatus", true));
		// A single-driver booking leaves status 2 on the server, whereas orders created by order()
		// read 1 in cancelWhileWaitingAndOnceAccepted.
		assertEquals(2, server.orderStatus(result.getStringExtra("orderId")));

		// back home, the order is followed: waiting for that one driver
		home.pause();
		// Pausing, delivering the result, then resuming mirrors a return to home, so the result is
		// handled before onResume.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
		home.resume();
		waitFor(() -> "等待接单".equals(title()));
		assertEquals("已推送给指定车主", text(R.id.push));
		assertEquals("王师傅", text(R.id.driver_num));
	}

	@Test
	public void bookingLoggedOutOpensLogin() throws Exception {
		Intent intent = new Intent(KKApplication.getInstance(), ShuttleBusDriverDetail.class);
		intent.putExtra("driver", driver(102));
		ShuttleBusDriverDetail detail = launch(intent);
		detail.findViewById(R.id.btn_book).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent()
				.getClassName());
	}

	@Test
	public void refusedBookingAndUnknownOrder() throws Exception {
		// the server refuses a second unfinished order: its message, and the screen stays
		signIn(RIDER);
		// An unfinished order already exists before booking.
		order(2);
		Intent intent = new Intent(KKApplication.getInstance(), ShuttleBusDriverDetail.class);
		intent.putExtra("driver", driver(101));
		ShuttleBusDriverDetail detail = launch(intent);
		detail.findViewById(R.id.btn_book).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您还有未完成的订单", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());

		// an order the server does not have: noData, and no more polls
		final int[] heard = new int[2];
		ShuttleOrderManager.instance().pullPassengerOrder(999L, new BaseManager.DataChangedListener() {
			public void hasData() {
				heard[0]++;
			}

			public void noData() {
				heard[1]++;
			}
		});
		waitFor(() -> heard[1] == 1);
		// After the first noData, 30 s of clock plus a short real wait for network threads gives
		// any further poll time to run; the counts must stay 0 and 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		idle();
		assertArrayEquals(new int[] { 0, 1 }, heard);
	}

	@Test
	public void theServersOrderIsFollowedUntilArrival() throws Exception {
		signIn(RIDER);
		String id = order(1);
		openHome();
		waitFor(() -> "等待接单".equals(title()));
		// Route 1 has one driver, so the count shows 1.
		assertEquals("1", text(R.id.driver_num));
		assertEquals(View.VISIBLE, view(R.id.findDriverAnimView).getVisibility());
		// the seconds count on with the timer's real ticks, and the ring follows (full at 60)
		waitFor(() -> !"0".equals(text(R.id.time)));
		// The counter must have left 0 first; 2.1 s of real sleep then has to add at least 2,
		// leaving 100 ms for tick jitter.
		int before = Integer.parseInt(text(R.id.time));
		Thread.sleep(2100);
		idle();
		int seconds = Integer.parseInt(text(R.id.time));
		assertTrue(seconds + " after " + before, seconds >= before + 2);
		// Progress is seconds over 60 as a truncated percentage: 3 s gives 5, 30 s gives 50.
		assertEquals((int) (seconds / 60.0 * 100.0), ((RoundProgressBar) view(R.id.progress_bar)).getProgress());

		// Only the server's status changes; poll advances 10 s so the app's next poll picks it up.
		server.driverUpdateShuttleOrder(id, 3);
		poll(() -> "等待搭乘".equals(title()));
		assertEquals(View.VISIBLE, view(R.id.driver_basic_info).getVisibility());
		assertEquals("确认已上车", text(R.id.button));

		// boarding waits for a fresh fix
		view(R.id.button).performClick();
		((KKDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		lastFix(LAT, LNG);
		waitFor(() -> "搭乘中".equals(title()));
		assertEquals(4, server.orderStatus(id));
		// the driver is on the map
		List<String> points = new ArrayList<String>();
		// Every item on every itemized layer is collected; the driver's car must be among them at
		// its own position, which differs from the rider's fix.
		for (Overlay overlay : ((MapView) view(R.id.edj_map)).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				for (Object item : ((ItemizedOverlay<?>) overlay).getAllItem()) {
					GeoPoint pt = ((OverlayItem) item).getPoint();
					points.add(pt.getLatitudeE6() + "," + pt.getLongitudeE6());
				}
			}
		}
		assertTrue(points.toString(), points.contains("40068900,116338100"));

		server.driverUpdateShuttleOrder(id, 5);
		// Waits for the app-wide hasGoToPay flag, then reads the pay screen home started.
		poll(() -> KKApplication.getInstance().hasGoToPay);
		Intent pay = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(PayRechargeActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(Long.valueOf(id), ((Order) pay.getSerializableExtra("order")).getId());
		// polling has stopped: no more answers, and no second pay screen
		broadcasts.clear();
		// Broadcasts were just cleared, so any order-changed action after this settle would mean a
		// poll still ran.
		settle();
		assertFalse(polled());
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void noDriverEndsTheOrderWithAToast() throws Exception {
		signIn(RIDER);
		String id = order(2);
		openHome();
		waitFor(() -> "等待接单".equals(title()));
		// Setting status 9 on the server leads, after the next poll, to home's idle title, the
		// toast and no current order.
		server.driverUpdateShuttleOrder(id, 9);
		poll(() -> "KK拼车".equals(title()));
		assertEquals("该线路暂无车辆，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(CustomerManager.instance().getOrder());

		// a later push does not poll the ended order again
		broadcasts.clear();
		// The push names the ended order; it must neither trigger a poll nor restore the order.
		push(new JSONObject().put("type", "passenger_order_status").put("order_id", id).put("content", "车主已接单"));
		settle();
		assertFalse(polled());
		assertNull(CustomerManager.instance().getOrder());
	}

	@Test
	public void cancelWhileWaitingAndOnceAccepted() throws Exception {
		signIn(RIDER);
		String id = order(2);
		openHome();
		waitFor(() -> "等待接单".equals(title()));
		TextView cancel = (TextView) view(R.id.base_right_btn);
		cancel.performClick();
		clickDialog("继续等");
		// The first dialog choice leaves the server untouched: status stays 1.
		assertEquals(1, server.orderStatus(id));
		cancel.performClick();
		clickDialog("等不了");
		waitFor(() -> "KK拼车".equals(title()));
		assertEquals(8, server.orderStatus(id));

		// accepted: the cancel screen, with a reason
		String second = order(2);
		// Pausing and resuming home makes it pick up the new server-side order.
		home.pause();
		home.resume();
		waitFor(() -> "等待接单".equals(title()));
		server.driverUpdateShuttleOrder(second, 3);
		poll(() -> "等待搭乘".equals(title()));
		cancel.performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		// Once accepted, cancel opens a cancel screen carrying the order with status 3, instead of
		// a dialog.
		assertEquals(3, ((Order) intent.getSerializableExtra("order")).getStatus().intValue());
		home.pause();
		OrderCancelActivity screen = launch(intent);
		screen.findViewById(R.id.btn_cancel_order).performClick();
		// Cancelling without a reason is refused with a toast and the screen stays.
		assertEquals("请选择或填写取消原因", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.cancel_reason_plan).performClick();
		screen.findViewById(R.id.btn_cancel_order).performClick();
		waitFor(screen::isFinishing);
		assertEquals(8, server.orderStatus(second));
		// The cancelled reason is read back from the server to show the picked reason was sent.
		assertEquals("行程有变，不需要了", ((Order) send(RequestFactory.order.creatGetPassengerOrderRequest(Long
				.valueOf(second)))).getCancelledReason());
		home.resume();
		waitFor(() -> "KK拼车".equals(title()));
	}

	@Test
	public void routesBarOffersEarlierRoutesOrAllRoutes() throws Exception {
		// no earlier order: the "no routes" panel, whose link opens the drawer's all routes
		signIn(RIDER);
		openHome();
		waitFor(() -> view(R.id.no_routes).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.route_track_bar).getVisibility());
		view(R.id.all_routes).performClick();
		idle();
		// The link swaps the content fragment for the all-routes list.
		assertTrue(home.get().getContentFragment() instanceof LookAllRoutesFragment);

		// an earlier order's route is offered; picking it opens its detail and keeps it
		home.pause().stop().destroy();
		// An order created and cancelled at once leaves an earlier route for the bar with no open
		// order.
		send(RequestFactory.order.creatCancelOrderRequest(Long.valueOf(order(2)), null, LNG, LAT));
		openHome();
		waitFor(() -> view(R.id.route_track_bar).getVisibility() == View.VISIBLE);
		ViewGroup list = (ViewGroup) view(R.id.route_track_list);
		assertEquals(1, list.getChildCount());
		assertEquals("天通苑 → 国贸", ((TextView) list.getChildAt(0)).getText().toString());
		list.getChildAt(0).performClick();
		Intent detail = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(RouteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, ((Route) detail.getSerializableExtra("route")).getId());

		// the order booked there finds no driver before home is back: ordered again on the route
		String first = order(2);
		// The returned order already has status 9 when home resumes, so home books again; a newer
		// latest order id shows it did.
		server.driverUpdateShuttleOrder(first, 9);
		home.pause();
		shadowOf(home.get()).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("orderId", first).putExtra("reOrderStatus", false));
		home.resume();
		waitFor(() -> !first.equals(server.latestOrderId(RIDER)));
		waitFor(() -> "等待接单".equals(title()));
		assertEquals(1, server.orderStatus(server.latestOrderId(RIDER)));
	}

	@Test
	public void pushesPollAtOnceAndRoutePushTextIsShown() throws Exception {
		signIn(RIDER);
		String id = order(2);
		openHome();
		waitFor(() -> "等待接单".equals(title()));
		server.driverUpdateShuttleOrder(id, 3);
		// The push triggers a poll at once, so the title changes without advancing the clock.
		push(new JSONObject().put("type", "passenger_order_status").put("order_id", id).put("content", "车主已接单"));
		waitFor(() -> "等待搭乘".equals(title()));

		// an order booked on a picked route finds no driver: on route 1, pushed to its one driver,
		// the route push's text is shown
		send(RequestFactory.order.creatCancelOrderRequest(Long.valueOf(id), null, LNG, LAT));
		// Both earlier orders are cancelled, so the bar lists two routes, place 0 being route 1
		// and place 1 route 2, which bookOnEarlierRoute waits for and asserts.
		send(RequestFactory.order.creatCancelOrderRequest(Long.valueOf(order(1)), null, LNG, LAT));
		String second = bookOnEarlierRoute(0, 1);
		server.driverUpdateShuttleOrder(second, 9);
		push(new JSONObject().put("type", "passenger_route_status").put("order_id", second).put("route_id", 1)
				.put("content", "线路车主都在忙"));
		waitFor(() -> "KK拼车".equals(title()));
		assertEquals("线路车主都在忙", ShadowToast.getTextOfLatestToast());

		// on route 2 it was pushed to 李师傅 only (赵师傅's car is full): ordered again on the route
		String third = bookOnEarlierRoute(1, 2);
		assertEquals("1", text(R.id.driver_num));
		server.driverUpdateShuttleOrder(third, 9);
		push(new JSONObject().put("type", "passenger_route_status").put("order_id", third).put("route_id", 2)
				.put("content", "线路车主都在忙"));
		waitFor(() -> !third.equals(server.latestOrderId(RIDER)));
		waitFor(() -> "等待接单".equals(title()));
		assertEquals(1, server.orderStatus(server.latestOrderId(RIDER)));

		// a notice push is handed on as the notice broadcast
		push(new JSONObject().put("type", "passenger_notice"));
		// The receiver was registered for this action in openHome, so the push's rebroadcast is
		// recorded.
		assertTrue(broadcasts.contains("com.valrelia.client.app.BROADCAST_ACTION_NOTICE"));
	}

	@Test
	public void aNewerVersionIsOfferedOnTheFirstFix() throws Exception {
		server.publishVersion(2, "2.0", "修复了一些问题");
		openHome();
		// Only a showing KKDialog counts as the offer.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof KKDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 2.0", ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());
		offer.findViewById(R.id.rightbutton).performClick();
		Intent download = shadowOf(KKApplication.getInstance()).getNextStartedService();
		// Started services are drained until the download action appears; download ends null if
		// none does.
		while (download != null && !"com.valrelia.client.app.ACTION_DOWNLOAD_NEW_APP".equals(download.getAction())) {
			download = shadowOf(KKApplication.getInstance()).getNextStartedService();
		}
		assertNotNull(download);
	}

	// ---- helpers ----

	/** The second version's home, as its start opens it, and the first fix it asks for. */
	private MainFragmentActivity openHome() throws Exception {
		IntentFilter filter = new IntentFilter(ShuttleOrderManager.ACTION_ORDER_CHANGED);
		filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_NOTICE");
		// Registered on the app-wide local broadcast manager and not unregistered here, so each
		// openHome call adds another receiver.
		LocalBroadcastManager.getInstance(KKApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		// Built directly rather than through the welcome screen, with the last fix set right
		// after.
		home = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		lastFix(LAT, LNG);
		return home.get();
	}

	/** A new device fix, as the program's location hands it on. */
	private void lastFix(double lat, double lng) throws Exception {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// The fix goes straight into the application's last-known location, then idle lets its
		// listeners run.
		KKApplication.getInstance().setLastKownLocation(loc);
		idle();
	}

	/**
	 * Picks the earlier route at that place of the routes bar and books on it, as its detail screen
	 * returns the order: home follows it.
	 */
	private String bookOnEarlierRoute(int place, int routeId) throws Exception {
		// A pause and resume refreshes the bar; it must list two routes before the place is
		// picked.
		home.pause();
		home.resume();
		waitFor(() -> ((ViewGroup) view(R.id.route_track_list)).getChildCount() == 2);
		((ViewGroup) view(R.id.route_track_list)).getChildAt(place).performClick();
		Intent detail = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(routeId, ((Route) detail.getSerializableExtra("route")).getId());
		// The order is created directly, as if the detail screen had booked it, and then handed
		// back as that screen's result.
		String id = order(routeId);
		home.pause();
		shadowOf(home.get()).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("orderId", id).putExtra("reOrderStatus", false));
		home.resume();
		waitFor(() -> "等待接单".equals(title()));
		return id;
	}

	/** Lets what was sent be answered, then 30 s pass and their polls be answered. */
	private void settle() throws InterruptedException {
		// The 300 ms real sleeps give network threads time to answer; the looper advance fires
		// polls scheduled within 30 s.
		Thread.sleep(300);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		idle();
	}

	/** Whether an order was polled since the broadcasts were cleared: each answer is broadcast. */
	private boolean polled() {
		return broadcasts.contains(ShuttleOrderManager.ACTION_ORDER_CHANGED);
	}

	/** Lets the poll 10 s away run, then waits for its answer. */
	private void poll(BooleanSupplier condition) throws Exception {
		// Advances the clock 10 s, the poll interval these tests rely on, then waits for the
		// condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(condition);
	}

	/** A driver as the nearby list has it. */
	private RouteDriver driver(int id) throws Exception {
		RouteDriver driver = null;
		for (RouteDriver d : ((DriverList) send(RequestFactory.route.createQueryNearbyDriverRequest(LNG, LAT))).driverList) {
			// Keeps the last driver with that id; null if the nearby list lacks it.
			driver = d.getId() == id ? d : driver;
		}
		return driver;
	}

	/** An order on the route for all its drivers, as an earlier run of the app made it. */
	private String order(int routeId) throws Exception {
		// Creates the order through the request layer at the fixed position, bypassing the
		// screens.
		JSONObject reply = (JSONObject) send(RequestFactory.order.createCreateOrderRequest(routeId, null, LNG, LAT));
		return reply.getString("orderId");
	}

	/** A push of the second version, as the broadcast CPReceiver's manifest entry takes. */
	private void push(JSONObject payload) throws Exception {
		// A distinct push_msg_id per call, taken from nanoTime, keeps repeated pushes apart.
		payload.put("push_msg_id", "m-" + System.nanoTime());
		Intent intent = new Intent("com.igexin.sdk.action.valrelia");
		// Action 10001 with the payload as UTF-8 bytes is the form the receiver takes.
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload.toString().getBytes("UTF-8"));
		KKApplication.getInstance().sendBroadcast(intent);
		idle();
	}

	private void clickDialog(String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicks whichever of the two dialog buttons shows that text, and nothing if neither
		// matches.
		for (int id : new int[] { R.id.leftbutton, R.id.rightbutton }) {
			TextView b = (TextView) dialog.findViewById(id);
			if (button.equals(b.getText().toString())) {
				b.performClick();
			}
		}
		idle();
	}

	private View view(int id) {
		// Views are looked up in the current content fragment's view, so after a fragment swap
		// they come from the new one.
		return home.get().getContentFragment().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String title() {
		return text(R.id.base_title);
	}
}
