/*
 * Sends pushes with OrderTestBase.push() and checks what the app does, and that the server got an
 * acknowledgement for each message id. The first test takes an order through acceptance and its
 * end, then a late, older status, then car-full messages for two drivers. The second checks that
 * the push client id reaches the server only after a rider signs in, and that the kept id is
 * reported when a message arrives without one.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonElement;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.RouteShowActivity;
import com.valrelia.client.app.data.OrderStatusManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 7: push messages reach CPReceiver, move the order and are acknowledged. */
public class PushTest extends OrderTestBase {

	@Test
	public void orderStatusesAndCarFull() throws Exception {
		// accepted through a push (the route screen closed), which was acknowledged
		MainFragmentActivity main = accepted();
		String id = server.latestOrderId(RIDER);
		waitFor(() -> server.isAcked("accept-" + id));
		push("driver_order_status", orderContent(id, 3), "m-end");
		// A status 3 push ends the order and brings up the arrival dialog.
		assertEquals("您已到达目的地", dialogTitle());
		assertNull(OrderStatusManager.getCurrentOrder());
		// a status older than the last one, arriving late, is dropped
		push("driver_order_status", orderContent(id, 2), "m-late");
		assertNull(OrderStatusManager.getCurrentOrder());
		assertEquals(View.GONE, shown(main, R.id.orderview));
		waitFor(() -> server.isAcked("m-late"));

		// a car that fills up closes its route screen, and only its own
		RouteShowActivity show = openRoute("101");
		// The full-car message for driver 102 must leave the screen for driver 101 open.
		push("customer_driver_car_number_full", new JSONObject().put("driver_id", "102"), "m-full-102");
		assertFalse(show.isFinishing());
		push("customer_driver_car_number_full", new JSONObject().put("driver_id", "101"), "m-full-101");
		assertTrue(show.isFinishing());
		assertEquals("该车已满员，请重新选择车辆", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.isAcked("m-full-101"));
	}

	@Test
	public void theClientIdIsReportedOnceLoggedIn() throws Exception {
		clientId("cid-5");
		idle();
		JsonElement none = server.user(RIDER).get("client_id");
		// Before sign-in the server has no client_id, either missing or JSON null.
		assertTrue(none == null || none.isJsonNull());

		signIn(RIDER);
		// announced again without an id: the one kept is reported
		clientId(null);
		waitFor(() -> server.user(RIDER).get("client_id").isJsonPrimitive());
		assertEquals("cid-5", server.user(RIDER).get("client_id").getAsString());
		clientId("cid-6");
		waitFor(() -> "cid-6".equals(server.user(RIDER).get("client_id").getAsString()));
	}

	private void clientId(String cid) {
		Intent intent = new Intent("com.igexin.sdk.action.valrelia");
		// A different action code from push(), with the id in the "clientid" extra; null makes the
		// app fall back to the id it kept.
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", cid);
		KKApplication.getInstance().sendBroadcast(intent);
		idle();
	}
}
