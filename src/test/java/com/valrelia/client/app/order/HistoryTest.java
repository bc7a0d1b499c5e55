/*
 * Checks HistoryActivity's paged order list against orders placed directly through the app's
 * RequestFactory with send(). Twelve orders are made: eleven are updated at once to status 8, and
 * one is taken to status 3. The list shows ten orders per page plus a footer row that loads the
 * next page and hides after the last page. The second test stops the server to bring up the reload
 * view, restarts it on the API port, and expects the empty-list tip.
 */
package com.valrelia.client.app.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.HistoryActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.common.app.AppProxyFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

/** Issue 5, job 6: the order history, page by page, with each order's state. */
public class HistoryTest extends OrderTestBase {

	/** An order placed through the app's request, as the route screen sends it. */
	private String place() throws Exception {
		// Placing the order through the request skips the route screen; the id is then read from
		// the server, not from the reply.
		send(RequestFactory.creatCreatOrderRequest("116.3366", "40.0703", "1", "2024-05-06 08:30", "回龙观",
				"11", "中关村", "14", "101", "北京市昌平区回龙观西大街"));
		return server.latestOrderId(RIDER);
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void listsOrdersPageByPage() throws Exception {
		signIn(RIDER);
		fix(40.0703, 116.3366);
		for (int i = 0; i < 11; i++) {
			// Each new order is updated at once to status 8, the same status the route screen's
			// cancel produces.
			send(RequestFactory.createOrderUpdateRequest(place(), "116.3366", "40.0703", "8", ""));
		}
		String ended = place();
		server.driverUpdateOrder(ended, 1);
		server.driverUpdateOrder(ended, 3);

		HistoryActivity history = start(new Intent(KKApplication.getInstance(), HistoryActivity.class));
		ListView list = (ListView) history.findViewById(R.id.listview);
		// ten rows and the footer
		waitFor(() -> list.getAdapter().getCount() == 10 + 1);
		// The order placed last is in row 0, so the list is newest first; it ended unrated, while
		// the row below it is a cancelled order.
		assertEquals("订单号：" + ended, row(list, 0, R.id.orderNumber));
		assertEquals("王师傅", row(list, 0, R.id.tv_driver));
		assertEquals("未评价", row(list, 0, R.id.tv_comment));
		assertEquals("未完成", row(list, 1, R.id.tv_comment));

		// the footer loads the second page, which is the last
		View footer = (View) history.findViewById(R.id.more).getParent().getParent();
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// The second page brings the other two orders, 12 rows plus the footer; a page shorter
		// than ten is the last, so the footer hides.
		waitFor(() -> list.getAdapter().getCount() == 12 + 1);
		assertEquals(View.GONE, footer.getVisibility());

		// the unrated order opens the rating screen; once rated its row says so
		list.getChildAt(0).findViewById(R.id.tv_comment).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(history).getNextStartedActivityForResult();
		assertEquals("history", asked.intent.getStringExtra("comefrom"));
		// The rating screen's request code is the order id itself, so the id must parse as an int;
		// "comefrom" marks the history screen.
		assertEquals(Integer.parseInt(ended), asked.requestCode);
		Activity comment = start(asked.intent);
		ArriveTest.rate(comment, 5, "很好");
		waitFor(() -> comment.isFinishing());
		assertEquals(4, server.orderStatus(ended));
		// Handing RESULT_OK back makes the history row refresh; idle lets the change reach the
		// view.
		shadowOf(history).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("已评价", row(list, 0, R.id.tv_comment));
	}

	@Test
	public void failureOffersReloadAndNoOrdersShowsTheTip() throws Exception {
		signIn(RIDER);
		// With the server stopped, the first load fails, which brings the toast and the reload
		// view.
		server.stop();
		HistoryActivity history = start(new Intent(KKApplication.getInstance(), HistoryActivity.class));
		View reload = history.findViewById(R.id.tv_reload);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("网络连接失败\n请检查网络后重试", ShadowToast.getTextOfLatestToast());

		// Restarts on the port of the configured API host URL, so the app reaches it again without
		// any change.
		server.start(new URL(AppProxyFactory.getProxy().getAppConfig().getApiHostUrl()).getPort());
		reload.performClick();
		View blank = history.findViewById(R.id.listblank);
		// The rider has no orders, so the reload shows the blank tip and hides the reload view.
		waitFor(() -> blank.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, reload.getVisibility());
	}
}
