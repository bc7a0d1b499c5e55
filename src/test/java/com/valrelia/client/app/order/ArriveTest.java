/*
 * Follows an accepted order from boarding to arrival and rating, reaching ArriveActivity through
 * OrderTestBase's accepted() and boardAndArrive(). The server's order status is checked after each
 * step: 2 once boarded, 3 after the arrival screen is closed or when the driver ended the trip
 * first, and 4 after a rating through CommentDriverActivity. rate() fills the rating bar and the
 * comment box and submits them, and HistoryTest reuses it.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.ArriveActivity;
import com.valrelia.client.app.activitys.CommentDriverActivity;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.data.OrderStatusManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 5, jobs 4 and 5: boarding (2), arriving (3) through ArriveActivity, rating the driver (4). */
public class ArriveTest extends OrderTestBase {

	/**
	 * Both fields are set before the click, so each submit carries exactly the given stars and
	 * text; package-private so HistoryTest can call it.
	 */
	static void rate(Activity comment, float stars, String text) {
		((RatingBar) comment.findViewById(R.id.rationbar)).setRating(stars);
		((EditText) comment.findViewById(R.id.content)).setText(text);
		comment.findViewById(R.id.commentBtn).performClick();
	}

	@Test
	public void boardsAndArrives() throws Exception {
		MainFragmentActivity main = accepted();
		String id = server.latestOrderId(RIDER);
		ArriveActivity arrive = boardAndArrive();
		assertEquals(2, server.orderStatus(id));
		// While the rider is boarded, the order panel hides its boarding button and the title
		// bar's right-hand action.
		assertEquals(View.GONE, shown(main, R.id.oncar));
		assertEquals(View.GONE, shown(main, R.id.top_right_textview));
		assertEquals("京A12345", text(arrive, R.id.car_number));
		assertEquals("王师傅", text(arrive, R.id.driver_name));
		arrive.findViewById(R.id.close).performClick();
		// Closing the arrival screen reports the arrival; the current order clears once that reply
		// has been handled.
		waitFor(() -> OrderStatusManager.getCurrentOrder() == null);
		assertEquals(3, server.orderStatus(id));
		// The screen finishes after a delay, so the looper is moved on half a second before the
		// finish check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(arrive.isFinishing());
	}

	@Test
	public void theDriverEndedTheTripFirstAndTheRiderExits() throws Exception {
		accepted();
		ArriveActivity arrive = boardAndArrive();
		// The driver sets status 3 on the server before the rider's own arrival call is sent.
		server.driverUpdateOrder(server.latestOrderId(RIDER), 3);
		// the server answers 5012 (already arrived), which counts as done
		arrive.findViewById(R.id.top_right_textview).performClick();
		confirm();
		// then the app goes offline and ends the process: the main looper runs one task at a time
		// only until the server has the offline call, whose answer is then cancelled
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Capped at 5000 turns; the loop stops as soon as the server shows the rider offline, so
		// no later task runs.
		for (int i = 0; i < 5000 && server.user(RIDER).get("online").getAsBoolean(); i++) {
			if (looper.isIdle()) {
				Thread.sleep(2);
			} else {
				looper.runOneTask();
			}
		}
		KKAppProxy.getProxy().getNetworkManager().cancelAllRequest();
		assertFalse(server.user(RIDER).get("online").getAsBoolean());
		assertNull(OrderStatusManager.getCurrentOrder());
	}

	/** Job 5, from the arrival screen's comment action. */
	@Test
	public void ratesTheDriver() throws Exception {
		accepted();
		String id = server.latestOrderId(RIDER);
		ArriveActivity arrive = boardAndArrive();
		arrive.findViewById(R.id.recomment).performClick();
		// The comment screen is started for a result, with the order id in its "id" extra.
		Intent asked = shadowOf(arrive).getNextStartedActivityForResult().intent;
		assertEquals(id, asked.getStringExtra("id"));
		CommentDriverActivity comment = start(asked);

		// Text of only spaces is refused on the device with a toast, so nothing is sent and the
		// screen stays open.
		rate(comment, 4, "   ");
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		rate(comment, 4, "准时，车很干净");
		waitFor(() -> comment.isFinishing());
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(4, server.orderStatus(id));
		// The server keeps the level as the string "4.0", from the float 4 set on the bar.
		assertEquals("4.0", server.comment(id).get("level").getAsString());
		assertEquals("准时，车很干净", server.comment(id).get("content").getAsString());
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		// Passing RESULT_OK back to the arrival screen makes it finish.
		shadowOf(arrive).receiveResult(asked, Activity.RESULT_OK, new Intent());
		assertTrue(arrive.isFinishing());

		// a second rating is refused by the server: its message, and the screen can be used again
		CommentDriverActivity again = start(asked);
		// The same intent opens a second comment screen; once the server refuses, the button is
		// enabled again, the dialog is dismissed and the screen stays open, so the rider can try
		// again.
		rate(again, 5, "再评一次");
		waitFor(() -> "该订单已评价".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(again.findViewById(R.id.commentBtn).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(again.isFinishing());
	}
}
