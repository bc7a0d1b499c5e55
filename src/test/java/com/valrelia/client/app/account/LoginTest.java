/*
 * Exercises the mobile login form that LoginActivity and RegisterActivity share as
 * MobileAuthActivity. A code is requested from the test server, typed back and submitted; a new
 * number then reaches the first profile step, and a known rider goes through the splash to the
 * main screen. logIn() is the common path: it waits for the code-sent toast and, when the issued
 * code is used, for the next started activity, so callers can follow() straight away. Further
 * tests cover the input checks, the resend countdown, Back on the mode screen and the download
 * dialog after the form is resized.
 */
package com.valrelia.client.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activitys.account.LoginModeSelectActivity;
import com.valrelia.client.app.activitys.account.MobileAuthActivity;
import com.valrelia.client.app.activitys.account.ProfileFillStep1Activity;
import com.valrelia.client.app.activitys.account.RegisterActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.view.CanClearEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

/** Issue 3, jobs 1-3: a login code is asked for, the user logs in with it, or registers. */
public class LoginTest extends AppTestBase {

	/**
	 * A number the tests treat as unregistered: logging in with it leads to profile filling.
	 */
	private static final String NEW_USER = "13912345678";

	private static void type(Activity a, int id, String text) {
		((CanClearEditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Polls until the latest toast equals the text, since toasts that follow a server reply appear
	 * only after the response.
	 */
	private void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the form, asks for a code and logs in with the given one or (null) the one issued. */
	private void logIn(MobileAuthActivity screen, String mobile, String code) throws Exception {
		screen.findViewById(R.id.btn_startpinche).performClick();
		type(screen, R.id.edt_login_mobile, mobile);
		screen.findViewById(R.id.btn_auth_code).performClick();
		toast("验证码已发送，请注意查收");
		// With code null the server's issued code is typed; a given code is typed as is, so a
		// wrong one can be tried.
		type(screen, R.id.edt_auth_code, code == null ? server.authCode(mobile) : code);
		screen.findViewById(R.id.btn_login).performClick();
		// Only an accepted code starts another activity; waiting after a refused one would time
		// out, so that wait is skipped.
		if (code == null) {
			waitFor(() -> shadowOf(KKApplication.getInstance()).peekNextStartedActivity() != null);
		}
	}

	@Test
	public void asksForALoginCode() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btn_startpinche).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
		Button code = (Button) login.findViewById(R.id.btn_auth_code);

		type(login, R.id.edt_login_mobile, NEW_USER);
		code.performClick();
		toast("验证码已发送，请注意查收");
		assertNotNull(server.authCode(NEW_USER));
		assertFalse(code.isEnabled());
		// The button counts down from 60; seeing 59 proves it ticks.
		waitFor(() -> "60".equals(code.getText().toString()));
		waitFor(() -> "59".equals(code.getText().toString()));
		// the rest of the minute, shortened to its last second
		Field left = MobileAuthActivity.class.getDeclaredField("mWaitingSeconds");
		left.setAccessible(true);
		// Setting the private counter to 1 skips the rest of the minute, so the button's
		// re-enabling and label reset can be checked without waiting 60 s.
		left.setInt(login, 1);
		waitFor(() -> code.isEnabled());
		assertEquals("获取验证码", code.getText().toString());
	}

	@Test
	public void badMobileOrCodeIsRefused() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btn_startpinche).performClick();
		login.findViewById(R.id.btn_auth_code).performClick();
		// With no number the form refuses before any request, so the toast is there right after
		// the click.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_login_mobile, "1391234567");
		login.findViewById(R.id.btn_auth_code).performClick();
		assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());
		// A 10-digit number is refused locally, so the server never issued it a code.
		assertNull(server.authCode("1391234567"));

		type(login, R.id.edt_login_mobile, NEW_USER);
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		// Chooses a code that cannot match the issued one: 111111 when the server issued 000000,
		// otherwise 000000.
		logIn(login, NEW_USER, "000000".equals(server.authCode(NEW_USER)) ? "111111" : "000000");
		toast("验证码错误");
		// A refused code starts no activity and leaves the account logged out.
		assertNull(shadowOf(KKApplication.getInstance()).getNextStartedActivity());
		assertFalse(KKAppProxy.getProxy().getAccountManager().isAccountLogin());
	}

	@Test
	public void newUserLogsInToFillTheProfile() throws Exception {
		logIn(launch(LoginActivity.class), NEW_USER, null);
		ProfileFillStep1Activity step1 = follow();
		KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
		assertEquals(NEW_USER, account.getMobile());
		assertTrue(account.shouldFillProfile());
		// The first login created a user record on the server under that number.
		assertEquals(NEW_USER, server.user(NEW_USER).get("mobile").getAsString());
		assertFalse(step1.isFinishing());
	}

	@Test
	public void riderLogsInToTheMainScreen() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		logIn(login, RIDER, null);
		SpalashActivity splash = follow();
		assertTrue(login.isFinishing());
		// 2 s on the main looper lets the splash hand on to the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(KKApplication.getInstance()).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());

		// the account is kept for the next start of the app
		KKAccount kept = new KKAccountManager(KKApplication.getInstance()).getAccount();
		// A new KKAccountManager is built so the values come from what it loads for a new start,
		// not from the manager already in use.
		assertEquals("张伟", kept.getName());
		assertEquals(server.user(RIDER).get("mobile").getAsString(), kept.getMobile());
		assertNotNull(kept.getToken());
		assertTrue(splash.isFinishing());
	}

	/** On the login mode screen, Back leaves the app and another key does not. */
	@Test
	public void theLoginModeScreenExitsOnBackOnly() throws Exception {
		LoginModeSelectActivity mode = launch(LoginModeSelectActivity.class);
		// The replacement security manager turns System.exit into a SecurityException, so the JVM
		// survives the exit and the test can still inspect the screen; checkPermission is left
		// empty so no other action is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// A volume key must neither finish the screen nor exit.
			mode.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			assertFalse(mode.isFinishing());
			try {
				// Back is expected to reach System.exit; getting to fail() means it never did.
				mode.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				fail("the app did not exit");
			} catch (SecurityException e) {
				assertTrue(mode.isFinishing());
			}
		} finally {
			// The security manager is removed even when an assertion fails, so later tests can
			// exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void registers() throws Exception {
		RegisterActivity register = launch(RegisterActivity.class);
		assertEquals("下一步", ((Button) register.findViewById(R.id.btn_login)).getText().toString());
		// loginType is private to MobileAuthActivity; the register screen sets it to "2" and
		// labels its submit button 下一步.
		Field type = MobileAuthActivity.class.getDeclaredField("loginType");
		type.setAccessible(true);
		assertEquals("2", type.get(register));
		logIn(register, NEW_USER, null);
		ProfileFillStep1Activity step1 = follow();
		assertEquals(NEW_USER, (KKAppProxy.getProxy().getAccountManager().getAccount()).getMobile());
	}

	/** A keyboard resizing the form must not leave a second download dialog behind. */
	@Test
	public void downloadDialogClosesAfterTheFormResizes() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		View form = login.findViewById(R.id.sv_container);
		// Laying the form out at half its height stands for a keyboard taking the lower half
		// before the download start and finish broadcasts arrive.
		form.layout(0, 0, form.getWidth(), form.getHeight() / 2);
		login.sendBroadcast(new Intent("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD"));
		idle();
		login.sendBroadcast(new Intent("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH"));
		idle();
		// Every dialog shown during the test must be closed, so one left open after the resize
		// fails the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}
}
