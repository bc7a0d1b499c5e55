package com.valrelia.client.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.valrelia.client.app.utils.FileUtil;
import com.valrelia.client.app.utils.KKTimeUtil;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import java.io.File;

/**
 * Runs each start intent on a worker thread, one at a time, so uploads and folder scans never
 * overlap.
 */
public class KKUploadService extends IntentService {
	public static final String ACTION_CHEK_UN_UPLOAD_FILES = "com.valrelia.client.app.ACTION_CHEK_UN_UPLOAD_FILES";
	public static final String ACTION_UPLOAD_FILE = "com.valrelia.client.app.ACTION_UPLOAD_FILE";

	public KKUploadService() {
		super("KKUploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An upload request needs a non-empty "file" path; a missing "type" extra becomes 0, which
		// deletes the file instead of uploading it.
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if (ACTION_UPLOAD_FILE.equals(action)) {
				String file = intent.getStringExtra("file");
				int type = intent.getIntExtra("type", 0);
				if (!TextUtils.isEmpty(file)) {
					uploadFiles(file, type);
				}
			} else if (ACTION_CHEK_UN_UPLOAD_FILES.equals(action)) {
				// Scans the crash folder as type 1, so every file found there is uploaded.
				checkUnUploadedFiles(FileUtil.getCrashFolder(), 1);
			}
		}
	}

	/**
	 * check files is already upload to up yun
	 * 
	 * @param folder
	 *            : the folder you want to check
	 * @param type
	 */
	private void checkUnUploadedFiles(String folder, int type) {
		// Walks subfolders recursively; a missing folder or an empty listing does nothing.
		File dir = new File(folder);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {
					if (f != null && f.exists()) {
						if (f.isDirectory()) {
							checkUnUploadedFiles(f.getPath(), type);
						} else {
							uploadFiles(f.getPath(), type); // now we get the
															// file,and upload
															// to up yun
						}
					}
				}
			}
		}
	}

	private void uploadFiles(String filePath, int type) {
		long time = System.currentTimeMillis();
		File f = new File(filePath);
		if (f != null && f.exists()) {
			time = f.lastModified();
		}
		String s = File.separator + KKTimeUtil.getTime("yyyyMMdd", time);
		// Only type 1 uploads; any other type deletes the local file straight away.
		switch (type) {
		case 1:
			upToUPY(filePath, "crash_c" + File.separator + FileUtil.getCommonUPYunPath());
			break;
		default:
			FileUtil.deleteFile(filePath);
			break;
		}
	}

	private void upToUPY(String filePath, String upload_dir) {
		// Catches failures here so one bad file does not stop the rest of a folder scan.
		try {
			uploadToUPY(filePath, upload_dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadToUPY(String filePath, String upload_dir) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		// Expiry is in epoch seconds: now plus 50000 seconds, about 13.9 hours.
		long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;
		String result = null;
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			// The remote key is separator + upload_dir + separator + file name, for example
			// /crash_c/<common path>/a.log.
			String policy = UpYunUtils.makePolicy(File.separator + upload_dir
					+ File.separator + file.getName(), EXPIRATION, "YOUR_UPYUN_BUCKET");
			// The signature covers the policy, then "&", then the form secret.
			String signature = UpYunUtils.signature(policy + "&"
					+ "YOUR_UPYUN_FORM_API_SECRET");
			result = Uploader.upload(policy, signature, "YOUR_UPYUN_BUCKET",
					file.getPath());
		} catch (UpYunException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The local file is deleted only when the upload returns a result, so a failed file stays
		// in place for the next scan.
		if (result != null) {
			FileUtil.deleteFile(file);
		}
	}
}
