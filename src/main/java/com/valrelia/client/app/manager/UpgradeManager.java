/*
 * checkAndNotify sends the check request, and on an answer newerVersion parses it and compares its
 * version code with the installed versionCode. The caller gets a PromoteVersionInfo whose version
 * can later be passed to showNewVersionDialog. That dialog's OK starts KKService with the download
 * action and the download URL under EXTRA_UPDATE_URL.
 */
package com.valrelia.client.app.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.PromoteVersionInfo;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.JSONParserCheckVerson;
import com.valrelia.client.app.parser.bean.CheckVersionBean;
import com.valrelia.client.app.parser.bean.MsgCheckVersonBean;
import com.valrelia.client.app.service.KKService;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.utils.actions.Action1;

import org.json.JSONObject;

/**
 * The program's version check and its offer to download a newer version (KKService downloads
 * and installs it).
 */
public class UpgradeManager {

	private static final String EXTRA_UPDATE_URL = "com.valrelia.client.app.EXTRA_UPDATE_URL";

	/**
	 * Asks the server for the newest version and hands the answer on: up_status 1 when it is newer
	 * than this app and can be downloaded, else 0. A failed check hands on nothing. The position is
	 * not part of the check.
	 */
	public static void checkAndNotify(final Activity activity, LatLng latLng,
			final Action1<PromoteVersionInfo> action) {
		ApiJsonRequest request = RequestFactory.createCheckVersionRequest();
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response) {
				// An answer that arrives after the screen began finishing is dropped: the flag is
				// not set and the action does not run.
				if (activity.isFinishing()) {
					return;
				}
				// Set on every answer that reaches a live screen, even one that offers no newer
				// version; a failed check leaves the flag untouched.
				KKApplication.getInstance().hadCheckedVersion = true;
				PromoteVersionInfo info = new PromoteVersionInfo();
				info.version = newerVersion(response, activity);
				// Example: a reply with version code 12 and a URL, on an app at 11, gives
				// up_status 1; at 12, or with no URL, version is null and up_status is 0.
				info.up_status = info.version != null ? 1 : 0;
				action.run(info);
			}

			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}

	public static void showNewVersionDialog(PromoteVersionInfo info, Activity activity) {
		showNewVersionDialog(info.version, activity);
	}

	/** The offer: the version's name and description, and on OK the download. */
	public static void showNewVersionDialog(final MsgCheckVersonBean version, final Activity activity) {
		// The title ("new version found") gets the version name appended after a space when there
		// is one; with an empty description the message asks whether to download the new version.
		String title = "发现新版本";
		if (!TextUtils.isEmpty(version.getVersion_name())) {
			title = title + " " + version.getVersion_name();
		}
		String msg = TextUtils.isEmpty(version.getDescription()) ? "是否下载新版本？" : version.getDescription();
		Utils.showKKTipDialog(activity, title, msg, new TipOkListener() {
			@Override
			public void onConfirm() {
				Intent intent = new Intent(activity, KKService.class);
				intent.setAction(KKService.ACTION_DOWNLOAD_NEW_APP);
				intent.putExtra(EXTRA_UPDATE_URL, version.getDownload_url());
				activity.startService(intent);
			}
		});
	}

	/** The version the check's reply offers, when it is newer than this app and can be downloaded; else null. */
	public static MsgCheckVersonBean newerVersion(JSONObject response, Context context) {
		// The whole reply is turned back into text for the parser; a null bean or a bean without a
		// version object gives no version.
		CheckVersionBean bean = JSONParserCheckVerson.getParserEntity(response.toString());
		MsgCheckVersonBean version = bean == null ? null : bean.getVersion();
		// The comparison is strictly greater, so a version with the same code as the installed app
		// is not offered, and neither is one with an empty download URL.
		return version != null && version.getVersion_code() > appVersionCode(context)
				&& !TextUtils.isEmpty(version.getDownload_url()) ? version : null;
	}

	private static int appVersionCode(Context context) {
		try {
			// Reads this package's own versionCode; if the package is not found 0 is used, so any
			// version code above 0 counts as newer.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
