/*
 * Drives the test-mode settings screen through a real tap sequence: it checks the host
 * preference's two entries and default, opens its choices dialog and picks the second entry, then
 * checks that the choice reached the static mode, the saved preferences, the app config's API URL
 * and the server's logged-in flag.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.activitys.TestModeActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 6, job 8: the test mode lists the API hosts; choosing another logs out and applies it. The
 * app then ends its process (KKApplication.exit, 500 ms later), which the test never lets run: it
 * moves the main looper's clock on only before the choice.
 */
public class TestModeTest extends AppTestBase {

	@After
	public void backToTheFirstHost() {
		// the mode is a static that outlives this test's Application
		KKApplication.sDebugMode = 0;
	}

	@Test
	public void choosingAnotherHostLogsOutAndAppliesIt() throws Exception {
		signIn(RIDER);
		TestModeActivity mode = launch(TestModeActivity.class);
		ListPreference hosts = (ListPreference) mode.findPreference("selectHost");
		assertArrayEquals(new CharSequence[] { "开发环境", "正式环境" }, hosts.getEntries());
		assertArrayEquals(new CharSequence[] { "0", "1" }, hosts.getEntryValues());
		// Before any choice the value is the first entry's value, and the summary repeats the
		// label of that entry.
		assertEquals("0", hosts.getValue());
		assertEquals("开发环境", hosts.getSummary());

		ListView list = mode.getListView();
		// Row 0 of the screen's list is the host preference; clicking it as a finger would is what
		// opens the choices dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// the choices' dialog shows on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 is the second entry, whose value is "1".
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		idle();
		assertEquals("1", hosts.getValue());
		// waitFor polls until the static mode reads 1; the checks after it rely on the switch
		// having finished.
		waitFor(() -> KKApplication.sDebugMode == 1);
		assertEquals(false, server.user(RIDER).get("logged_in").getAsBoolean());
		assertEquals(1, KKApplication.getInstance().getPreferences().getInt("sdebugmode", 0));
		// Only the URL's port and path suffix are asserted.
		assertTrue(AppProxyFactory.getProxy().getAppConfig().getApiHostUrl().endsWith(":18081/api"));
	}
}
