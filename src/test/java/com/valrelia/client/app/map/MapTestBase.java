/*
 * Base for the map tests: openMain signs the rider in, marks the app's task as in front, runs the
 * splash and builds the main screen from the intent the splash started, keeping its controller for
 * the tests and for closeMain. setInFront controls what the activity manager reports, so tests use
 * it to put the app in the background. The exit helper polls the server from the test thread while
 * the main looper stays still.
 */
package com.valrelia.client.app.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.app.KKAppProxy;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/** The main screen of a signed-in rider, with the services it starts run as the system would. */
abstract class MapTestBase extends AppTestBase {

	/**
	 * Set by openMain; closeMain destroys it after each test unless the test has already destroyed
	 * it and set it to null.
	 */
	protected ActivityController<MainFragmentActivity> mainController;

	/** Signs the rider in, starts the app and follows the splash to the main screen, in front. */
	protected MainFragmentActivity openMain() throws Exception {
		signIn(RIDER);
		// Set before the splash runs, so anything it checks sees the app in front.
		setInFront(true);
		launch(SpalashActivity.class);
		// Two seconds of looper time let the splash start the next screen; that intent is then
		// taken from the application's queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		// setup takes the activity through create, start, resume and making it visible.
		mainController = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
		idle();
		return mainController.get();
	}

	/** Whether the system reports the app's task as the one in front. */
	protected void setInFront(boolean inFront) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only the top activity is filled in; with inFront false the list is empty and no task is
		// reported at all.
		task.topActivity = new ComponentName(KKApplication.getInstance(), MainFragmentActivity.class);
		ActivityManager am = (ActivityManager) KKApplication.getInstance().getSystemService(
				Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(inFront ? Collections.singletonList(task)
				: Collections.<ActivityManager.RunningTaskInfo> emptyList());
	}

	/** The main screen ends with the test, as it would when the app is closed. */
	@After
	public void closeMain() {
		if (mainController != null) {
			// Runs the screen's stop and destroy, so what it started ends with each test.
			mainController.pause().stop().destroy();
		}
	}

	/**
	 * The app has sent its exit request (KKApplication.offline): waits until the server has it,
	 * then cancels the app's requests, so that the reply, which calls KKApplication.exit and so
	 * ends the process, is never handled. The main looper must not run in between.
	 */
	protected void cancelExitOnceServerHasIt() throws InterruptedException {
		// Polls every 20 ms for at most 10 seconds; on timeout it still cancels, and the caller's
		// assertion then fails.
		long end = System.currentTimeMillis() + 10000;
		while (server.user(RIDER).get("online").getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		KKAppProxy.getProxy().getNetworkManager().cancelAllRequest();
	}
}
