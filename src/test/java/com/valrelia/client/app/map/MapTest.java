/*
 * Drives the rider's main screen under Robolectric against the test server: each test opens it
 * through openMain, and the map tests call start to add a location fix before reading markers, the
 * map centre and label texts. The helpers share the main and map fields: markers finds the overlay
 * holding the drivers' and riders' items, marker picks one by its tag's name, centre reads the
 * centre back from the map's saved state, and tap turns a point into screen pixels and sends a
 * down and an up touch. Time moves only when a test idles the main looper, so delayed posts and
 * the drawer's movement run then and not before.
 */
package com.valrelia.client.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.HistoryActivity;
import com.valrelia.client.app.activitys.InviteFriendsActivity;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.RouteShowActivity;
import com.valrelia.client.app.activitys.SettingActivity;
import com.valrelia.client.app.activitys.account.AccountSetActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.fragments.RouteChooseFragment;
import com.valrelia.client.app.parser.bean.Customer;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.view.CanClearEditText;
import com.valrelia.client.app.view.KKOverlayItem;
import com.valrelia.client.app.view.OverlayItemManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Issue 4, jobs 1 to 6: the main screen with its drawer and exit, the menu, my location, nearby
 * drivers and riders, the destination, choosing a driver.
 */
public class MapTest extends MapTestBase {

	/**
	 * Set by openMain in each test and reassigned after recreate, so later lookups go to the new
	 * instance.
	 */
	private MainFragmentActivity main;
	/**
	 * Set only by start; markers, centre, tap and touch all read it, so start must have run first.
	 */
	private MapView map;

	@Test
	public void drawerAndExit() throws Exception {
		main = openMain();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof RouteChooseFragment);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		View menu = main.findViewById(R.id.menu_body);
		// The menu pane is 70 percent of the screen width in integer maths; a 480 pixel wide
		// screen gives 480*7/10 = 336.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels * 7 / 10, menu.getLayoutParams().width);

		main.findViewById(R.id.leftBtn).performClick();
		// The drawer moves only while its scroller is stepped, so every click or show call must be
		// followed by slide before isDrawerOpen is checked.
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		main.findViewById(R.id.leftBtn).performClick();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		// The opening is posted; idling the looper one second runs that post, and the slide then
		// carries it out.
		main.showMenuDelayed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		main.showContent();
		slide(drawer);

		// Back asks first; confirming sends the exit request
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		main.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出KK拼车吗？", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		// The rider is online before confirming, so the false read afterwards proves the exit
		// request reached the server.
		assertTrue(server.user(RIDER).get("online").getAsBoolean());
		dialog.findViewById(R.id.rightbutton).performClick();
		// Called straight after the click with no idling, because handling the reply on the main
		// looper would end the process.
		cancelExitOnceServerHasIt();
		assertFalse(server.user(RIDER).get("online").getAsBoolean());
		assertFalse(dialog.isShowing());
	}

	/** The frames of the drawer's slide: each drawn frame moves it on (View.draw calls computeScroll). */
	private void slide(DrawerLayout drawer) {
		// Sixty frames of 16 ms come to 960 ms of looper time, enough for an open or close to
		// finish; each frame first runs posted work, then steps the scroller once.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void menu() throws Exception {
		main = openMain();
		View menu = main.getMenuFragment().getView();
		// The header shows the signed-in rider's seeded name and phone.
		assertEquals("张伟", ((TextView) menu.findViewById(R.id.accountName)).getText().toString());
		assertEquals("138-0000-0001", ((TextView) menu.findViewById(R.id.accountphone)).getText().toString());

		// rows and screens are parallel arrays: the row at index i must start the screen at index
		// i, and getNextStartedActivity takes each start off the queue, so each check sees only
		// its own click.
		int[] rows = { R.id.account, R.id.historyOrder, R.id.about, R.id.notice };
		Class<?>[] screens = { AccountSetActivity.class, HistoryActivity.class,
				InviteFriendsActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Opened with showMenu, then closed by the route row, which leads back to the content and
		// starts no screen.
		main.showMenu();
		slide(drawer);
		assertTrue(main.isMenuShowing());
		menu.findViewById(R.id.routeChoose).performClick();
		slide(drawer);
		assertFalse(main.isMenuShowing());

		// logged out (as the account screen does), the header shows the visitor and the account
		// and history rows lead to the login screen
		KKAppProxy.getProxy().getAccountManager().logout();
		// The pause and resume cycle is what makes the menu read the logged-out state; the checks
		// below depend on it.
		mainController.pause().resume();
		assertEquals(main.getString(R.string.account_visitor),
				((TextView) menu.findViewById(R.id.accountName)).getText().toString());
		assertEquals(View.GONE, menu.findViewById(R.id.accountphone).getVisibility());
		menu.findViewById(R.id.account).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.historyOrder).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Both logged-out starts have been taken off the queue and nothing else was started.
		assertNull(shadowOf(main).getNextStartedActivity());

		// recreated from its saved state, it holds one menu, the one it refers to
		main = mainController.recreate().get();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.menu_body)).getChildCount());
		assertSame(main.getMenuFragment(), main.getSupportFragmentManager().findFragmentById(R.id.menu_body));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof RouteChooseFragment);
	}

	/** The main screen with a fix at Huilongguan. */
	private void start() throws Exception {
		// Services the screen started are run before the fix is delivered, and the fix then sets
		// the map centre.
		main = openMain();
		map = (MapView) main.findViewById(R.id.bmapView);
		runStartedServices();
		// centre reads this back as 40070300,116336600, the coordinates times one million.
		fix(40.0703, 116.3366);
	}

	private OverlayItemManager markers() {
		// Returns the first overlay of this type, or null before one is added; marker would then
		// throw, so callers wait for items first.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof OverlayItemManager) {
				return (OverlayItemManager) overlay;
			}
		}
		return null;
	}

	/** The driver's or rider's marker (not a pop) of that name, or null. */
	private KKOverlayItem marker(String name) {
		for (KKOverlayItem item : markers().getAllItem()) {
			Object tag = item.getTag();
			// Every tag is taken as a Driver or a Customer; any other tag type fails the cast.
			String n = tag instanceof Driver ? ((Driver) tag).getName() : ((Customer) tag).getName();
			// A pop item carries the same Customer tag as its marker, so it is skipped and the
			// marker itself is returned.
			if (!item.getIsCustomerPop() && name.equals(n)) {
				return item;
			}
		}
		return null;
	}

	/** The map's centre as "latE6,lngE6". */
	private String centre() {
		Bundle state = new Bundle();
		// The map writes its centre into the bundle as integer E6 values under these two keys.
		map.onSaveInstanceState(state);
		return state.getInt("map_center_lat") + "," + state.getInt("map_center_lng");
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are the same current uptime; the event has a single pointer and
		// no meta state.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger's tap just above the item's point, on its marker (the stand-in map's projection). */
	private void tap(KKOverlayItem item) {
		Bundle state = new Bundle();
		map.onSaveInstanceState(state);
		// ppd is pixels per degree: a 256 pixel world width doubled at each zoom level, divided
		// over 360 degrees; at zoom 15 that is 256*32768/360, about 23302.
		double ppd = 256 * Math.pow(2, map.getZoomLevel()) / 360;
		// x is the view's centre plus the point's longitude offset from the map centre in degrees
		// times ppd; 0.001 degrees east at zoom 15 lands about 23 pixels right of centre.
		float x = (float) (map.getWidth() / 2.0 + (item.getPoint().getLongitudeE6() - state.getInt("map_center_lng")) / 1E6 * ppd);
		// Latitude grows upward while y grows downward, hence the minus; the 2 extra pixels up put
		// the touch on the marker just above its anchor point.
		float y = (float) (map.getHeight() / 2.0 - (item.getPoint().getLatitudeE6() - state.getInt("map_center_lat")) / 1E6 * ppd) - 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Lets the tap's handlers run before the caller checks the pop or a started screen.
		idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void myLocation() throws Exception {
		start();
		assertEquals("40070300,116336600", centre());
		assertEquals(" 我的位置:北京市昌平区回龙观西大街", text(R.id.locationInfo));
		assertEquals(View.GONE, main.findViewById(R.id.locloading).getVisibility());

		// once the user has dragged the map, fixes no longer move it; the locate button does
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_UP, 200, 100);
		fix(39.9834, 116.3162);
		assertEquals("40070300,116336600", centre());
		assertEquals(" 我的位置:北京市海淀区中关村大街", text(R.id.locationInfo));
		main.findViewById(R.id.map_loc).performClick();
		assertEquals("39983400,116316200", centre());

		float zoom = map.getZoomLevel();
		main.findViewById(R.id.btn_zoomin).performClick();
		// In once and out twice ends one level below the start; with a zero delta, each click must
		// change the level by exactly one.
		assertEquals(zoom + 1, map.getZoomLevel(), 0);
		main.findViewById(R.id.btn_zoomout).performClick();
		main.findViewById(R.id.btn_zoomout).performClick();
		assertEquals(zoom - 1, map.getZoomLevel(), 0);
	}

	@Test
	public void nearbyDriversAndRiders() throws Exception {
		start();
		// The nearby reply arrives later; reading sooner would find an empty or missing overlay.
		waitFor(() -> markers().getAllItem().size() > 0);
		// the seeded drivers round here and the other rider, who is online; not the user
		for (String name : new String[] { "王师傅", "李师傅", "张师傅", "赵师傅", "李娜" }) {
			assertNotNull(name, marker(name));
		}
		// Exactly five items: the signed-in rider has no marker of their own and no pop exists
		// yet.
		assertEquals(5, markers().getAllItem().size());

		tap(marker("李娜"));
		// 400 ms of looper time lets the pop appear after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		KKOverlayItem pop = markers().getCustomerPopItem();
		assertTrue(pop.getIsCustomerPop() && markers().getAllItem().contains(pop));
		assertEquals("李娜", ((Customer) pop.getTag()).getName());
		assertEquals("中关村", ((Customer) pop.getTag()).getDestination().getName());
		// a new fix half a minute after the last refresh (the app's own record of it set back)
		// refreshes the nearby list: the bubble stays open, rebuilt
		KKApplication.getInstance().setLastNearByTime(System.currentTimeMillis() - 31000);
		fix(40.0704, 116.3366);
		// The rebuilt bubble is a new item, so an identity comparison with the old one detects the
		// refresh.
		waitFor(() -> markers().getCustomerPopItem() != pop);
		assertTrue(markers().getAllItem().contains(markers().getCustomerPopItem()));
		// Back closes the pop first, without asking to exit
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		main.onBackPressed();
		assertNull(markers().getCustomerPopItem());
		// Only the pop is removed; the five markers stay.
		assertEquals(5, markers().getAllItem().size());

		// far from everyone the server answers 3041, which clears the map
		fix(31.2304, 121.4737);
		// The fix is followed by a map_loc click, and the wait then requires the overlay to end up
		// with no items.
		main.findViewById(R.id.map_loc).performClick();
		waitFor(() -> markers().getAllItem().isEmpty());
	}

	@Test
	public void destination() throws Exception {
		start();
		main.findViewById(R.id.map_destination).performClick();
		// The destination button starts the search for a result; the same intent is used below to
		// deliver both results.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("routechoose", asked.intent.getStringExtra("comefrom"));
		// The search screen runs on its own from that intent, and its result is handed back to the
		// main screen by hand.
		AddressSearchActivity search = launch(asked.intent);
		((CanClearEditText) search.findViewById(R.id.edt_input)).setText("中关村");
		search.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.lv_address_list);
		// The address list fills asynchronously; its first row is picked once it has one.
		waitFor(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);

		// a cancelled search changes nothing; the pick is sent, kept and shown
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals("输入目的地", text(R.id.map_input_destination));
		shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals(" 目的地：中关村", text(R.id.map_input_destination));
		// The server write is asynchronous, so the test waits until the destination is no longer
		// JSON null before comparing its serialized form.
		waitFor(() -> !server.user(RIDER).get("destination").isJsonNull());
		assertEquals("{\"name\":\"中关村\",\"address\":\"北京市海淀区中关村大街\",\"location\":{\"lat\":\"39.9834\",\"lng\":\"116.3162\"}}",
				server.user(RIDER).get("destination").toString());

		// the next start of the main screen clears it
		MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor(() -> server.user(RIDER).get("destination").isJsonNull());
		idle();
		assertEquals("输入目的地", ((TextView) again.findViewById(R.id.map_input_destination)).getText().toString());
	}

	@Test
	public void chooseDriver() throws Exception {
		start();
		waitFor(() -> marker("王师傅") != null);
		tap(marker("王师傅"));
		// The route screen is started through the application, so the application's queue is
		// polled; peek leaves the intent queued for follow.
		waitFor(() -> shadowOf(KKApplication.getInstance()).peekNextStartedActivity() != null);
		Intent shown = shadowOf(KKApplication.getInstance()).peekNextStartedActivity();
		assertEquals(RouteShowActivity.class.getName(), shown.getComponent().getClassName());
		MsgRoute route = (MsgRoute) shown.getSerializableExtra("com.valrelia.client.app.EXTAR_ROUTE");
		assertEquals("回龙观-中关村", route.getName());
		assertEquals("王师傅", ((Driver) shown.getSerializableExtra("com.valrelia.client.app.EXTAR_DRIVER")).getName());
		// The app also keeps this route as its current one.
		assertEquals(route.getName(), KKApplication.getInstance().getNowRoute().getName());
		RouteShowActivity routeShow = follow();
		// The screen's texts serve as the failure message, so a miss shows what was on screen.
		assertTrue(texts(routeShow).toString(), texts(routeShow).contains("王师傅"));
	}

	/** Issue 6, job 10: the map shows the connection going and, when it comes back, the address again. */
	@Test
	public void connectionGoesAndComesBack() throws Exception {
		start();
		// The live network info is kept so the same object can be restored later.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network plus the connectivity broadcast makes the screen put its error message
		// in the location line.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("无法连接到服务器，请检查您的网络环境", text(R.id.locationInfo));

		shadowOf(cm).setActiveNetworkInfo(online);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Only the prefix is checked; the address after it is not compared.
		assertTrue(text(R.id.locationInfo), text(R.id.locationInfo).startsWith(" 我的位置:"));
	}
}
