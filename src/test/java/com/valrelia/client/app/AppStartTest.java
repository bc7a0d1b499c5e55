package com.valrelia.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.Station;
import com.valrelia.client.app.sql.PinCheSQLOperator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Issue: the app starts. A new user, with no account stored, lands on the login start screen. */
public class AppStartTest extends AppTestBase {

	@Test
	public void newUserStartsOnTheLoginStartScreen() throws Exception {
		KKApplication app = KKApplication.getInstance();
		assertNotNull(app.getPreferences());
		// onCreate read the orders, which opened the order database
		assertTrue(app.getDatabasePath("PinCheDriverClientDatabase.db").exists());
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		SpalashActivity splash = Robolectric.buildActivity(SpalashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.loading_img).getAnimation());
		assertTrue(splash.isFinishing());

		LoginActivity login = follow();
		Button start = (Button) login.findViewById(R.id.btn_startpinche);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_layout).getVisibility());
		String agreement = ((Button) login.findViewById(R.id.login_btn_agreement)).getText().toString();
		assertTrue(agreement, agreement.contains("用户使用协议"));
	}

	/** The stored route is updated in place, also after the route rows were cleared. */
	@Test
	public void theStoredRouteIsUpdated() {
		PinCheSQLOperator db = KKApplication.getInstance().getDbOperator();
		MsgRoute route = new MsgRoute();
		route.setId("1");
		route.setName("回龙观-中关村");
		route.setStations(new ArrayList<Station>());
		db.insertRoute(route);
		db.deleteRouteTable();
		db.insertRoute(route);
		route.setName("回龙观-西二旗");
		db.updateRoute(route);
		assertEquals("回龙观-西二旗", db.queryRoute().getName());
	}
}
