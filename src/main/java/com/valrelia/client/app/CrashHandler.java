/*
 * Installs a single shared handler as the process-wide default for uncaught exceptions. When a
 * crash happens it builds a text report with the device, user, app version, time and the whole
 * cause chain with stack traces. It passes the report to the analytics agent and a local log,
 * writes it to its own file in the crash folder, and asks the upload service to send that file.
 * After a one-second pause it kills the process. init must run with a context before any crash;
 * otherwise the report, file and upload steps are skipped.
 */
package com.valrelia.client.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.service.KKUploadService;
import com.valrelia.client.app.utils.DeviceTool;
import com.valrelia.client.app.utils.FileUtil;
import com.valrelia.client.app.utils.KKTimeUtil;
import com.valrelia.client.app.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

/**
 * 
 * 处理崩溃的类
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	/**
	 * Lazy creation with no synchronization, so the first call should come from one thread;
	 * KKApplication makes it from onCreate.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private Context context;

	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Keeps the previous default handler before replacing it, so uncaughtException has something
	 * to fall back to.
	 */
	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true on every path, so the else branch is the one taken. For a
		// non-null ex the process is normally killed inside handleException before this point is
		// reached.
		boolean handle = handleException(ex);
		// 如果自定义处理函数没有处理，且默认处理函数不为空，交由默认的处理函数处理
		if (!handle && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			System.exit(16);
		}
	}

	/**
	 * Each reporting step checks context, so before init only the stack trace print, the pause and
	 * the kill happen.
	 */
	private boolean handleException(Throwable ex) {
		if (ex != null) {
			ex.printStackTrace();

			String message = createCrashMessage(ex);

			if (context != null) {
				TCAgent.onError(context, new Exception(message));
				Utils.logCrashOnFile(context, ex);
			}

			if (context != null && !TextUtils.isEmpty(message)) {
				File folder = new File(FileUtil.getCrashFolder());
				if (!folder.exists()) {
					folder.mkdirs();
				}
				String filePath = "";
				String userId = "";
				KKAccount info = KKAppProxy.getProxy().getAccountManager()
						.getAccount();
				if (info != null && !TextUtils.isEmpty(info.getMobile())) {
					userId = info.getMobile();
				}
				if (TextUtils.isEmpty(userId)) {
					userId = "UserID";
				}
				// The name is the account's mobile, or "UserID" when there is none, plus the
				// current millis; a logged-out crash at 1700000000000 gives
				// "UserID_1700000000000.txt".
				filePath = filePath + userId;
				filePath = filePath + "_" + System.currentTimeMillis() + ".txt";

				File file = new File(folder, filePath);
				FileUtil.write(file.getPath(), message);

				// The service receives the file path as "file" and the number 1 as "type".
				Intent intent = new Intent(KKUploadService.ACTION_UPLOAD_FILE);
				intent.setClass(context, KKUploadService.class);
				intent.putExtra("file", file.getPath());
				intent.putExtra("type", 1);
				context.startService(intent);
			}

			try {
				// The one-second pause comes before the kill, so the service start and the other
				// reporting calls above are not cut off at once.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return true;
	}

	/**
	 * Produces one "key: value" line each for device, user ("unlogin" with no account), app
	 * version, a fixed channel and crash time, then "crashlog:" and the traces. The outermost
	 * exception comes first, followed by each cause in turn, walked through getCause until it
	 * returns null.
	 */
	private String createCrashMessage(Throwable ex) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("device: ").append(DeviceTool.getDeviceInfo())
				.append("\n");
		KKAccount userInfo = KKAppProxy.getProxy().getAccountManager()
				.getAccount();
		buffer.append("user: ")
				.append(userInfo == null ? "unlogin" : userInfo.getMobile())
				.append("\n");
		buffer.append("app_ver: ")
				.append(Utils.getAppVersion(KKApplication.getInstance()))
				.append("\n");
		buffer.append("channel: ").append("kkuser").append("\n");
		buffer.append("crashtime: ")
				.append(KKTimeUtil.getTime("yyyy-MM-dd HH:mm:ss",
						System.currentTimeMillis())).append("\n");

		buffer.append("crashlog:").append("\n");

		buffer.append(getCrashInfo(ex, true));

		ex = ex.getCause();
		while (ex != null) {
			buffer.append(getCrashInfo(ex, false));
			ex = ex.getCause();
		}
		return buffer.toString();
	}

	/**
	 * outermost marks the outermost exception, which gets no "Caused by: " prefix. A null ex yields an
	 * empty string.
	 */
	private String getCrashInfo(Throwable ex, boolean outermost) {
		String str = "";
		if (ex != null) {
			StringBuilder buffer = new StringBuilder();
			if (!outermost) {
				buffer.append("Caused by: ");
			}
			buffer.append(ex.getClass().getName()).append(": ")
					.append(ex.getLocalizedMessage()).append("\n");
			// Each frame becomes a line such as "\tat: pkg.Cls.run(Cls.java:42)"; an empty trace
			// leaves only the header line.
			StackTraceElement[] trace = ex.getStackTrace();
			if (trace != null && trace.length > 0) {
				for (StackTraceElement ste : trace) {
					buffer.append("\tat: ").append(ste.getClassName())
							.append(".").append(ste.getMethodName())
							.append("(").append(ste.getFileName()).append(":")
							.append(ste.getLineNumber()).append(")\n");
				}
			}
			str = buffer.toString();
		}
		return str;
	}
}
