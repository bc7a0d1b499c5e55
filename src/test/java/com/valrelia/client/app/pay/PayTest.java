/*
 * Drives the rider's payment screen end to end against the test server. Each test signs a rider
 * in, has arrive create a shuttle order and push it to status 5 through the driver and boarding
 * calls, and has show store that order in CustomerManager and build PayRechargeActivity with it as
 * an extra. show waits until the screen's own coupon fetch replaces CouponManager's list, so
 * assertions see the rider's server coupons. The fields order and payScreen carry each test's
 * state to the helpers and to closePayScreen. Payments are then checked on the server: order
 * status 6, and the balance.
 */
package com.valrelia.client.app.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.finance.CouponActivity;
import com.valrelia.client.app.activity.finance.PayRechargeActivity;
import com.valrelia.client.app.activity.order.OrderDetailActivity;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.CommentDriverActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.beans.order.HistoryOrder;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.manager.CouponManager;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.network.api.RequestFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Issue 11: the second version's payment screen, opened as PassengerOrderFragment opens it, on a
 * shuttle order that the driver's app and the rider took to "arrived" on the server.
 */
public class PayTest extends AppTestBase {

	/**
	 * A second seeded rider, used on route 1, whose coupon outweighs the fare so that nothing is
	 * due.
	 */
	private static final String RIDER2 = "13800000002";
	/** Not seeded: signing in makes a rider with no coupons and no balance. */
	private static final String NEW_RIDER = "13800000009";
	/**
	 * Sent with every order request and also stored as the app's last known location before the
	 * order is created.
	 */
	private static final double LAT = 40.0703, LNG = 116.3366;

	/**
	 * Set by show and used by closePayScreen and by tests that pause, resume or destroy the
	 * screen; it holds only the most recent screen.
	 */
	private ActivityController<PayRechargeActivity> payScreen;
	/**
	 * The order last read back by arrive; id(), assertRating and the text checks compare against
	 * it, so a second call to arrive replaces it.
	 */
	private Order order;

	/**
	 * CouponManager is a singleton that outlives each test, so both the list and the chosen coupon
	 * are cleared; otherwise one rider's coupons would stand in the next test, and show's wait for
	 * the list to change could end at once.
	 */
	@Before
	public void noCoupons() {
		CouponManager.instance().setCustomerCoupons(null);
		CouponManager.instance().setTargetCoupon(null);
	}

	@After
	public void closePayScreen() {
		// A test may already have destroyed the screen, as closesOnResumeOnceTheOrderEnded does,
		// so only a live screen is torn down here.
		if (payScreen != null && !payScreen.get().isDestroyed()) {
			payScreen.pause().stop().destroy();
		}
	}

	/** Job 1. */
	@Test
	public void showsTheTrip() throws Exception {
		// Route 2's fare, 23.8 in the coupon comparison, is shown as 24.
		PayRechargeActivity pay = open(RIDER, 2);
		assertEquals("已到达", pay.getTextTitle().getText().toString());
		assertEquals(0xFFF76120, ((ColorDrawable) pay.getTittleBar().getBackground()).getColor());
		// With the left button hidden and back ignored below, the rider cannot leave the screen
		// without paying.
		assertEquals(View.GONE, pay.getBtnLeft().getVisibility());
		// The distance text uses Math.round, so this check needs at least one kilometre; shorter
		// trips show "<1公里", covered by aTripUnderAKilometre.
		assertTrue(order.getRidingDistance() >= 1);
		assertEquals(Math.round(order.getRidingDistance()) + "公里", text(pay, R.id.ride_miles_num));
		assertEquals("24", text(pay, R.id.order_cost_num));
		assertEquals("天通苑", text(pay, R.id.start_station));
		assertEquals("国贸", text(pay, R.id.end_station));
		// of TC10 (pay 10) and DJ5 (pay 23 - 5) on 23.8, the best
		assertEquals("10", text(pay, R.id.tx_need_pay));
		pay.onBackPressed();
		assertFalse(pay.isFinishing());
	}

	/** Job 2. */
	@Test
	public void picksACoupon() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// The chosen coupon's name is shown padded with one space on each side.
		assertEquals(" 同城10元券 ", text(pay, R.id.tx_coupon));
		pay.findViewById(R.id.btn_select_coupon).performClick();
		// The coupon list is started for a result with request code 123 and the select flag set
		// true.
		ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(123, started.requestCode);
		Intent asked = started.intent;
		assertTrue(asked.getBooleanExtra("select", false));
		CouponActivity coupons = launch(asked);
		List<String> shown = texts(coupons);
		assertTrue(shown.toString(), shown.containsAll(List.of("同城10元券", "同城券", "5元代金券", "代金券", "5元")));
		ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
		// Item 1 is the second row, DJ5; the choice reaches the pay screen through CouponManager's
		// target coupon, not the result intent, which is why the result is fed back with null
		// data.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(coupons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
		assertEquals("DJ5", CouponManager.instance().getTargetCoupon().getCode());
		shadowOf(pay).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals(" 5元代金券 ", text(pay, R.id.tx_coupon));
		// With DJ5 the amount due is 18, against 10 with TC10.
		assertEquals("18", text(pay, R.id.tx_need_pay));
	}

	/** Job 3. */
	@Test
	public void paysFromTheBalance() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// The balance payment first asks in a dialog that names the amount due, 10 after TC10.
		pay.findViewById(R.id.btn_submit).performClick();
		assertEquals("确认使用余额支付10元？", dialogText(R.id.dialog_msg));
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		// Payment goes over the network, so the test polls until the screen finishes.
		waitFor(() -> pay.isFinishing());
		// The seeded balance of 50, which paysInCash shows untouched, less 10 leaves 40.
		assertEquals(40, server.balance(RIDER), 0);
		assertEquals(6, server.orderStatus(id()));
		// Paying uses TC10 up; the coupon list is reloaded asynchronously, and then only DJ5 is
		// left.
		waitFor(() -> CouponManager.instance().getCustomerCoupons().size() == 1);
		assertEquals("DJ5", CouponManager.instance().getCustomerCoupons().get(0).getCode());
		assertRating(pay);
	}

	/** Job 3: a zero amount pays at once; the rules of adaptCoupon that give it. */
	@Test
	public void aCouponAboveTheFarePaysNothingAtOnce() throws Exception {
		PayRechargeActivity pay = open(RIDER2, 1);
		// DJ30 off 15, never below 0
		assertEquals("0", text(pay, R.id.tx_need_pay));
		// With nothing due no confirm dialog is shown; the click pays at once.
		pay.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> pay.isFinishing());
		// The balance is 0 afterwards while the order still reaches status 6.
		assertEquals(0, server.balance(RIDER2), 0);
		assertEquals(6, server.orderStatus(id()));
		assertRating(pay);
	}

	/** Job 2 without coupons, job 3 with a short balance. */
	@Test
	public void aRiderWithNeitherCouponsNorBalance() throws Exception {
		PayRechargeActivity pay = open(NEW_RIDER, 2);
		// A rider without coupons sees the placeholder text and a disabled picker, and the whole
		// 24 is due.
		assertEquals(" 无优惠券 ", text(pay, R.id.tx_coupon));
		assertFalse(pay.findViewById(R.id.btn_select_coupon).isEnabled());
		assertEquals("24", text(pay, R.id.tx_need_pay));
		pay.findViewById(R.id.btn_submit).performClick();
		// Confirming with no balance fails: the toast gives the shortfall to two decimals, 24.00,
		// the screen stays open and the order stays at status 5.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("余额不足，还差24.00元"));
		assertFalse(pay.isFinishing());
		assertEquals(5, server.orderStatus(id()));
	}

	/** Job 1's distance under a kilometre, on the same order. */
	@Test
	public void aTripUnderAKilometre() throws Exception {
		Order arrived = arrive(RIDER, 1);
		// The order is rebuilt through a JSON tree so ridingDistance can be set to 0.4 without
		// changing the server's order.
		JsonObject json = new Gson().toJsonTree(arrived).getAsJsonObject();
		json.addProperty("ridingDistance", 0.4);
		// show is called directly, so the field order keeps arrive's copy while the screen gets
		// the edited one.
		PayRechargeActivity pay = show(new Gson().fromJson(json, Order.class));
		assertEquals("<1公里", text(pay, R.id.ride_miles_num));
	}

	/** Jobs 1-2: the coupon a payment uses unless the rider picks another. */
	@Test
	public void theBestCouponLeavesTheLeastToPay() {
		Gson gson = new Gson();
		// held[0] is DJ5 and held[1] TC10; the steps below use these indexes.
		Coupon[] held = gson.fromJson("[{code:'DJ5',type:2,amount:5},{code:'TC10',type:1,amount:10}]",
				Coupon[].class);
		CouponManager coupons = CouponManager.instance();
		coupons.setCustomerCoupons(List.of(held));
		// no fare known yet: the first listed
		assertEquals("DJ5", coupons.getTargetCoupon().getCode());
		// Once the customer's order carries a fare of 23.8, getTargetCoupon compares: TC10 leaves
		// 10 and DJ5 leaves 18, so TC10 is picked.
		CustomerManager.instance().setOrder(gson.fromJson("{actualAmount:23.8}", Order.class));
		assertEquals("TC10", coupons.getTargetCoupon().getCode());
		// A coupon set explicitly is returned even though it leaves more to pay.
		coupons.setTargetCoupon(held[0]);
		assertEquals("DJ5", coupons.getTargetCoupon().getCode());
		// Once the list is replaced by one without DJ5, the earlier choice no longer counts and
		// TC10 is returned.
		coupons.setCustomerCoupons(List.of(held[1]));
		assertEquals("TC10", coupons.getTargetCoupon().getCode());
	}

	/** Job 4. */
	@Test
	public void paysWithAlipay() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// The Alipay row makes submit pay through AliPay instead of the balance; the first attempt
		// gets no scripted answer and fails.
		pay.findViewById(R.id.layout_needalipay).performClick();
		pay.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// The order string sent to AliPay carries the amount due after TC10, formatted to two
		// decimals.
		assertTrue(AliPay.lastOrder(), AliPay.lastOrder().contains("total_fee=\"10.00\""));
		// Result code 8000 leaves the payment awaiting confirmation and the screen open; 9000
		// below finishes it.
		AliPay.answerNext("8000");
		pay.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pay.isFinishing());
		AliPay.answerNext("9000");
		pay.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> pay.isFinishing());
		// The balance is untouched because AliPay paid; the order only reaches 6 once the server
		// hears the notice below.
		assertEquals(50, server.balance(RIDER), 0);
		assertRating(pay);
		// Alipay's own notice settles the order and uses the coupon up
		server.alipayPaid(id());
		assertEquals(6, server.orderStatus(id()));
		// The rider's coupon list read from the server then holds one coupon.
		assertEquals(1, send(RequestFactory.promotion.creatQueryCouponListRequest(0, 100)).couponList.size());
	}

	/** Jobs 5 and 8: cash, then the rating. */
	@Test
	public void paysInCash() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// Cash payment is offered through the title bar's right button.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.base_btn_right).getVisibility());
		assertEquals("现金支付", pay.getBtnRight().getText().toString());
		pay.getBtnRight().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The cash dialog asks for the whole fare, 24, with no coupon taken off.
		assertEquals("24", dialogText(R.id.money_num));
		// The left button cancels: the dialog closes, nothing is sent and the order stays at
		// status 5.
		dialog.findViewById(R.id.leftbutton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, server.orderStatus(id()));
		pay.getBtnRight().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		waitFor(() -> pay.isFinishing());
		assertEquals(6, server.orderStatus(id()));
		// Cash leaves the seeded balance of 50 untouched.
		assertEquals(50, server.balance(RIDER), 0);
		Intent rating = assertRating(pay);

		// job 8: the rating is kept with the order
		CommentDriverActivity comment = launch(rating);
		((RatingBar) comment.findViewById(R.id.rationbar)).setRating(5);
		((EditText) comment.findViewById(R.id.content)).setText("准时，车很干净");
		comment.findViewById(R.id.commentBtn).performClick();
		waitFor(() -> comment.isFinishing());
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// The server keeps the rating as "5.0", the float value the RatingBar holds.
		assertEquals("5.0", server.comment(id()).get("level").getAsString());
		assertEquals("准时，车很干净", server.comment(id()).get("content").getAsString());
		// Rating the driver does not change the order's status.
		assertEquals(6, server.orderStatus(id()));
	}

	/** Job 6. */
	@Test
	public void opensTheLinks() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// Each info link opens AgreementActivity; assertPage checks its title and the page its
		// WebView loaded.
		pay.findViewById(R.id.edj_money_introduce).performClick();
		assertPage(launch(shadowOf(pay).getNextStartedActivity()), "信息费", "http://www.rideshare.example/h5/12.html");
		pay.findViewById(R.id.tv_chargeIntro).performClick();
		assertPage(launch(shadowOf(pay).getNextStartedActivity()), "计费说明", "http://www.rideshare.example/h5/3.html");

		// The order row passes the order as a HistoryOrder extra with the same id.
		pay.findViewById(R.id.tv_orderIntro).performClick();
		Intent intent = shadowOf(pay).getNextStartedActivity();
		HistoryOrder history = (HistoryOrder) intent.getSerializableExtra("historyOrder");
		assertEquals(order.getId(), history.getId());
		OrderDetailActivity detail = launch(intent);
		List<String> shown = texts(detail);
		// The detail screen shows the driver, the star score with 分, the rounded distance, the
		// fare as 24元 and the status text.
		assertTrue(shown.toString(), shown.containsAll(List.of(order.getDriverName(),
				order.getDriverStar() + "分", Math.round(order.getRidingDistance()) + "公里", "24元", "已到达")));
	}

	/** Job 7: paid elsewhere, the order is read again on resume and the screen closes. */
	@Test
	public void closesOnResumeOnceTheOrderEnded() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// The flag is set before resuming and is expected false once the screen has closed and
		// been destroyed.
		KKApplication.getInstance().hasGoToPay = true;
		// Paying offline through the API, outside the screen, ends the order on the server while
		// the screen still shows it.
		send(RequestFactory.order.createPayOrderOfflineRequest(order.getId(), LNG, LAT));
		// Pausing then resuming makes the screen read the order again, and it closes on finding it
		// ended.
		payScreen.pause().resume();
		waitFor(() -> pay.isFinishing());
		payScreen.pause().stop().destroy();
		assertFalse(KKApplication.getInstance().hasGoToPay);
	}

	/** Job 7: an expired token sends the rider to log in; the order can no longer be read. */
	@Test
	public void anExpiredTokenAsksForALogin() throws Exception {
		PayRechargeActivity pay = open(RIDER, 2);
		// Logging out through the API ends the session on the server while the app still holds it.
		send(com.valrelia.client.app.api.RequestFactory.createLogoutRequest());
		// A cash payment then fails with the expired-login toast and a LoginActivity start,
		// leaving the order unpaid at status 5.
		pay.getBtnRight().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(pay).getNextStartedActivity()
				.getComponent().getClassName());
		assertEquals(5, server.orderStatus(id()));
		// On resume the order can no longer be read either, and the screen closes.
		payScreen.pause().resume();
		waitFor(() -> pay.isFinishing());
	}

	// ---- helpers ----

	/** The arrived order's payment screen, once the rider's coupons came from the server. */
	private PayRechargeActivity open(String mobile, int routeId) throws Exception {
		return show(arrive(mobile, routeId));
	}

	/**
	 * The rider's shuttle order on the route: accepted and taken to arrival by the driver's app,
	 * boarded by the rider, then read back as PassengerOrderFragment's poll reads it.
	 */
	private Order arrive(String mobile, int routeId) throws Exception {
		signIn(mobile);
		Location loc = new Location("gps");
		loc.setLatitude(LAT);
		loc.setLongitude(LNG);
		KKApplication.getInstance().setLastKownLocation(loc);
		// The create request answers with the new order id as a string.
		Long id = Long.valueOf(send(RequestFactory.order.createCreateOrderRequest(routeId, null,
				LNG, LAT)).getString("orderId"));
		// The driver side moves the order to status 3 before boarding and to 5 after it, each
		// update answered with code 2000.
		assertEquals(2000, server.driverUpdateShuttleOrder(id.toString(), 3));
		send(RequestFactory.order.creatConfirmAboardRequest(id, LNG, LAT));
		assertEquals(2000, server.driverUpdateShuttleOrder(id.toString(), 5));
		// Read back as the rider's poll reads it, this copy is what the screen and the assertions
		// use.
		order = send(RequestFactory.order.creatGetPassengerOrderRequest(id));
		return order;
	}

	/** Opens the screen as PassengerOrderFragment does, which keeps the polled order as the rider's. */
	private PayRechargeActivity show(Order arrived) throws Exception {
		// The order goes into CustomerManager, whose fare getTargetCoupon compares against, as
		// well as into the intent extra.
		CustomerManager.instance().setOrder(arrived);
		KKApplication.getInstance().hasGoToPay = true;
		Intent intent = new Intent(KKApplication.getInstance(), PayRechargeActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("order", arrived);
		intent.putExtras(bd);
		// References, not contents, are compared below, so even an empty list from the server ends
		// the wait.
		final List<Coupon> before = CouponManager.instance().getCustomerCoupons();
		payScreen = Robolectric.buildActivity(PayRechargeActivity.class, intent).setup();
		waitFor(() -> CouponManager.instance().getCustomerCoupons() != before);
		// Runs pending main-looper work so views updated by the coupon callback are current before
		// assertions.
		idle();
		return payScreen.get();
	}

	/** The payment opened the rating of this order. */
	/** The rating screen was opened for the order; its intent. */
	private Intent assertRating(PayRechargeActivity pay) {
		// Only the next started activity is checked, so the rating screen must be the first one
		// the payment starts.
		Intent next = shadowOf(pay).getNextStartedActivity();
		assertEquals(CommentDriverActivity.class.getName(), next.getComponent().getClassName());
		// The order travels under "currentOrder"; only its id is compared.
		assertEquals(order.getId(), ((Order) next.getSerializableExtra("currentOrder")).getId());
		return next;
	}

	private static void assertPage(AgreementActivity page, String title, String url) {
		assertTrue(texts(page).contains(title));
		// The page counts as opened when the WebView's last loaded address matches.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private String id() {
		return order.getId().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
