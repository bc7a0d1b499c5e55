package com.valrelia.client.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.JSONParserCheckVerson;
import com.valrelia.client.app.parser.bean.CheckVersionBean;
import com.valrelia.client.app.parser.bean.MsgCheckVersonBean;
import com.valrelia.client.app.service.KKService;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONObject;

/**
 * Base of the app's screens: registers the screen with the application, and offers the loading
 * dialog, the login redirect, the version check and a tick countdown.
 */
public class BaseActivity extends FragmentActivity {

	private static final String EXTRA_UPDATE_URL = "com.valrelia.client.app.EXTRA_UPDATE_URL";

	protected TextView titleTV;

	/**
	 * The screens draw their own title bar, so the window has none unless a subclass sets this to
	 * false before super.onCreate.
	 */
	protected boolean noTitleBar = true;

	private ProgressDialog mLoadingDialog;

	private Handler mTimeHandler = new Handler();
	private int mTimeInterval;
	private int mTimeCount;
	private Runnable mTimeRunnable = new Runnable() {
		@Override
		public void run() {
			mTimeCount--;
			if (mTimeCount <= 0) {
				onTimeFinish();
			} else {
				onTimeCountDown(mTimeCount);
				mTimeHandler.postDelayed(this, mTimeInterval);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (noTitleBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		KKApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		hideLoadingDialog();
		mTimeHandler.removeCallbacks(mTimeRunnable);
		super.onDestroy();
	}

	protected Activity getActivity() {
		return this;
	}

	public void showLoadingDialog(boolean cancelable) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage("请稍候...");
		}
		mLoadingDialog.setCancelable(cancelable);
		if (!mLoadingDialog.isShowing() && !isFinishing()) {
			mLoadingDialog.show();
		}
	}

	public void hideLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Opens the login screen when no account is logged in. Returns true when it did, so the caller
	 * does not open the screen the user asked for.
	 */
	public boolean actLogin(AppInfo.MenuType type) {
		if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			return false;
		}
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * The automatic version check: once per run of the app.
	 */
	public void reqVerson() {
		if (KKApplication.getInstance().hadCheckedVersion) {
			return;
		}
		reqVerson(false);
	}

	/**
	 * Asks the server for the newest version and offers the download when it is newer than this
	 * app. fromSetting: asked for by the user, who is told the outcome either way.
	 */
	public void reqVerson(final boolean fromSetting) {
		if (fromSetting) {
			showLoadingDialog(true);
		}
		ApiJsonRequest request = RequestFactory.createCheckVersionRequest();
		request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
			@Override
			public void onRequestSuccess(JSONObject response, int errno, String error) {
				if (fromSetting) {
					hideLoadingDialog();
				}
				if (errno != 2000) {
					if (fromSetting) {
						Utils.toastKKShow(error);
					}
					return;
				}
				if (isFinishing()) {
					return;
				}
				KKApplication.getInstance().hadCheckedVersion = true;
				CheckVersionBean bean = JSONParserCheckVerson.getAuctionDetailEntity(response
						.toString());
				MsgCheckVersonBean version = bean == null ? null : bean.getVersion();
				if (version != null && version.getVersion_code() > getAppVersionCode()
						&& !TextUtils.isEmpty(version.getDownload_url())) {
					showNewVersionDialog(version);
				} else if (fromSetting) {
					Utils.toastKKShow("当前已是最新版本", null);
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				if (fromSetting) {
					hideLoadingDialog();
					Utils.toastKKShowNetError();
				}
			}
		});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
	}

	private void showNewVersionDialog(final MsgCheckVersonBean version) {
		String title = "发现新版本";
		if (!TextUtils.isEmpty(version.getVersion_name())) {
			title = title + " " + version.getVersion_name();
		}
		String msg = TextUtils.isEmpty(version.getDescription()) ? "是否下载新版本？" : version
				.getDescription();
		Utils.showKKTipDialog(this, title, msg, new TipOkListener() {
			@Override
			public void onConfirm() {
				Intent intent = new Intent(BaseActivity.this, KKService.class);
				intent.setAction(KKService.ACTION_DOWNLOAD_NEW_APP);
				intent.putExtra(EXTRA_UPDATE_URL, version.getDownload_url());
				startService(intent);
			}
		});
	}

	private int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Counts count ticks of interval ms down: onTimeCountDown gets the ticks left, count first,
	 * and onTimeFinish comes when none are left. A new start replaces a running count.
	 */
	public void startTimeCountDown(int interval, int count) {
		mTimeHandler.removeCallbacks(mTimeRunnable);
		mTimeInterval = interval;
		mTimeCount = count;
		onTimeCountDown(count);
		mTimeHandler.postDelayed(mTimeRunnable, interval);
	}

	/**
	 * Stops the count, if any, and calls onTimeCanceled.
	 */
	public void stopTimeCountDown() {
		mTimeHandler.removeCallbacks(mTimeRunnable);
		onTimeCanceled();
	}

	protected void onTimeCountDown(int count) {
	}

	protected void onTimeFinish() {
	}

	protected void onTimeCanceled() {
	}
}
