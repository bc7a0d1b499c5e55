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
 * picture of it under target/.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = launch(SpalashActivity.class);
		// a stored account goes on to the main screen after the splash's 2 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (screen.isFinishing()) {
			screen = follow();
		}
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("Picture: " + savePicture(screen, "start"));
	}
}
