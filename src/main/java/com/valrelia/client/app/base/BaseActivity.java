/*
 * Every screen extends this class and follows one lifecycle. onCreate registers the screen with
 * KKApplication. The subclass then calls setView, which builds the shared title frame and then
 * calls initView. onDestroy closes the dialog, stops the countdown and unregisters the screen. The
 * loading dialog, error toasts, login redirect, version check and countdown all belong to the
 * screen instance. A subclass reaches them through these methods and overrides only initView,
 * onTimeCountDown, onTimeFinish and onTimeCanceled.
 */
package com.valrelia.client.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.manager.UpgradeManager;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJApiError;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.bean.MsgCheckVersonBean;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONObject;

/**
 * Base of the app's screens: registers the screen with the application, and offers the loading
 * dialog, the login redirect, the version check and a tick countdown.
 */
public class BaseActivity extends FragmentActivity {

	protected TextView titleTV;

	/**
	 * The screens draw their own title bar, so the window has none unless a subclass sets this to
	 * false before super.onCreate.
	 */
	protected boolean noTitleBar = true;

	/**
	 * Created on first show and reused afterwards. onDestroy dismisses it if it is showing.
	 */
	private ProgressDialog mLoadingDialog;

	/**
	 * Created with the screen, so it posts to the thread that built the screen, and the ticks run
	 * there.
	 */
	private Handler mTimeHandler = new Handler();
	private int mTimeInterval;
	private int mTimeCount;
	private Runnable mTimeRunnable = new Runnable() {
		@Override
		public void run() {
			// The count drops before it is checked. With count 3 the hook sees 3 at start, then 2
			// and 1, and onTimeFinish takes the place of a 0 tick after three intervals.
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
		// requestWindowFeature must come before any content is set, so it runs before
		// super.onCreate and setView.
		if (noTitleBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		// Every screen registers itself, so the application holds all open screens. onDestroy
		// removes it again.
		KKApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		hideLoadingDialog();
		// Without this, a pending tick would call the hooks on a destroyed screen.
		mTimeHandler.removeCallbacks(mTimeRunnable);
		KKApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected Activity getActivity() {
		return this;
	}

	/**
	 * Shows the layout under the frame's title bar (its back button closes the screen), then
	 * calls initView.
	 */
	protected void setView(int layoutResId) {
		// The frame layout goes first and the screen's layout goes inside base_content, so
		// findViewById finds both the title bar and the screen's own views.
		setContentView(R.layout.base_activity);
		getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.base_content));
		getBtnLeft().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// initView runs at the end of setView. Whatever a subclass's initView needs must be set
		// before the subclass calls setView.
		initView();
	}

	/** The screen's views are there: look them up. */
	protected void initView() {
	}

	public TextView getTextTitle() {
		return (TextView) findViewById(R.id.base_title);
	}

	public View getTittleBar() {
		return findViewById(R.id.base_title_bar);
	}

	public View getBtnLeft() {
		return findViewById(R.id.base_btn_left);
	}

	/** The title bar's right-hand button, shown from the first time it is asked for. */
	public Button getBtnRight() {
		// Every call makes the button visible, so just asking for it shows it.
		Button button = (Button) findViewById(R.id.base_btn_right);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	/** Keeps the system's status bar at the top of the screen. */
	public void showTopBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public Bundle getBundle() {
		return getIntent().getExtras();
	}

	public void jumpPage(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void showWaiting() {
		showLoadingDialog(true);
	}

	public void hideWaiting() {
		hideLoadingDialog();
	}

	/** Tells the user what went wrong: the server's message, or that the network failed. */
	public void showEDJErro(EDJError error) {
		showEDJError(error);
	}

	/**
	 * Package-level and static, so BaseFragment can show the same messages without a screen
	 * instance.
	 */
	static void showEDJError(EDJError error) {
		if (error instanceof EDJApiError) {
			Utils.toastKKShow(((EDJApiError) error).getErrorMessage());
		} else {
			Utils.toastKKShowNetError();
		}
	}

	public void showLoadingDialog(boolean cancelable) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage("请稍候...");
		}
		mLoadingDialog.setCancelable(cancelable);
		// A finishing screen gets no dialog. A second call while the dialog is shown only changes
		// whether back can dismiss it.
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
		// The menu type is not used; every entry gets the same check.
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
		// The flag is set only after a successful check. A failed check is therefore tried again
		// by the next screen that calls this.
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
				// 2000 is the success code. Any other code ends here, and the user hears of it
				// only when they asked for the check.
				if (errno != 2000) {
					if (fromSetting) {
						Utils.toastKKShow(error);
					}
					return;
				}
				// If the screen closed meanwhile, nothing is shown and the check is not marked
				// done.
				if (isFinishing()) {
					return;
				}
				KKApplication.getInstance().hadCheckedVersion = true;
				// A null result means nothing newer than this app. In that case only a check the
				// user asked for says so.
				MsgCheckVersonBean version = UpgradeManager.newerVersion(response, BaseActivity.this);
				if (version != null) {
					UpgradeManager.showNewVersionDialog(version, BaseActivity.this);
				} else if (fromSetting) {
					Utils.toastKKShow("当前已是最新版本", null);
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				// On the automatic check a network failure stays silent, and the check is left to
				// be retried.
				if (fromSetting) {
					hideLoadingDialog();
					Utils.toastKKShowNetError();
				}
			}
		});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
	}

	/**
	 * Counts count ticks of interval ms down: onTimeCountDown gets the ticks left, count first,
	 * and onTimeFinish comes when none are left. A new start replaces a running count.
	 */
	public void startTimeCountDown(int interval, int count) {
		// Removing first keeps a single tick chain. Without it, a second start would run two
		// runnables and count down twice as fast.
		mTimeHandler.removeCallbacks(mTimeRunnable);
		mTimeInterval = interval;
		mTimeCount = count;
		// The first value is reported at once, before any delay.
		onTimeCountDown(count);
		mTimeHandler.postDelayed(mTimeRunnable, interval);
	}

	/**
	 * Stops the count, if any, and calls onTimeCanceled.
	 */
	public void stopTimeCountDown() {
		mTimeHandler.removeCallbacks(mTimeRunnable);
		// onTimeCanceled is called even when no count was running.
		onTimeCanceled();
	}

	protected void onTimeCountDown(int count) {
	}

	protected void onTimeFinish() {
	}

	protected void onTimeCanceled() {
	}
}
