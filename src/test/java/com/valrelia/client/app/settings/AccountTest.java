/*
 * Checks the account screen, logout and profile editing against the test server. Each test signs
 * the seeded rider in and opens AccountSetActivity; logout is checked in the proxy's account
 * manager, in a newly built KKAccountManager and in the server's user record. The edit test goes
 * through EditUserInfoActivity and AddressSearchActivity, saves, and then checks the server
 * record, the account screen after a resume and a fresh login.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccountManager;
import com.valrelia.client.app.activitys.account.AccountSetActivity;
import com.valrelia.client.app.activitys.account.EditUserInfoActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.view.CanClearEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Issue 6, jobs 1 and 2: the account screen, logout, and the profile editor. */
public class AccountTest extends AppTestBase {

	@Test
	public void accountShowsTheProfileAndLogoutEndsTheSession() throws Exception {
		signIn(RIDER);
		AccountSetActivity account = launch(AccountSetActivity.class);
		List<String> shown = texts(account);
		// The profile lists the number, the name with the male form of address, and "无" for the
		// car field.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(RIDER, "张伟 先生", "无")));

		account.findViewById(R.id.logout).performClick();
		waitFor(account::isFinishing);
		assertFalse(KKAppProxy.getProxy().getAccountManager().isAccountLogin());
		// A second, newly built KKAccountManager must also see no login, so the logout is not held
		// only in the proxy's manager.
		assertFalse(new KKAccountManager(KKApplication.getInstance()).isAccountLogin());
		assertFalse(server.user(RIDER).get("logged_in").getAsBoolean());
		// LoginActivity is looked for among the starts the application recorded.
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void refusedLogoutKeepsTheUserIn() throws Exception {
		signIn(RIDER);
		AccountSetActivity account = launch(AccountSetActivity.class);
		// the session has already ended on the server, so the logout is answered with a refusal
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(RequestFactory.createLogoutRequest());
		// The wait is for the server's flag to drop, so the screen's own logout meets an already
		// ended session.
		waitFor(() -> !server.user(RIDER).get("logged_in").getAsBoolean());

		account.findViewById(R.id.logout).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
		// On the refusal the screen stays open and the app still counts the user as logged in.
		assertFalse(account.isFinishing());
		assertTrue(KKAppProxy.getProxy().getAccountManager().isAccountLogin());
	}

	@Test
	public void editedProfileIsSavedAndShownAndComesBackWithTheNextLogin() throws Exception {
		signIn(RIDER);
		Location here = new Location("gps");
		here.setLatitude(39.9834);
		here.setLongitude(116.3162);
		// This location becomes the point saved with the picked address, as the lat checked below
		// shows.
		KKApplication.getInstance().setLastKownLocation(here);
		ActivityController<AccountSetActivity> account = Robolectric.buildActivity(AccountSetActivity.class).setup();
		account.get().findViewById(R.id.top_right_layout).performClick();
		EditUserInfoActivity edit = follow();

		// a name the screen's check refuses is not sent
		CanClearEditText name = (CanClearEditText) edit.findViewById(R.id.edit_name);
		// "Tom" is letters only, so saving is refused with a toast and the server keeps the old
		// name.
		name.setText("Tom");
		edit.findViewById(R.id.top_right_layout).performClick();
		assertEquals("姓名限2至5个字，不得包括数字、字母及符号", ShadowToast.getTextOfLatestToast());
		assertEquals("张伟", server.user(RIDER).get("name").getAsString());

		name.setText("李雷");
		// rb_female is saved as sex 1 and shown as "女士"; has_car is saved as self_car 1 and shown
		// as "有".
		edit.findViewById(R.id.rb_female).performClick();
		edit.findViewById(R.id.has_car).performClick();
		edit.findViewById(R.id.text_home_address).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The search screen is built from the intent the editor asked a result for, and its result
		// is handed back by receiveResult, since the test drives both screens.
		AddressSearchActivity search = launch(pick.intent);
		((CanClearEditText) search.findViewById(R.id.edt_input)).setText("中关村");
		idle();
		ListView list = (ListView) search.findViewById(R.id.lv_address_list);
		// Typing the text gives exactly one match once the looper has run.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(search.isFinishing());
		shadowOf(edit).receiveResult(pick.intent, shadowOf(search).getResultCode(),
				shadowOf(search).getResultIntent());
		assertEquals("中关村", ((TextView) edit.findViewById(R.id.text_home_address)).getText().toString());

		edit.findViewById(R.id.top_right_layout).performClick();
		waitFor(edit::isFinishing);
		JsonObject stored = server.user(RIDER);
		assertEquals("李雷", stored.get("name").getAsString());
		assertEquals(1, stored.get("sex").getAsInt());
		assertEquals(1, stored.get("self_car").getAsInt());
		assertEquals("39.9834", stored.getAsJsonObject("home_address").getAsJsonObject("location").get("lat").getAsString());

		// Pausing and resuming makes the account screen show the saved profile.
		account.pause().resume();
		idle();
		assertTrue(texts(account.get()).containsAll(Arrays.asList("李雷 女士", "有", "中关村")));

		// the next login brings the saved address back in the form the screens read
		signIn(RIDER);
		assertTrue(texts(launch(AccountSetActivity.class)).contains("中关村"));
	}
}
