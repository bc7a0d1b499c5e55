package com.valrelia.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelia.client.app.activitys.account.LoginModel;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.location.LocationService;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.ShuttleOrderManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.ObjectCache;
import com.valrelia.client.stub.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host does: the manifest's Application, activities built from the intents the
 * app sends, and the replacement server on the port that the app's host setting names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	protected ApiServer server;
	protected ServiceController<LocationService> locationService;

	/** The app's statics outlive a test, so each starts with no saved order. */
	@Before
	public void noOrder() {
		ObjectCache.setObject("last_order", null);
		ShuttleOrderManager.instance().stopPullPassengerOrder();
		CustomerManager.instance().setOrder(null);
		CustomerManager.instance().mBeforeAboardTimeInterval = 0;
		CustomerManager.instance().mOnAboardTimeInterval = 0;
		CustomerManager.instance().mIdleTimeInterval = 0;
		KKApplication.getInstance().hasGoToPay = false;
	}

	@Before
	public void startServer() throws Exception {
		URL url = new URL(AppProxyFactory.getProxy().getAppConfig().getApiHostUrl());
		server = new ApiServer(new File("stubs/seed.json"));
		server.start(url.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A seeded rider whose profile is filled in. */
	protected static final String RIDER = "13800000001";

	/** Signs the rider in through the app's own login model, code and all, as the login screen does. */
	protected void signIn(String mobile) throws Exception {
		final String[] outcome = new String[1];
		LoginModel model = new LoginModel(KKApplication.getInstance());
		model.setListener(new LoginModel.LoginModelListener() {
			public void onError(String errorMessage) {
				outcome[0] = errorMessage;
			}

			public void onFetchAuthCodeSuccess() {
				outcome[0] = "code";
			}

			public void onLoginSuccess() {
				outcome[0] = "in";
			}
		});
		model.reqFetchAuthCode(mobile);
		waitFor(() -> outcome[0] != null);
		outcome[0] = null;
		model.reqLogin(mobile, server.authCode(mobile), "1");
		waitFor(() -> outcome[0] != null);
		if (!"in".equals(outcome[0])) {
			throw new AssertionError(outcome[0]);
		}
	}

	/** Builds and shows the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T launch(Class<T> type) throws Exception {
		return launch(new Intent(KKApplication.getInstance(), type));
	}

	/** Builds the activity that the app started last. */
	protected <T extends Activity> T follow() throws Exception {
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity was started");
		}
		return launch(next);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (a server reply has come), for 10 s at most. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the services the app has started since the last call; LocationService is created once. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(KKApplication.getInstance()).getNextStartedService()) != null) {
			if (LocationService.class.getName().equals(intent.getComponent().getClassName())) {
				if (locationService == null) {
					locationService = Robolectric.buildService(LocationService.class, intent).create();
				}
				locationService.withIntent(intent).startCommand(0, 1);
			}
		}
		idle();
	}

	/** A GPS fix from the device, as Android's location manager hands it on. */
	protected void fix(final double lat, final double lng) throws Exception {
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(
				Context.LOCATION_SERVICE);
		// the updates come at most every 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		waitFor(() -> {
			Location last = KKApplication.getInstance().getLastKownLocation();
			return last != null && last.getLatitude() == lat && last.getLongitude() == lng;
		});
	}

	/** Sends a request as the app does and waits for the server's reply; an error fails the test. */
	@SuppressWarnings("unchecked")
	protected <T> T send(ApiRequest<T> request) throws Exception {
		final Object[] got = new Object[1];
		request.setListener(new ApiRequest.ApiRequestListener<T>() {
			public void onRequestSuccess(T response) {
				got[0] = response;
			}

			public void onRequestError(EDJError error) {
				got[0] = error;
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
		waitFor(() -> got[0] != null);
		if (got[0] instanceof EDJError) {
			throw new AssertionError(got[0]);
		}
		return (T) got[0];
	}

	/** The texts of the visible text views on the activity's window. */
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Saves a picture of the activity's window under target/. */
	protected static File savePicture(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
