/*
 * Downloads an app update and hands it to the package installer, reporting progress through a
 * notification and global broadcasts. onHandleIntent accepts only ACTION_DOWNLOAD_NEW_APP with a
 * non-empty URL, posts the progress notification and then starts a separate thread that runs
 * saveNewAppFile. The download thread posts messages to mHandler, which updates or cancels the
 * notification and launches the installer on success. downloadPercent is shared by both sides and
 * reset to 0 after success or failure.
 */
package com.valrelia.client.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KKService extends IntentService {

	public static final String ACTION_DOWNLOAD_NEW_APP = "com.valrelia.client.app.ACTION_DOWNLOAD_NEW_APP";

	private NotificationManager notifiManager;
	private RemoteViews mUpdateView;
	private Notification mUpdateNotification;

	/**
	 * Message codes posted to mHandler.
	 */
	private final int MSG_UPDATE_PROCESS = 2;
	private final int MSG_DOWNLOAD_SUCC = 3;
	private final int MSG_UPDATE_FAILED = 4;
	private final int MSG_URL_ERROR = 5;

	/**
	 * Last reported percentage. Progress is reported again only when a new value is at least 5
	 * above it.
	 */
	private int downloadPercent = 0;
	public KKService() {
		super("KKService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_DOWNLOAD_NEW_APP.equals(action)) {
			String url = intent.getStringExtra("com.valrelia.client.app.EXTRA_UPDATE_URL");
			if (!TextUtils.isEmpty(url)) {
				downLoadNewApp(url);
			}
		}
	}

	private void downLoadNewApp(String url){
		initUpdateNotification(url);
	}

	/**
	 * Posts notification 1 at the current downloadPercent. Its content intent restarts this
	 * service without an action, which onHandleIntent ignores.
	 */
	private void initUpdateNotification(final String url) {
		mUpdateNotification = new Notification();
		mUpdateNotification.icon = R.drawable.icon;
		mUpdateNotification.tickerText = getString(R.string.app_name);
		// Sound and lights play on the first post only, because each progress update resets
		// defaults to lights so that it stays silent.
		mUpdateNotification.defaults = Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND;
		mUpdateView = new RemoteViews(getPackageName(),
				R.layout.download_newversion);
		mUpdateView.setTextViewText(
				R.id.tvProcess,
				String.format(getString(R.string.download_process),
						downloadPercent));
		mUpdateView.setProgressBar(R.id.pbDownload, 100, downloadPercent, false);
		mUpdateNotification.contentView = mUpdateView;

		Intent intent = new Intent(this, KKService.class);
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mUpdateNotification.contentIntent = contentIntent;
		notifiManager.notify(1, mUpdateNotification);

		// A plain thread runs the download, so onHandleIntent returns as soon as the thread
		// starts.
		new Thread(new Runnable() {

			@Override
			public void run() {
				saveNewAppFile(url);
			}
		}).start();
	}
	/**
	 * Synchronized on the service, so two download threads write the apk one after the other
	 * instead of interleaving.
	 */
	private synchronized void saveNewAppFile(String strUrl) {
	    Intent intentStartDownload = new Intent();
	    intentStartDownload.setAction("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD");
	    sendBroadcast(intentStartDownload);
	    
		BufferedInputStream bis = null;
		FileOutputStream bos = null;
		File file = null;
		long calTotal = 0;
		int percent = 0;

		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			long total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			if (is != null) {
				bis = new BufferedInputStream(is);

				File DataRootDir = new File(KKApplication.BASE_DATA_DIR);
				if (!DataRootDir.exists()) {
					DataRootDir.mkdirs();
				}
				// Every download writes the same fixed file name under BASE_DATA_DIR.
				file = new File(DataRootDir, "valreliaClient.apk");

				// Any previous apk is deleted and recreated empty before writing starts.
				if (file.exists()) {
					file.delete();
					file.createNewFile();
				}

					bos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = bis.read(buf)) != -1) {
					bos.write(buf, 0, len);
					calTotal += len;
					// For example, 512000 of 1024000 bytes gives 0.5 * 100 = 50.
					percent = (int) (calTotal * 1.0f / total * 100);

					// report progress in steps of at least 5%
					if (percent - downloadPercent >= 5) {
						downloadPercent = percent;
						Message message = mHandler.obtainMessage(MSG_UPDATE_PROCESS, percent);
						mHandler.sendMessage(message);
					
						Intent intentProgress = new Intent();
						intentProgress.setAction("com.valrelia.client.app.BROADCAST_ACTION_PROGRESS");
						intentProgress.putExtra("com.valrelia.client.app.EXTRA_progress", percent);
						sendBroadcast(intentProgress);
					}
				}  
			}
			Intent intentDownLoadFinish = new Intent();
		    intentDownLoadFinish.setAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH");
		    sendBroadcast(intentDownLoadFinish);
			

			// make the downloaded apk readable by the package installer
			try {
		        String command = "chmod 644 " + file.getAbsolutePath();
		        Runtime runtime = Runtime.getRuntime();
		        Process process = runtime.exec(command);
		        process.waitFor();
		        process.destroy();
		    } catch (IOException | InterruptedException e) {
		        e.printStackTrace();
		    }
			// Records the apk path under new_app_file in the kkpincheclient preferences before
			// mHandler starts the install.
			SharedPreferences.Editor editor = getSharedPreferences("kkpincheclient", Context.MODE_PRIVATE).edit();
			editor.putString("new_app_file", file.getPath());
			editor.commit();
			Message message = mHandler.obtainMessage(MSG_DOWNLOAD_SUCC, file);
			mHandler.sendMessage(message);
		       
		} catch (Exception ex) {
			// Any failure, a malformed URL included, is reported through MSG_UPDATE_FAILED,
			// deletes the partial file and broadcasts the error action.
			Message msg = mHandler.obtainMessage(MSG_UPDATE_FAILED, getString(R.string.update_error));
			mHandler.sendMessage(msg);
			
			if (file != null) {
				file.delete();
			}
			Intent intentDownLoadErro = new Intent();
		    intentDownLoadErro.setAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADERRO");
		    sendBroadcast(intentDownLoadErro);
			
		} finally {
			// Both streams are closed on success and on failure, each in its own try so that one
			// failed close does not skip the other.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Utils.printExceptionStackTrace(e);
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					Utils.printExceptionStackTrace(e);
				}
			}
		}
	}

	/**
	 * Created with the service instance, so it binds to the constructing thread's looper and runs
	 * these cases there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROCESS:
				updateDownLoadProcessNotification();
				break;
			case MSG_DOWNLOAD_SUCC:
				updateDownLoadProcessNotification();
				try {
					// Sleeps 500 ms on the handler's thread after the final update, then cancels
					// notification 1 and resets downloadPercent for the next download.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Utils.printExceptionStackTrace(e);
				}
				notifiManager.cancel(1);
				downloadPercent = 0;
				File file = (File) msg.obj;
				installApkFile(file, KKService.this);
				break;

			case MSG_UPDATE_FAILED:
				downloadPercent = 0;
				notifiManager.cancel(1);
				break;
			case MSG_URL_ERROR:
				Utils.toastKKShow(getString(R.string.update_url_error));
				break;
			}
		};
	};

	private void updateDownLoadProcessNotification(){
		mUpdateView.setTextViewText(
				R.id.tvProcess,
				String.format(getString(R.string.download_process),
						downloadPercent));
		mUpdateView.setProgressBar(R.id.pbDownload, 100, downloadPercent, false);
		mUpdateNotification.defaults = Notification.DEFAULT_LIGHTS;
		notifiManager.notify(1, mUpdateNotification);
	} 

	/**
	 * Opens the apk through ACTION_VIEW with the package-archive type. NEW_TASK is required
	 * because a service has no activity task to start from. KKApplication.offline is called right
	 * after the installer starts.
	 */
	private void installApkFile(File file, Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
		
		KKApplication.getInstance().offline();
	}
}
