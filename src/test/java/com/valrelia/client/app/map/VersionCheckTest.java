/*
 * Drives the app's update flow against the fake server from MapTestBase: a published version makes
 * the main or login screen show a KKDialog offer, which offer() finds and text() reads. Accepting
 * the offer starts KKService with the download action. The test runs that service itself, then
 * steps the main looper until the installer intent or a toast appears. The second test checks that
 * the login screen checks by itself only once per run, while the settings entry checks on demand
 * and shows a toast when nothing newer exists.
 */
package com.valrelia.client.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.SettingActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.service.KKService;
import com.valrelia.client.app.view.KKDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.widget.TextView;

import java.io.File;

/** Issue 4, job 7: the version check, and the download of a newer version. */
public class VersionCheckTest extends MapTestBase {

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		server.publishVersion(2, "2.0", "修复了一些问题");
		openMain();
		// offer() stays null until the check reply has put a showing KKDialog on screen, so
		// waitFor keeps polling until then.
		waitFor(() -> offer() != null);
		Dialog offer = offer();
		assertEquals("发现新版本 2.0", text(offer, R.id.dialog_title));
		assertEquals("修复了一些问题", text(offer, R.id.dialog_msg));
		// The right button accepts the offer; the left one, used in the other test, dismisses it.
		offer.findViewById(R.id.rightbutton).performClick();

		KKApplication app = KKApplication.getInstance();
		Intent download;
		// Other services may have been started before the download, so started-service intents are
		// taken in order until one targets KKService.
		do {
			download = shadowOf(app).getNextStartedService();
		} while (!KKService.class.getName().equals(download.getComponent().getClassName()));
		assertEquals(KKService.ACTION_DOWNLOAD_NEW_APP, download.getAction());
		// Robolectric only records started services, so the service is built from the recorded
		// intent and handed it through startCommand with flags 0 and start id 1.
		Robolectric.buildService(KKService.class, download).create().startCommand(0, 1);

		// the main screen shows the progress; with the file in, the installer is opened and the app
		// goes offline (so does a failed download, after its toast): the main looper runs a task at
		// a time until then, and not again (see cancelExitOnceServerHasIt)
		long end = System.currentTimeMillis() + 10000;
		// Ends at the first started activity or toast, or after ten seconds; sleeping while the
		// looper is idle gives the download's background work time to post its next task.
		while (shadowOf(app).peekNextStartedActivity() == null && ShadowToast.getTextOfLatestToast() == null
				&& System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// A toast at this point would mean a failed download, so there must be none before the
		// installer intent is examined.
		assertNull(ShadowToast.getTextOfLatestToast());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The whole file must be on disk, and its path is kept in the "kkpincheclient" preferences
		// under "new_app_file".
		assertEquals(20480, apk.length());
		assertEquals(apk.getPath(), app.getSharedPreferences("kkpincheclient", 0).getString("new_app_file", null));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog reached 100 and was dismissed once the file was complete.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		cancelExitOnceServerHasIt();
		assertFalse(server.user(RIDER).get("online").getAsBoolean());
	}

	/** The version offer on the screen, or null. */
	private static Dialog offer() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a KKDialog that is still showing counts, so a dismissed offer or any other dialog
		// gives null, and the "no offer" asserts depend on that.
		return dialog instanceof KKDialog && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void checkOncePerRunAndFromSettings() throws Exception {
		// the login screen checks by itself, once a run
		server.publishVersion(2, "2.0", "修复了一些问题");
		launch(LoginActivity.class);
		waitFor(() -> offer() != null);
		Dialog offer = offer();
		assertEquals("发现新版本 2.0", text(offer, R.id.dialog_title));
		offer.findViewById(R.id.leftbutton).performClick();
		assertNull(offer());
		launch(LoginActivity.class);
		// The half-second sleep and the idle give a second check's reply time to arrive, so the
		// null that follows proves no second offer was made.
		Thread.sleep(500);
		idle();
		assertNull(offer());

		// asked for in the settings, it is offered again, or the app says it is the newest
		SettingActivity setting = launch(SettingActivity.class);
		setting.findViewById(R.id.now_version).performClick();
		waitFor(() -> offer() != null);
		// assertNotSame proves the settings tap built a new dialog, and that the dismissed one was
		// not simply found again.
		assertNotSame(offer, offer());
		assertEquals("发现新版本 2.0", text(offer(), R.id.dialog_title));
		offer().findViewById(R.id.leftbutton).performClick();
		// With only version 1 published, the settings check finds nothing newer: a toast, no
		// offer, and no download service started.
		server.publishVersion(1, "1.0", "首个版本");
		setting.findViewById(R.id.now_version).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(offer());
		assertNull(shadowOf(KKApplication.getInstance()).getNextStartedService());
	}
}
