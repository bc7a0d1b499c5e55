/*
 * Tests the drawer of the second version's main screen, reached by launching WelcomeActivity2 and
 * building the MainFragmentActivity it asks to start. A local broadcast receiver records each
 * login-change action in heard, so tests can check which of the two actions the app sent and how
 * often. Rows are tapped through tap(), which settles the screen and returns the content fragment.
 * settle() polls the main looper until it stays idle and no progress dialog shows, since server
 * replies arrive off the main thread. Small helpers read the highlight colour, icon drawables and
 * list rows, so tests can state what the drawer shows.
 */
package com.valrelia.client.app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.RouteDetailActivity;
import com.valrelia.client.app.activity.WelcomeActivity2;
import com.valrelia.client.app.activitys.AboutKKActivity;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.FeedbackActivity;
import com.valrelia.client.app.activitys.account.AccountSetActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.beans.array.RouteList;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.fragment.CouponFragment;
import com.valrelia.client.app.fragment.HelpFragment;
import com.valrelia.client.app.fragment.LoginFragment;
import com.valrelia.client.app.fragment.LookAllRoutesFragment;
import com.valrelia.client.app.fragment.MenuFragment;
import com.valrelia.client.app.fragment.MessageFragment;
import com.valrelia.client.app.fragment.MoreFragment;
import com.valrelia.client.app.fragment.MyOrderFragment;
import com.valrelia.client.app.fragment.PassengerOrderFragment;
import com.valrelia.client.app.fragment.PersonalInformationFragment;
import com.valrelia.client.app.fragment.RegisterKKDriverFragment;
import com.valrelia.client.app.view.CanClearEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 12: the second version's drawer, from its main screen as WelcomeActivity2 starts it. */
public class DrawerTest extends AppTestBase {

	/**
	 * The tests show the drawer's own login sending LOGIN_CHANGED, while a login or logout on
	 * other screens sends OTHER_LOGIN_CHANGED.
	 */
	private static final String LOGIN_CHANGED = "com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED";
	private static final String OTHER_LOGIN_CHANGED = "com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED";

	/**
	 * Set by openMain() and driven through pause, stop and destroy after each test by closeMain().
	 */
	private ActivityController<MainFragmentActivity> main;
	/**
	 * Actions heard by the receiver from openMain(), in arrival order.
	 */
	private final List<String> heard = new ArrayList<String>();

	/** Follows the second version's splash to its main screen, with the GPS on. */
	private MainFragmentActivity openMain() throws Exception {
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(
				Context.LOCATION_SERVICE);
		// The GPS provider is reported enabled before the splash starts, so every screen sees it
		// on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		IntentFilter filter = new IntentFilter(LOGIN_CHANGED);
		filter.addAction(OTHER_LOGIN_CHANGED);
		// Registered before the launch so no broadcast sent during start-up is missed.
		LocalBroadcastManager.getInstance(KKApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		launch(WelcomeActivity2.class);
		// 2 s on the main looper lets the splash's delay run out and start the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The main screen is built from the intent the splash started, and setup() takes it
		// through create, start and resume to visible.
		main = Robolectric.buildActivity(MainFragmentActivity.class,
				shadowOf(KKApplication.getInstance()).getNextStartedActivity()).setup();
		settle();
		return main.get();
	}

	@After
	public void closeMain() {
		// Null when a test ended before openMain() built the main screen.
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	private MenuFragment menu() {
		return main.get().getMenuFragment();
	}

	/** Taps the drawer row and lets the content settle. */
	private BaseFragment tap(int row) throws Exception {
		menu().getView().findViewById(row).performClick();
		settle();
		return main.get().getContentFragment();
	}

	/**
	 * Waits until the screen's requests have come back: nothing has reached the main looper for
	 * 200 ms, and the waiting dialog is gone.
	 */
	private void settle() throws Exception {
		// quiet counts back-to-back idle checks 20 ms apart; ten in a row make the 200 ms of
		// quiet.
		int quiet = 0;
		// After 10 s the loop gives up on quiet and goes on to the dialog check anyway.
		long end = System.currentTimeMillis() + 10000;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Any check that finds work queued resets the count to 0.
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			// idle() runs whatever was posted, so waiting also lets the screen progress.
			idle();
		}
		// Passes when the latest dialog is not a ProgressDialog or is no longer showing; otherwise
		// waitFor keeps polling.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Draws the screen frame by frame for a second, so the drawer slides to where it goes. */
	private void slide() {
		View root = main.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Each 20 ms step followed by a draw moves the drawer's slide on; 50 steps make one
		// second.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(new Canvas(bitmap));
		}
	}

	private View menuView(int id) {
		return menu().getView().findViewById(id);
	}

	private boolean highlighted(int row) {
		ColorDrawable bg = (ColorDrawable) menuView(row).getBackground();
		// A row counts as highlighted only with a ColorDrawable of exactly this colour; no
		// background or another colour means it is not.
		return bg != null && bg.getColor() == 0x33000000;
	}

	private boolean shows(int icon, int drawable) {
		// Drawables loaded from the same resource share a constant state, so this compares icons
		// even though the ImageView holds a different object from a newly loaded one.
		return ((ImageView) menuView(icon)).getDrawable().getConstantState() == main.get()
				.getResources().getDrawable(drawable).getConstantState();
	}

	/** The texts of the content's list, row by row. */
	private List<String> rows() {
		ListView list = (ListView) main.get().getContentFragment().getView().findViewById(
				R.id.drawer_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds each row afresh, so rows off screen are read
			// too; each row becomes title|value|detail.
			View item = list.getAdapter().getView(i, null, list);
			rows.add(text(item, R.id.drawer_item_title) + "|" + text(item, R.id.drawer_item_value)
					+ "|" + text(item, R.id.drawer_item_detail));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private View content(int id) {
		return main.get().getContentFragment().getView().findViewById(id);
	}

	@Test
	public void rowsSwitchTheContentAndMoveTheHighlight() throws Exception {
		signIn(RIDER);
		MainFragmentActivity screen = openMain();
		// Signed in, the drawer opens on the passenger order screen with home highlighted.
		assertTrue(screen.getContentFragment() instanceof PassengerOrderFragment);
		assertTrue(highlighted(R.id.home_page));

		assertTrue(tap(R.id.coupon) instanceof CouponFragment);
		assertTrue(highlighted(R.id.coupon));
		assertFalse(highlighted(R.id.home_page));
		assertTrue(shows(R.id.coupon_icon, R.drawable.icon_sidebar_couponselected));
		assertTrue(shows(R.id.home_page_icon, R.drawable.icon_sidebar_mainpageunselected));

		// the selected row again only closes the drawer
		BaseFragment coupons = screen.getContentFragment();
		screen.showMenu();
		slide();
		assertTrue(screen.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		// Tapping the current row returns the very same fragment rather than building a new one.
		assertSame(coupons, tap(R.id.coupon));
		slide();
		assertFalse(screen.mDrawerLayout.isDrawerOpen(Gravity.LEFT));

		assertTrue(tap(R.id.person_info) instanceof PersonalInformationFragment);
		assertTrue(shows(R.id.person_info_icon, R.drawable.icon_sidebar_personalinfoselected));
		assertTrue(shows(R.id.coupon_icon, R.drawable.icon_sidebar_couponunselected));
		assertFalse(highlighted(R.id.coupon));
		assertTrue(tap(R.id.my_order) instanceof MyOrderFragment);
		assertTrue(tap(R.id.my_notice) instanceof MessageFragment);
		assertTrue(tap(R.id.sign_up_kk_driver) instanceof RegisterKKDriverFragment);
		assertTrue(shows(R.id.sign_up_kk_driver_icon, R.drawable.icon_sidebar_applyselected));
		assertTrue(tap(R.id.look_all_routes) instanceof LookAllRoutesFragment);

		// More and Help take the selection but set no background of their own
		assertTrue(tap(R.id.more) instanceof MoreFragment);
		assertFalse(highlighted(R.id.look_all_routes));
		assertFalse(highlighted(R.id.more));
		assertTrue(shows(R.id.look_all_routes_icon, R.drawable.icon_sidebar_routerunselected));
		assertTrue(tap(R.id.help) instanceof HelpFragment);
		assertFalse(highlighted(R.id.help));
		// Home reuses the menu's kept mHomePageFragment and takes the highlight back.
		assertSame(menu().mHomePageFragment, tap(R.id.home_page));
		assertTrue(highlighted(R.id.home_page));
	}

	@Test
	public void loggedOutRowsOpenTheDrawerLoginWhichSignsIn() throws Exception {
		openMain();
		// Logged out, the person row reads 登录 and both unread markers stay hidden.
		assertEquals("登录", text(menu().getView(), R.id.menu_person_info));
		assertEquals(View.INVISIBLE, menuView(R.id.my_notice_unread_icon).getVisibility());
		assertEquals(View.GONE, main.get().getContentFragment().getView().findViewById(
				R.id.base_menu_dot).getVisibility());
		// Every row that needs an account shows the drawer's login fragment instead.
		assertTrue(tap(R.id.coupon) instanceof LoginFragment);
		assertTrue(tap(R.id.my_order) instanceof LoginFragment);
		assertTrue(tap(R.id.my_notice) instanceof LoginFragment);
		assertEquals("登录后查看我的消息", ((TextView) content(R.id.drawer_login_hint)).getText()
				.toString());
		assertTrue(tap(R.id.person_info) instanceof LoginFragment);

		TextView mobile = (TextView) content(R.id.drawer_login_mobile);
		TextView code = (TextView) content(R.id.drawer_login_code);
		content(R.id.drawer_login_submit).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		// A 7-digit number fails the local check, so no code is requested.
		mobile.setText("1380000");
		content(R.id.drawer_login_get_code).performClick();
		assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());
		mobile.setText(RIDER);
		content(R.id.drawer_login_get_code).performClick();
		waitFor(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// A code sure to differ from the issued one, so the server refuses it.
		code.setText("000000".equals(server.authCode(RIDER)) ? "111111" : "000000");
		content(R.id.drawer_login_submit).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code sends no login broadcast.
		assertTrue(heard.isEmpty());

		code.setText(server.authCode(RIDER));
		content(R.id.drawer_login_submit).performClick();
		waitFor(() -> !heard.isEmpty());
		// The broadcast arrives before the menu reacts to it; idle() lets it switch home and
		// relabel the row.
		idle();
		// the drawer's own login is a LOGIN_CHANGED, on which the menu goes home
		assertEquals(List.of(LOGIN_CHANGED), heard);
		assertSame(menu().mHomePageFragment, main.get().getContentFragment());
		assertTrue(highlighted(R.id.home_page));
		assertEquals("个人信息", text(menu().getView(), R.id.menu_person_info));
		assertTrue(shows(R.id.person_info_icon, R.drawable.icon_sidebar_personalinfounselected));
		assertEquals(RIDER, KKAppProxy.getProxy().getAccountManager().getAccount().getMobile());
	}

	@Test
	public void aLoginOrLogoutElsewhereIsAnOtherLoginChange() throws Exception {
		openMain();
		// the agreement read and closed before: the login is still opened from the main screen
		Robolectric.buildActivity(AgreementActivity.class).setup().pause().stop().destroy();
		// LoginActivity is started directly, as another screen would open it, rather than through
		// the drawer.
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btn_startpinche).performClick();
		((CanClearEditText) login.findViewById(R.id.edt_login_mobile)).getEditText().setText(RIDER);
		login.findViewById(R.id.btn_auth_code).performClick();
		// The code request is answered off the main thread, so the test waits until the server has
		// issued a code.
		waitFor(() -> server.authCode(RIDER) != null);
		((CanClearEditText) login.findViewById(R.id.edt_auth_code)).getEditText().setText(
				server.authCode(RIDER));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> !heard.isEmpty());
		// opened from the second version, the login goes back to it
		assertTrue(login.isFinishing());
		assertFalse(main.get().isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// the main screen hears it: the person row relabelled, the unread count asked for
		waitFor(() -> menuView(R.id.my_notice_unread_icon).getVisibility() == View.VISIBLE);
		assertEquals("个人信息", text(menu().getView(), R.id.menu_person_info));
		assertEquals(View.VISIBLE, content(R.id.base_menu_dot).getVisibility());

		AccountSetActivity account = launch(AccountSetActivity.class);
		// A logout from the account screen, a second change made outside the drawer.
		account.findViewById(R.id.logout).performClick();
		// Two actions in all: the login's and the logout's, both OTHER_LOGIN_CHANGED.
		waitFor(() -> heard.size() == 2);
		idle();
		assertEquals(List.of(OTHER_LOGIN_CHANGED, OTHER_LOGIN_CHANGED), heard);
		assertEquals(View.INVISIBLE, menuView(R.id.my_notice_unread_icon).getVisibility());
		assertEquals(View.GONE, content(R.id.base_menu_dot).getVisibility());
	}

	@Test
	public void personalInformationShowsTheAccount() throws Exception {
		signIn(RIDER);
		Address home = new Address();
		home.setName("回龙观");
		home.setBMLocation("40.0703", "116.3366");
		// The profile is written straight to the server with sex 1, car 1, a home and no office;
		// the screen shows these as 女, 有, 回龙观 and 未设置.
		send(RequestFactory.createProfileUpdateRequest("张伟", 1, 1, home, null));
		// Signing in again loads the updated profile into the account before the main screen
		// opens.
		signIn(RIDER);
		openMain();
		tap(R.id.person_info);
		assertEquals("张伟", ((TextView) content(R.id.drawer_info_name)).getText().toString());
		assertEquals(RIDER, ((TextView) content(R.id.drawer_info_mobile)).getText().toString());
		assertEquals("女", ((TextView) content(R.id.drawer_info_sex)).getText().toString());
		assertEquals("回龙观", ((TextView) content(R.id.drawer_info_home)).getText().toString());
		assertEquals("未设置", ((TextView) content(R.id.drawer_info_office)).getText().toString());
		assertEquals("有", ((TextView) content(R.id.drawer_info_car)).getText().toString());
	}

	@Test
	public void couponsListTheRidersCoupons() throws Exception {
		signIn(RIDER);
		openMain();
		tap(R.id.coupon);
		// The list's adapter is set only when the coupons come back, so its presence marks the end
		// of loading.
		waitFor(() -> ((ListView) content(R.id.drawer_list)).getAdapter() != null);
		assertEquals(List.of("同城10元券|10元|同城券", "5元代金券|5元|代金券"), rows());
	}

	/** Signs the rider in through the drawer's login, which the logged-out coupon row opens. */
	private void drawerLogin(String mobile) throws Exception {
		// Logged out, the coupon row opens the drawer's login.
		tap(R.id.coupon);
		((TextView) content(R.id.drawer_login_mobile)).setText(mobile);
		content(R.id.drawer_login_get_code).performClick();
		waitFor(() -> server.authCode(mobile) != null);
		((TextView) content(R.id.drawer_login_code)).setText(server.authCode(mobile));
		// Counting from the size before the submit lets the helper work after earlier broadcasts
		// were heard.
		int before = heard.size();
		content(R.id.drawer_login_submit).performClick();
		waitFor(() -> heard.size() > before);
		settle();
	}

	private TextView routeDiscount() throws Exception {
		// Asks the server for the first route, then opens its detail screen and returns its coupon
		// discount view.
		Route route = ((RouteList) send(com.valrelia.client.app.network.api.RequestFactory.route
				.createQueryAllRouteRequest(0, 1))).routeList.get(0);
		return (TextView) launch(new Intent(main.get(), RouteDetailActivity.class).putExtra("route",
				route)).findViewById(R.id.tv_couponCost);
	}

	@Test
	public void aRidersCouponsGoWithHisLogoutAndTheNextRiderGetsHisOwn() throws Exception {
		openMain();
		drawerLogin(RIDER);
		tap(R.id.coupon);
		assertEquals(List.of("同城10元券|10元|同城券", "5元代金券|5元|代金券"), rows());
		launch(AccountSetActivity.class).findViewById(R.id.logout).performClick();
		settle();
		// logged out, the route's fare (15) shows no discount of his
		assertEquals(View.GONE, routeDiscount().getVisibility());

		tap(R.id.home_page);
		// A second rider, with a voucher of his own, logs in through the drawer.
		drawerLogin("13800000002");
		// his own 30 yuan voucher takes the whole fare off
		assertEquals("-15", routeDiscount().getText().toString());
		// With the server stopped the rows cannot come from a new request; what the list shows
		// must belong to this rider.
		server.stop();
		tap(R.id.coupon);
		assertEquals(List.of("30元代金券|30元|代金券"), rows());
	}

	@Test
	public void myOrdersListTheRidersOrdersWithTheirStates() throws Exception {
		signIn(RIDER);
		JSONObject created = send(com.valrelia.client.app.network.api.RequestFactory.order
				.createCreateOrderRequest(1, null, 116.3366, 40.0703));
		String orderId = created.getString("orderId");
		// The driver side moves the order to state 3, which the list shows as 等待搭乘.
		server.driverUpdateShuttleOrder(orderId, 3);
		openMain();
		MyOrderFragment orders = (MyOrderFragment) tap(R.id.my_order);
		waitFor(() -> ((ListView) content(R.id.drawer_list)).getAdapter() != null);
		assertEquals(1, rows().size());
		// Only title and state are compared; the detail column is not checked.
		assertTrue(rows().get(0), rows().get(0).startsWith("回龙观 → 中关村|等待搭乘|"));

		// kept: the same screen again, listed anew
		send(com.valrelia.client.app.network.api.RequestFactory.order.creatConfirmAboardRequest(
				Long.valueOf(orderId), 116.3366, 40.0703));
		tap(R.id.coupon);
		// The order is confirmed as boarded before this tap; coming back to My orders reuses the
		// same fragment yet reloads it, so the new state 搭乘中 shows.
		assertSame(orders, tap(R.id.my_order));
		waitFor(() -> ((ListView) content(R.id.drawer_list)).getAdapter() != null);
		assertTrue(rows().get(0), rows().get(0).startsWith("回龙观 → 中关村|搭乘中|"));
	}

	@Test
	public void noticesClearTheUnreadDotsAndReloadOnANoticePush() throws Exception {
		signIn(RIDER);
		openMain();
		// A signed-in rider with unread notices gets both the menu icon and the content's dot.
		waitFor(() -> menuView(R.id.my_notice_unread_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, content(R.id.base_menu_dot).getVisibility());

		tap(R.id.my_notice);
		// Opening the notices clears both markers.
		waitFor(() -> menuView(R.id.my_notice_unread_icon).getVisibility() == View.INVISIBLE);
		assertEquals(View.GONE, content(R.id.base_menu_dot).getVisibility());
		assertEquals(List.of("五一优惠|未读|五一期间乘车可领5元代金券。\n2014-05-02 09:00:00",
				"班车上线|未读|回龙观-中关村班车已开通，欢迎乘坐。\n2014-05-01 09:00:00"), rows());

		server.sendNotice(RIDER, "新线路", "西二旗线路已开通。");
		// The notice broadcast makes the open list reload and bring in the new notice.
		LocalBroadcastManager.getInstance(main.get()).sendBroadcast(new Intent("com.valrelia.client.app.BROADCAST_ACTION_NOTICE"));
		waitFor(() -> rows().size() == 3);
		assertTrue(rows().get(0), rows().get(0).startsWith("新线路|未读|西二旗线路已开通。"));
		// The notice opened before now has an empty value column, where 未读 stood.
		assertEquals("五一优惠||五一期间乘车可领5元代金券。\n2014-05-02 09:00:00", rows().get(1));
	}

	@Test
	public void driverSignUpCallsTheHotLine() throws Exception {
		openMain();
		tap(R.id.sign_up_kk_driver);
		content(R.id.drawer_driver_call).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String phone = main.get().getString(R.string.service_phone);
		assertEquals("咨询热线", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
		assertEquals(phone, text(dialog.getWindow().getDecorView(), R.id.dialog_msg));
		// Confirming the hotline dialog starts ACTION_DIAL for tel: plus the service number.
		dialog.findViewById(R.id.rightbutton).performClick();
		Intent dial = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + phone, dial.getDataString());
	}

	@Test
	public void allRoutesListEveryRouteAndOpenOneForResult4() throws Exception {
		openMain();
		tap(R.id.look_all_routes);
		waitFor(() -> ((ListView) content(R.id.drawer_list)).getAdapter() != null);
		assertEquals(3, rows().size());
		assertEquals("回龙观 → 中关村|15元|" + "1辆车", rows().get(0));

		ListView list = (ListView) content(R.id.drawer_list);
		// Clicking the first row directly triggers the list's item listener.
		list.performItemClick(list.getChildAt(0), 0, 0);
		IntentForResult detail = shadowOf(main.get())
				.getNextStartedActivityForResult();
		assertEquals(RouteDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		// The route detail is started for a result with request code 4, carrying the route as a
		// Serializable extra.
		assertEquals(4, detail.requestCode);
		assertEquals(1, ((Route) detail.intent.getSerializableExtra("route")).getId());

		// the list went home first, and home follows the order booked on the route
		settle();
		assertTrue(main.get().getContentFragment() instanceof PassengerOrderFragment);
		signIn(RIDER);
		String id = send(com.valrelia.client.app.network.api.RequestFactory.order
				.createCreateOrderRequest(1, null, 116.3366, 40.0703)).getString("orderId");
		// Paused before the result and resumed after it, as it would be while the detail screen
		// was on top.
		main.pause();
		shadowOf(main.get()).receiveResult(detail.intent, Activity.RESULT_OK,
				new Intent().putExtra("orderId", id).putExtra("reOrderStatus", false));
		main.resume();
		// A RESULT_OK carrying the booked orderId makes the home screen follow that order, shown
		// as 等待接单.
		waitFor(() -> "等待接单".equals(text(main.get().getContentFragment().getView(), R.id.base_title)));

		// the home screen's link opens the same screen
		tap(R.id.home_page);
		// openAllRoutes is the home screen link's way into the same fragment, and the drawer
		// highlight moves with it.
		menu().openAllRoutes();
		idle();
		assertTrue(main.get().getContentFragment() instanceof LookAllRoutesFragment);
		assertTrue(highlighted(R.id.look_all_routes));
	}

	@Test
	public void moreOpensItsScreensAndHelpShowsTheManual() throws Exception {
		signIn(RIDER);
		openMain();
		tap(R.id.more);
		assertEquals(FeedbackActivity.class, opened(R.id.drawer_more_feedback));
		assertEquals(AgreementActivity.class, opened(R.id.drawer_more_agreement));
		assertEquals(AboutKKActivity.class, opened(R.id.drawer_more_about));

		tap(R.id.help);
		WebView web = (WebView) content(R.id.drawer_help_web);
		assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
	}

	private Class<?> opened(int row) throws Exception {
		// Clicks a row in the More content and returns the class of the activity it started,
		// loaded by name.
		content(row).performClick();
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		return Class.forName(next.getComponent().getClassName());
	}
}
