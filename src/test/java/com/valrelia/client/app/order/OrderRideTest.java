/*
 * Covers ordering from RouteShowActivity: the driver's details, the drawn stations and marker, the
 * countdown before the order is sent, and what follows acceptance, a rider's cancel, a driver's
 * refusal, a timeout and a full car. Polls and pushes move the order between screens: once it is
 * accepted, the route screen finishes and the main screen's order panel shows the driver. Map
 * state is read from overlays found by overlay() and from the map's saved instance state, with
 * coordinates as E6 integers, so 40070300 is 40.0703 degrees.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.RouteShowActivity;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.view.KKOverlayItem;
import com.valrelia.client.app.view.LocationOverlayItem;
import com.valrelia.client.app.view.OverlayItemManager;
import com.valrelia.client.app.view.RoundProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 5, jobs 1 and 2: ordering a ride on the driver's route screen, and following the driver. */
public class OrderRideTest extends OrderTestBase {

	@Test
	public void ordersARideTheDriverAcceptsAndTheRiderCancels() throws Exception {
		MainFragmentActivity main = openMain();
		RouteShowActivity show = openRoute("101");
		assertEquals("京A12345", text(show, R.id.car_number));
		assertEquals("王师傅", text(show, R.id.driver_name));
		assertEquals("3", text(show, R.id.rest_seat));
		// the driving path is drawn, and half a second later the first and last stations
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LocationOverlayItem stations = overlay(show, LocationOverlayItem.class);
		assertEquals(40070300, stations.getItem(0).getPoint().getLatitudeE6());
		assertEquals(39983400, stations.getItem(1).getPoint().getLatitudeE6());

		String id = order(show);
		// On the scale where the full minute below reads 600, at least 50 shows the wait has begun
		// after order()'s six seconds.
		assertTrue(((RoundProgressBar) show.findViewById(R.id.car_back)).getProgress() >= 50);

		// the driver accepts; the next poll closes the route screen and the order panel shows
		server.driverUpdateOrder(id, 1);
		// An acceptance is only seen at the next poll, so waitLong allows for the 18-second gap.
		waitLong(() -> show.isFinishing());
		// backToMain resumes the main screen that openRoute paused.
		backToMain();
		assertEquals(View.VISIBLE, shown(main, R.id.orderview));
		assertEquals("王师傅", text(main, R.id.drivername));
		assertEquals("京A12345", text(main, R.id.carnum1));

		// cancelling from the title bar sends 8
		main.findViewById(R.id.top_right_textview).performClick();
		confirm();
		waitFor(() -> shown(main, R.id.orderview) == View.GONE);
		assertEquals(8, server.orderStatus(id));
	}

	@Test
	public void cancelWhileWaitingRejectAndTimeOut() throws Exception {
		openMain();
		// cancelled by the rider while the driver has not answered
		RouteShowActivity show = openRoute("101");
		String first = order(show);
		// The route screen's cancel button also asks for confirmation through the latest dialog's
		// right button.
		show.findViewById(R.id.cancel_order_btn).performClick();
		confirm();
		waitFor(() -> show.isFinishing());
		assertEquals(8, server.orderStatus(first));
		assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());

		// rejected by the driver, who answers only after the first poll (18 s) found the order
		// waiting: polling goes on
		RouteShowActivity again = openRoute("101");
		String second = order(again);
		// Waiting past 19 s means the poll at 18 s already found the order waiting, so the refusal
		// (5) can only reach the app through a later poll.
		long firstPoll = System.currentTimeMillis() + 19000;
		waitLong(() -> System.currentTimeMillis() > firstPoll);
		server.driverUpdateOrder(second, 5);
		waitLong(() -> again.isFinishing());
		assertEquals("拒绝订单\n该司机现在不能为您服务", ShadowToast.getTextOfLatestToast());
		assertNull(OrderStatusManager.getCurrentOrder());

		// no answer in 60 s: the order is cancelled and the ring shows the full minute
		RouteShowActivity late = openRoute("101");
		String third = order(late);
		// order() already moved six seconds, so 55 more go past the 60-second limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		waitFor(() -> "响应超时\n请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, server.orderStatus(third));
		assertEquals("60", text(late, R.id.order_wait_time));
		// 600 is the ring's value for the full minute.
		assertEquals(600, ((RoundProgressBar) late.findViewById(R.id.car_back)).getProgress());
		// The screen closes one second after the timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(late.isFinishing());

		// a full car cannot be ordered
		RouteShowActivity full = openRoute("104");
		// Driver 104's car has no free seat, so the order button shows the full-car text and is
		// disabled.
		assertEquals("车已满员", text(full, R.id.creat_order));
		assertFalse(full.findViewById(R.id.creat_order).isEnabled());
	}

	/** Job 2. */
	@Test
	public void theMarkerFollowsTheDriverAndTheRiderCalls() throws Exception {
		openMain();
		RouteShowActivity show = openRoute("101");
		OverlayItemManager marker = overlay(show, OverlayItemManager.class);
		// The marker starts at the driver's position from the route reply.
		assertEquals(40068900, marker.getItem(0).getPoint().getLatitudeE6());

		// the driver drives on; the rider's next fix asks where the driver is
		server.driverMove("101", 40.0612, 116.3245);
		// A new rider fix is what asks where the driver is; the driver's move alone changes
		// nothing on screen.
		fix(40.0705, 116.3368);
		waitFor(() -> marker.getItem(0).getPoint().getLatitudeE6() == 40061200);
		assertEquals(116324500, marker.getItem(0).getPoint().getLongitudeE6());
		// The marker is moved, not added, so there is still a single item.
		assertEquals(1, marker.getAllItem().size());

		show.findViewById(R.id.call_driver).performClick();
		confirm();
		Intent dial = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call goes through a confirm dialog and then opens the dialer with the driver's
		// number, not a direct call.
		assertEquals("tel:13900000101", dial.getDataString());
	}

	/** Issue 13, job 1: once the order is accepted, the main map shows its driver alone, where he now is. */
	@Test
	public void theMainMapShowsTheAcceptedDriver() throws Exception {
		MainFragmentActivity main = accepted();
		OverlayItemManager markers = overlay(main, OverlayItemManager.class);
		// until the refresh that the acceptance asks for, the map may still show every driver
		waitFor(() -> drivers(markers).toString().equals("[王师傅 40068900,116338100]"));

		server.driverMove("101", 40.0612, 116.3245);
		// The locate button asks for a refresh, which now shows the moved driver.
		main.findViewById(R.id.map_loc).performClick();
		waitFor(() -> drivers(markers).toString().equals("[王师傅 40061200,116324500]"));
	}

	/** Issue 13, job 2: a tap on the car picture of the order panel centres the main map on the driver. */
	@Test
	public void theCarPictureCentresTheMainMapOnTheDriver() throws Exception {
		MainFragmentActivity main = accepted();
		// Before the tap, the map is centred elsewhere, so the assert after the tap proves the tap
		// moved it.
		assertNotEquals("40068900,116338100", centre(main));
		main.findViewById(R.id.car_img).performClick();
		assertEquals("40068900,116338100", centre(main));
	}

	/** The drivers' markers, as "name latE6,lngE6". */
	private static List<String> drivers(OverlayItemManager markers) {
		List<String> out = new ArrayList<String>();
		for (KKOverlayItem item : markers.getAllItem()) {
			// Only items tagged with a Driver are listed, so markers without one are skipped.
			if (item.getTag() instanceof Driver) {
				out.add(((Driver) item.getTag()).getName() + " " + item.getPoint().getLatitudeE6() + "," + item.getPoint().getLongitudeE6());
			}
		}
		return out;
	}

	private static String centre(MainFragmentActivity main) {
		Bundle state = new Bundle();
		// The map writes its centre as E6 ints under "map_center_lat" and "map_center_lng"; a
		// fresh bundle is used on each call.
		map(main).onSaveInstanceState(state);
		return state.getInt("map_center_lat") + "," + state.getInt("map_center_lng");
	}
}
