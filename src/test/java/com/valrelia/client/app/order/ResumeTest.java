/*
 * Ends the app mid-order with endApp and starts it again with startApp; the server and the saved
 * data carry over, and the new main screen must rebuild the order panel from them.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.*;

import android.view.View;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.data.OrderStatusManager;

import org.junit.Test;

/** Issue 5, job 3: a started app picks up the unfinished order and goes on polling it. */
public class ResumeTest extends OrderTestBase {

	@Test
	public void aRestartedAppPicksUpTheOrder() throws Exception {
		openMain();
		String id = order(openRoute("101"));
		endApp();
		// The driver accepts while the app is down, so only the restarted app can find out.
		server.driverUpdateOrder(id, 1);

		MainFragmentActivity main = startApp();
		waitFor(() -> shown(main, R.id.orderview) == View.VISIBLE);
		assertEquals("王师傅", text(main, R.id.drivername));
		assertEquals(View.VISIBLE, shown(main, R.id.oncar));

		// polling goes on: the driver ends the trip
		server.driverUpdateOrder(id, 3);
		// waitLong, because the next poll can be up to 18 s away.
		waitLong(() -> OrderStatusManager.getCurrentOrder() == null);
		assertEquals("您已到达目的地", dialogTitle());
	}

	@Test
	public void aBoardedOrderComesBackWithItsArriveButton() throws Exception {
		MainFragmentActivity before = accepted();
		before.findViewById(R.id.oncar).performClick();
		waitFor(() -> shown(before, R.id.arrive) == View.VISIBLE);
		// the boarding comes back from the server too, so the app has handled status 2
		push("driver_order_status", orderContent(server.latestOrderId(RIDER), 2), "m-boarded");
		endApp();

		MainFragmentActivity main = startApp();
		waitFor(() -> shown(main, R.id.arrive) == View.VISIBLE);
		assertEquals(View.VISIBLE, shown(main, R.id.orderview));
	}
}
