/*
 * Launches one activity under Robolectric and reports the screen the app ends up on. The activity
 * is the splash screen, or the one named by the start.activity property. The main looper then
 * advances in 2 s steps, and each screen that is finishing is replaced by the one follow()
 * returns, for at most three hand-offs. The screen left at the end has its class, texts and saved
 * picture path printed.
 */
package com.valrelia.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valrelia.client.app.activitys.SpalashActivity;

import org.junit.Test;

import java.time.Duration;

/**
 * Starts the app as its host does (the README's start command): the launcher activity with the
 * manifest's Application, against the replacement server; prints what the screen shows and saves a
 * picture of it under target/. -Dstart.activity=activity.WelcomeActivity starts the second
 * version's start instead (any activity, named from the app's package).
 */
public class Start extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String start = System.getProperty("start.activity");
		// With no property the splash starts; otherwise the property, e.g.
		// activity.WelcomeActivity, is appended to com.valrelia.client.app. and loaded by name, so
		// a misspelt name ends the run with ClassNotFoundException.
		Activity screen = start == null ? launch(SpalashActivity.class)
				: launch((Class<Activity>) Class.forName("com.valrelia.client.app." + start));
		// the splash screens hand on to the next screen after their 1 or 2 s
		for (int i = 0; i < 3; i++) {
			// Three rounds of 2 s each; if the third screen is still finishing after its round, it
			// is reported all the same.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// A screen still running after its 2 s is taken as the one to report.
			if (!screen.isFinishing()) {
				break;
			}
			screen = follow();
		}
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("Picture: " + savePicture(screen, "start"));
	}
}
