/*
 * Checks two ways into the agreement. The login mode screen's two buttons start the login and
 * agreement activities. The login screen's agreement button opens a screen whose web view is given
 * the bundled agreement.html asset. Because the test can read only the URL the web view was
 * handed, the asset is also opened through the application's assets to prove it exists and holds
 * the agreement text.
 */
package com.valrelia.client.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activitys.account.LoginModeSelectActivity;

import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

/** Issue 3, jobs 4-5: choosing how to log in, and reading the user agreement. */
public class AgreementTest extends AppTestBase {

	@Test
	public void choosesHowToLogIn() throws Exception {
		LoginModeSelectActivity select = launch(LoginModeSelectActivity.class);
		select.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity takes each recorded intent off the queue, so this check sees only
		// the start caused by the second click.
		select.findViewById(R.id.btn_agreement).performClick();
		assertEquals(AgreementActivity.class.getName(),
				shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readsTheAgreement() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.login_btn_agreement).performClick();
		AgreementActivity agreement = follow();
		assertTrue(texts(agreement).contains("使用协议"));
		WebView web = (WebView) agreement.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/agreement.html", url);
		InputStream page = KKApplication.getInstance().getAssets().open("agreement.html");
		// The \\A delimiter makes Scanner return the whole stream as a single token.
		String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
		assertTrue(html, html.contains("协议"));

		// The title bar's left button closes the agreement screen.
		agreement.findViewById(R.id.leftBtn).performClick();
		assertTrue(agreement.isFinishing());
	}
}
