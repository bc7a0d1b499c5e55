/*
 * Checks that a crash report names the signed-in rider and holds the exception with its cause,
 * that writing it starts the upload service for that file, and that starting the main screen asks
 * the service to check for files not yet sent. Running that check copies the report under the app
 * version and the rider and deletes the local copy. handleException is private, so the test calls
 * it by reflection.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.CrashHandler;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.service.KKUploadService;
import com.valrelia.client.app.utils.FileUtil;
import com.valrelia.client.app.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Issue 6, job 9: a crash is written to the crash folder, and the main screen's start has the
 * upload service send the folder's files to the cloud storage. CrashHandler.uncaughtException ends
 * the process with System.exit, so the test goes through the part of it that writes the report.
 */
public class CrashReportTest extends AppTestBase {

	@Test
	public void crashIsWrittenAndUploadedOnTheNextStart() throws Exception {
		signIn(RIDER);
		KKApplication app = KKApplication.getInstance();
		Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
		handle.setAccessible(true);
		handle.invoke(CrashHandler.getInstance(), new RuntimeException("boom", new IllegalStateException("cause")));
		// Handling the exception also kills the process, which ShadowProcess records instead of
		// the test ending.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		File[] reports = new File(FileUtil.getCrashFolder()).listFiles();
		// Exactly one report means the crash folder held nothing else when this test started.
		assertEquals(1, reports.length);
		File report = reports[0];
		// The report's file name begins with the rider's number and an underscore.
		assertTrue(report.getName(), report.getName().startsWith(RIDER + "_"));
		String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("user: " + RIDER) && text.contains("java.lang.RuntimeException: boom")
				&& text.contains("Caused by: java.lang.IllegalStateException: cause"));
		// Writing the report starts the upload service for that file's path at once.
		Intent now = shadowOf(app).getNextStartedService();
		assertEquals(KKUploadService.ACTION_UPLOAD_FILE, now.getAction());
		assertEquals(report.getPath(), now.getStringExtra("file"));

		ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		Intent check = shadowOf(app).getNextStartedService();
		// The main screen's setup may start other services first, so starts are skipped until the
		// check action appears.
		while (!KKUploadService.ACTION_CHEK_UN_UPLOAD_FILES.equals(check.getAction())) {
			check = shadowOf(app).getNextStartedService();
		}
		// The intent service's work runs on the test thread with the check intent.
		Robolectric.buildIntentService(KKUploadService.class, check).create().handleIntent();
		File uploaded = new File(System.getProperty("java.io.tmpdir"), "upyun/YOUR_UPYUN_BUCKET/crash_c/"
				+ Utils.getAppVersion(app) + "/" + RIDER + "/" + report.getName());
		assertEquals(text, new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
		// The local report is deleted once uploaded.
		assertFalse(report.exists());
		uploaded.delete();
		main.pause().stop().destroy();
	}
}
