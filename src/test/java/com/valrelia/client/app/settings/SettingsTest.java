/*
 * Checks the settings screen's rows, the invite screen, the about screen and the user manual.
 * opened presses a row and names the activity class the app started; assertDials presses a phone
 * row, checks the dialog's title and number, and confirms it to get a dial intent. The version row
 * is pressed twice, before and after the server publishes version 2.0.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.AboutKKActivity;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.FeedbackActivity;
import com.valrelia.client.app.activitys.InviteFriendsActivity;
import com.valrelia.client.app.activitys.SettingActivity;
import com.valrelia.client.app.activitys.UserManualActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, jobs 3, 5 and 6: the settings rows, the invite rows, the about screen and the manual. */
public class SettingsTest extends AppTestBase {

	@Test
	public void settingRowsOpenTheirScreensCheckTheVersionAndCallTheHotLine() throws Exception {
		SettingActivity setting = launch(SettingActivity.class);
		// feedback needs a login first
		assertEquals(LoginActivity.class, opened(setting, R.id.feedback_layout));
		signIn(RIDER);
		// Once signed in, the same row opens the feedback screen.
		assertEquals(FeedbackActivity.class, opened(setting, R.id.feedback_layout));
		assertEquals(UserManualActivity.class, opened(setting, R.id.guide));
		assertEquals(AgreementActivity.class, opened(setting, R.id.agreement));
		assertEquals(AboutKKActivity.class, opened(setting, R.id.about_kk));

		// With no newer version on the server, the check ends in a toast.
		setting.findViewById(R.id.now_version).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		server.publishVersion(2, "2.0", "新版本");
		setting.findViewById(R.id.now_version).performClick();
		// A progress dialog shows while checking, so the wait skips it and ends on the update
		// dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertEquals("发现新版本 2.0", dialogText(R.id.dialog_title));

		assertDials(setting, R.id.hot_line, "咨询热线");
	}

	@Test
	public void inviteRowsCopyTheGroupAndCallTheServicePhone() throws Exception {
		InviteFriendsActivity invite = launch(InviteFriendsActivity.class);
		assertTrue(texts(invite).contains("当前版本:" + Utils.getAppVersion(invite)));
		invite.findViewById(R.id.tv_qq).performClick();
		ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the qq_group string resource.
		assertEquals(invite.getString(R.string.qq_group), clipboard.getText().toString());
		assertEquals("qq群号已经复制到剪切板", ShadowToast.getTextOfLatestToast());
		// The service phone row opens a dialog titled with its own label.
		assertDials(invite, R.id.tv_phone, "KK客服");
	}

	@Test
	public void aboutShowsTheVersionAndTheManualShowsTheFaq() throws Exception {
		AboutKKActivity about = launch(AboutKKActivity.class);
		assertTrue(texts(about).toString(), texts(about).contains("版本 " + Utils.getAppVersion(about)));

		UserManualActivity manual = launch(UserManualActivity.class);
		assertEquals("乘客指南", ((TextView) manual.findViewById(R.id.title)).getText().toString());
		WebView web = (WebView) manual.findViewById(R.id.webview);
		// The manual loads faq.html from the app's assets; opening the asset proves the file is
		// there.
		assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
		manual.getAssets().open("faq.html").close();
	}

	private Class<?> opened(Activity from, int row) throws Exception {
		from.findViewById(row).performClick();
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		return Class.forName(next.getComponent().getClassName());
	}

	/** The row asks before calling the number its tag holds; the OK opens the dialer on it. */
	private void assertDials(Activity screen, int row, String title) {
		// The hot line row keeps its number on the tx_phone_hot view's tag, other rows on their
		// own.
		String phone = (String) screen.findViewById(row == R.id.hot_line ? R.id.tx_phone_hot : row).getTag();
		assertEquals(screen.getString(R.string.service_phone), phone);
		screen.findViewById(row).performClick();
		assertEquals(title, dialogText(R.id.dialog_title));
		assertEquals(phone, dialogText(R.id.dialog_msg));
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		// Confirming opens the dialer with ACTION_DIAL and a tel: URI for the number, instead of
		// placing the call.
		Intent dial = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + phone, dial.getDataString());
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
