/*
 * Checks the upload of the rider's position by the location service: each test opens the main
 * screen, runs the services it started and feeds fixes, then reads the rider's record on the test
 * server through uploaded. alarmGoesOff fires the next scheduled alarm and runs the started
 * services, as the system would, so the service receives the alarm's intent.
 */
package com.valrelia.client.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.location.LocationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 4, job 8: the position upload while the app is in front. */
public class PositionUploadTest extends MapTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) KKApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
	}

	/** The upload alarm goes off: the system starts the service with the alarm's intent. */
	private void alarmGoesOff() {
		// Fails at once when no alarm is scheduled, instead of firing nothing.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull(alarm);
		alarms().fireAlarm(alarm);
		runStartedServices();
	}

	private boolean uploaded(double lat, double lng) {
		JsonObject me = server.user(RIDER);
		// lat is JSON null until the first upload; coordinates are compared exactly, so the fix
		// values must reach the server unchanged.
		return !me.get("lat").isJsonNull() && me.get("lat").getAsDouble() == lat
				&& me.get("lng").getAsDouble() == lng;
	}

	@Test
	public void uploadsOnItsAlarmWhileInFront() throws Exception {
		openMain();
		runStartedServices();
		fix(40.0703, 116.3366);
		// the first fix goes up at once, with the status of a rider who is not on a trip
		waitFor(() -> uploaded(40.0703, 116.3366));
		assertEquals("1", server.user(RIDER).get("status").getAsString());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// The next alarm is due about 40 seconds of elapsed time ahead, give or take 6 seconds.
		assertEquals(SystemClock.elapsedRealtime() + 40000, alarm.triggerAtTime, 6000);
		// The alarm's pending intent must carry the upload action, which the service acts on when
		// the alarm fires.
		Intent due = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocationService.ACTION_UPLOAD_POINT, due.getAction());

		fix(39.9834, 116.3162);
		alarmGoesOff();
		waitFor(() -> uploaded(39.9834, 116.3162));

		// closing the main screen stops the upload and its alarm
		mainController.pause().stop().destroy();
		mainController = null;
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(LocationService.class.getName(),
				shadowOf(KKApplication.getInstance()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void noUploadInTheBackgroundOrLoggedOut() throws Exception {
		openMain();
		runStartedServices();
		fix(40.0703, 116.3366);
		waitFor(() -> uploaded(40.0703, 116.3366));

		// Two alarms fire and neither may upload: the first with the app in the background, the
		// second in front but logged out, so the server must still hold the first fix.
		setInFront(false);
		fix(39.9834, 116.3162);
		alarmGoesOff();
		setInFront(true);
		KKAppProxy.getProxy().getAccountManager().logout();
		alarmGoesOff();
		// A fixed half-second wait and an idle give any stray upload time to arrive before the
		// check that none did.
		Thread.sleep(500);
		idle();
		assertTrue(uploaded(40.0703, 116.3366));
		// the alarm goes on, so the upload resumes with the next one
		assertNotNull(alarms().peekNextScheduledAlarm());
	}
}
