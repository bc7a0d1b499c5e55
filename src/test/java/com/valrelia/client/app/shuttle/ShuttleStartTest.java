/*
 * Exercises the app's start-up as the user sees it: the welcome and guide screens on first run,
 * the two timed splashes on later runs, the main screen's drawer, its GPS prompt and start-up
 * server work, its position-service binding, and what Back does there. Tests that need the main
 * screen open it through openMain, which keeps the controller in main so that closeMain can stop
 * the shared order pulling and destroy the screen after each test. Timed behaviour is checked by
 * moving the main looper's clock forward with idleFor and asserting just before and at each
 * deadline. Started activities and services are read back from the application's Robolectric
 * shadow.
 */
package com.valrelia.client.app.shuttle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.WelcomeActivity;
import com.valrelia.client.app.activity.WelcomeActivity2;
import com.valrelia.client.app.activitys.GuideInterface;
import com.valrelia.client.app.fragment.HelpFragment;
import com.valrelia.client.app.fragment.MenuFragment;
import com.valrelia.client.app.fragment.PassengerOrderFragment;
import com.valrelia.client.app.location.LocationService;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.ReportPositionManager;
import com.valrelia.client.app.manager.ShuttleOrderManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.service.EDJSPreferences;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.SelectDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

/** Issue 9: the second version's start, its main screen, its start-up work and Back. */
public class ShuttleStartTest extends AppTestBase {

	/**
	 * The screen opened by the latest openMain call, or null when a test never opened one.
	 */
	private ActivityController<MainFragmentActivity> main;

	@After
	public void closeMain() {
		// The manager is one shared instance, so without this its order pulling would carry on
		// into the next test.
		ShuttleOrderManager.instance().stopPullPassengerOrder();
		// Tests that already closed the screen themselves leave it destroyed, and this check keeps
		// it from being destroyed twice.
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
	}

	private MainFragmentActivity openMain(boolean gps) {
		LocationManager lm = (LocationManager) KKApplication.getInstance().getSystemService(
				Context.LOCATION_SERVICE);
		// Set before the build because setup runs the activity's creation; startUpWork shows that
		// with gps false the GPS dialog is already up right after this call.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		idle();
		return main.get();
	}

	private String nextStarted() {
		// Takes and removes the oldest recorded activity start; with none recorded the chained
		// call throws NullPointerException instead of returning a name.
		return shadowOf(KKApplication.getInstance()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void welcomeOpensTheGuideOnceThenTheSplashesLeadToTheMainScreen() throws Exception {
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		// On the first run the welcome screen finishes at once and hands over to the guide instead
		// of waiting.
		assertTrue(welcome.isFinishing());
		GuideInterface guide = follow();
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(3, false);
		idle();
		guide.findViewById(R.id.btn_guide_interface).performClick();
		assertEquals(MainFragmentActivity.class.getName(), nextStarted());
		// The first-run flag is keyed by the app version; finishing the guide must store false,
		// and the default true makes a missing key fail the check.
		assertFalse(EDJSPreferences.instance().getBoolean(
				"com.valrelia.client.app.SP_IS_FIRST" + Utils.getAppVersion(welcome), true));

		welcome = launch(WelcomeActivity.class);
		// With the flag now false the welcome screen waits: it is still open at 900 ms and
		// finishing at 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(welcome.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(welcome.isFinishing());
		android.app.Activity second = follow();
		ImageView splash = (ImageView) second.findViewById(R.id.img_splash);
		// sameAs compares the pixels, so the splash must show exactly the start_page2 picture.
		assertTrue(((BitmapDrawable) splash.getDrawable()).getBitmap().sameAs(
				BitmapFactory.decodeResource(second.getResources(), R.drawable.start_page2)));
		// The second splash waits longer: still open at 1900 ms and finishing at 2000 ms, after
		// which the main screen is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(second.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(second.isFinishing());
		assertEquals(MainFragmentActivity.class.getName(), nextStarted());
	}

	/** Back during either splash opens nothing later; each splash shows its picture again. */
	@Test
	public void backDuringTheSplashesOpensNothing() throws Exception {
		// Marks the guide as seen, so WelcomeActivity takes the timed splash path traced in the
		// first test rather than opening the guide.
		EDJSPreferences.edit().putBoolean("com.valrelia.client.app.SP_IS_FIRST"
				+ Utils.getAppVersion(KKApplication.getInstance()), false).commit();
		for (Class<? extends android.app.Activity> type : List.of(WelcomeActivity.class, WelcomeActivity2.class)) {
			for (int i = 0; i < 2; i++) {
				ActivityController<? extends android.app.Activity> splash = Robolectric.buildActivity(type).setup();
				savePicture(splash.get(), "splash");
				splash.get().onBackPressed();
				assertTrue(splash.get().isFinishing());
				splash.pause().stop().destroy();
			}
			// Three seconds pass both deadlines (1 s and 2 s), so a start still pending after Back
			// would have been recorded by now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull(shadowOf(KKApplication.getInstance()).getNextStartedActivity());
		}
	}

	@Test
	public void theDrawerHoldsTheMenuAndSwitchingClosesIt() throws Exception {
		MainFragmentActivity m = openMain(true);
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.menu_body) instanceof MenuFragment);
		assertTrue(m.getContentFragment() instanceof PassengerOrderFragment);
		DrawerLayout drawer = (DrawerLayout) m.findViewById(R.id.drawer_layout);

		// the content's title bar button opens and closes it
		View menuButton = m.getContentFragment().getView().findViewById(R.id.base_menu_btn);
		// The drawer opens and closes with an animation, so each click is followed by slide before
		// its state is read.
		menuButton.performClick();
		slide(drawer);
		assertTrue(m.isMenuShowing());
		menuButton.performClick();
		slide(drawer);
		assertFalse(m.isMenuShowing());

		m.showMenu();
		slide(drawer);
		HelpFragment help = new HelpFragment();
		// Switching the content while the menu is open must both replace the fragment in
		// content_body and close the drawer.
		m.switchFragment(help);
		slide(drawer);
		assertSame(help, m.getSupportFragmentManager().findFragmentById(R.id.content_body));
		assertFalse(m.isMenuShowing());
	}

	/** The frames of the drawer's slide: each drawn frame moves it on (View.draw calls computeScroll). */
	private void slide(DrawerLayout drawer) {
		// Sixty frames of 16 ms give 960 ms of clock time for the drawer's slide to finish.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	private static SelectDialog gpsDialog() {
		// Every dialog shown so far stays in this list, so isShowing picks the one still on
		// screen.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SelectDialog && d.isShowing()) {
				return (SelectDialog) d;
			}
		}
		throw new AssertionError("no GPS dialog");
	}

	@Test
	public void startUpWork() throws Exception {
		MainFragmentActivity m = openMain(false);
		SelectDialog dialog = gpsDialog();
		assertEquals("请打开GPS开关,提高定位精确度，以便更好的接单",
				((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		// The right button closes the dialog and opens the system's location settings.
		dialog.findViewById(R.id.rightbutton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(m).getNextStartedActivity().getAction());

		// the report intervals come from the server
		waitFor(() -> CustomerManager.instance().mIdleTimeInterval != 0);
		assertEquals(30, CustomerManager.instance().mBeforeAboardTimeInterval);
		assertEquals(15, CustomerManager.instance().mOnAboardTimeInterval);
		assertEquals(60, CustomerManager.instance().mIdleTimeInterval);

		// the start-work position goes through the program's position upload
		boolean uploaded = false;
		// Drains every recorded service start; the |= keeps the flag true once any of them was the
		// immediate upload.
		for (Intent i; (i = shadowOf(KKApplication.getInstance()).getNextStartedService()) != null;) {
			uploaded |= LocationService.ACTION_UPLOAD_POINT_RIGHTNOW.equals(i.getAction());
		}
		assertTrue(uploaded);
		// Closed here because the next openMain replaces main, and closeMain then only reaches the
		// second screen.
		main.pause().stop().destroy();

		// cancel only closes the dialog
		openMain(false);
		dialog = gpsDialog();
		dialog.findViewById(R.id.leftbutton).performClick();
		assertFalse(dialog.isShowing());
		// The left button starts no activity, unlike the right one.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void thePositionServiceIsBoundUntilTheScreenCloses() throws Exception {
		openMain(true);
		// Exactly one binding is open while the screen lives, and it is the one
		// ReportPositionManager holds.
		assertEquals(1, shadowOf(KKApplication.getInstance()).getBoundServiceConnections().size());
		ReportPositionManager manager = ReportPositionManager.getInstance(main.get());
		assertTrue(shadowOf(KKApplication.getInstance()).getBoundServiceConnections().contains(
				manager.getServiceConnection()));
		main.pause().stop().destroy();
		// Destroying the screen must release that same connection.
		assertTrue(shadowOf(KKApplication.getInstance()).getUnboundServiceConnections().contains(
				manager.getServiceConnection()));
	}

	@Test
	public void backWithAnOrderCannotExit() throws Exception {
		signIn(RIDER);
		send(RequestFactory.order.createCreateOrderRequest(1, null, 116.3366, 40.0703));
		MainFragmentActivity m = openMain(true);
		// The order is created for the signed-in rider before the screen opens; the fragment
		// reports it once it has loaded it.
		waitFor(() -> ((PassengerOrderFragment) m.getContentFragment()).getHaveOrder());
		m.onBackPressed();
		// With an order under way Back only shows the cannot-exit toast and leaves the screen
		// open.
		assertEquals(m.getString(R.string.common_cannot_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
	}

	/** The app's exit ends the process: the test stops it there. */
	private static class ExitCalled extends SecurityException {
	}

	@Test
	public void backTwiceWithin3sExits() throws Exception {
		MainFragmentActivity m = openMain(true);
		m.onBackPressed();
		assertEquals(m.getString(R.string.exit_app_toast), ShadowToast.getTextOfLatestToast());
		// After three seconds the first Back no longer counts, so the next Back again only shows
		// the toast; the reset makes the check see a fresh toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowToast.reset();
		m.onBackPressed();
		assertEquals(m.getString(R.string.exit_app_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());

		// System.exit ends in checkExit, so throwing there stops the exit and unwinds back into
		// this test instead of ending the test run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}

			// Left empty so every other check passes, including the later
			// setSecurityManager(null).
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// This Back comes within three seconds of the previous one, so it must exit.
			m.onBackPressed();
			fail("the app did not exit");
		} catch (ExitCalled e) {
			// Reaching here means exit was called, and the screen was already finishing by then.
			assertTrue(m.isFinishing());
		} finally {
			// Removed in finally so that later tests can exit normally even if this one fails.
			System.setSecurityManager(null);
		}
	}
}
