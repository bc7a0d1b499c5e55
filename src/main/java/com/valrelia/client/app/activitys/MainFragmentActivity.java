/*
 * Hosts the main screen, which has a left drawer holding a menu fragment and a body holding a
 * content fragment that defaults to the route-choose fragment. onCreate sets the user status and
 * starts the upload service. It then initialises the message, order, network and upload helpers,
 * builds the views and fragments, and acts on the launching intent. It also registers a receiver
 * for download broadcasts, which drives a horizontal progress dialog. onDestroy releases those
 * helpers and unregisters that receiver, so the two lists must stay paired. Back presses are
 * throttled and offered to the route fragment before an exit dialog appears.
 */
package com.valrelia.client.app.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.igexin.slavesdk.MessageManager;
import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.fragments.MenuFragment;
import com.valrelia.client.app.fragments.RouteChooseFragment;
import com.valrelia.client.app.location.KKLocationManager;
import com.valrelia.client.app.net.NetworkStatusManager;
import com.valrelia.client.app.service.KKUploadService;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

public class MainFragmentActivity extends BaseActivity {
	private long mExitTime;
	private DrawerLayout mDrawerLayout;
	private MenuFragment mFrag;

	private BaseFragment mContent;
	private RelativeLayout menuInclude;
	private ImageButton menuBtn;

	private boolean isOnResume = false;

	public MenuFragment getMenuFragment() {
		return mFrag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both assignments come before super.onCreate, so they are already in place while the base
		// class sets up.
		KKApplication.getInstance().setUserStatus(1);
		noTitleBar = false;
		super.onCreate(savedInstanceState);
		
		// The explicit component plus this action asks the upload service to check for files not
		// yet uploaded. It is started before any view exists.
		Intent intent_order_track = new Intent("com.valrelia.client.app.ACTION_CHEK_UN_UPLOAD_FILES");
		intent_order_track.setClass(this, KKUploadService.class);
		startService(intent_order_track);

		initApp();
		setContentView(R.layout.drawer_layout);
		menuBtn = (ImageButton) findViewById(R.id.leftBtn);
		menuBtn.setImageResource(R.drawable.menu_icon);
		// mDrawerLayout is only assigned further down, but a click can only arrive after onCreate
		// returns, so the field is set by then.
		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// mFrag must exist before onResume, getCurMenuType and showLoginFragment use it. It
		// replaces a menu restored with the saved state.
		mFrag = new MenuFragment();
		ft.replace(R.id.menu_body, mFrag);
		ft.commit();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mDrawerLayout.setDrawerTitle(GravityCompat.START,
				getString(R.string.drawer_title));
		// Needs menu_body to be inflated already, so it must stay after setContentView.
		reSizeMenuWidth();

		// On recreation, looks for a fragment stored under the key mContent. If nothing is found,
		// a fresh RouteChooseFragment is used instead.
		if (savedInstanceState != null) {
			mContent = (BaseFragment) getSupportFragmentManager()
					.getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null) {
			mContent = new RouteChooseFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_body, mContent).commit();

		// The launching intent is checked here, and later intents go through onNewIntent to the
		// same checkAction.
		if (getIntent() != null) {
			checkAction(getIntent());
		}
		reqVerson();

		// These four actions are all handled by receiver, and the registration is undone in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD");
		intentFilter.addAction("com.valrelia.client.app.BROADCAST_ACTION_PROGRESS");
		intentFilter
				.addAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH");
		intentFilter.addAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADERRO");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 重设menu宽度,menu显示宽度为屏幕的7/10
	 */
	private void reSizeMenuWidth() {
		menuInclude = (RelativeLayout) findViewById(R.id.menu_body);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) menuInclude
				.getLayoutParams();

		// The multiplication happens before the integer division, so a 1080 px wide screen gives
		// 1080*7/10 = 756 px.
		params.width = Utils.getScreenWidthPixels(getActivity()) * 7 / 10;// 设置宽度
		menuInclude.setLayoutParams(params);
	}

	/**
	 * The message manager, network status and upload started here are stopped again in onDestroy.
	 * The unfinished-order request is one-off and has no counterpart.
	 */
	private void initApp() {

		MessageManager.getInstance().initialize(MainFragmentActivity.this);
		OrderStatusManager.reqUnfinishOrder();
		NetworkStatusManager.init();
		KKApplication.getInstance().startUpLoad();

	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// The menu fragment's onResume is called by hand so it refreshes along with the activity.
		// It relies on mFrag having been created in onCreate.
		mFrag.onResume();
		// isOnResume only becomes true 1500 ms after resuming, and onPause clears it. Until then
		// onBackPressed ignores back presses.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isOnResume = true;

			}
		}, 1500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnResume = false;
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		KKLocationManager.getInstance().release();
		MessageManager.getInstance().stopService(this);
		NetworkStatusManager.release();
		KKApplication.getInstance().stopUpLoad();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Does nothing while an account is logged in. Otherwise it switches the drawer menu to its
	 * login fragment for the given menu type.
	 */
	public void showLoginFragment(AppInfo.MenuType type) {
		if (!KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {

			mFrag.switchToLoginFragment(type);

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			checkAction(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Only the relogin action opens the account login menu. A null or any other action is ignored.
	 */
	private void checkAction(Intent intent) {
		if (intent.getAction() != null) {
			String gotAction = intent.getAction();
			if ("com.valrelia.ACTION_USER_RELOGIN".equals(gotAction)) {
				showLoginFragment(AppInfo.MenuType.ACCOUNT);
			}
		}
	}

	public AppInfo.MenuType getCurMenuType() {
		return mFrag.getCurType();
	};

	public void showMenu() {
		Utils.hideKeyboard(this);
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void showContent() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onBackPressed() {

		// A press within 500 ms of the last handled press is dropped, as is any press before the
		// resume delay has passed. For example, presses at t=0 and t=300 ms: the second is
		// ignored.
		if (System.currentTimeMillis() - mExitTime < 500 || !isOnResume) {
			return;
		} else {

			// The route fragment gets the first chance. A true result means it consumed the press,
			// so only the timestamp is updated.
			if (mContent != null && mContent instanceof RouteChooseFragment) {
				if (((RouteChooseFragment) mContent).onBackPressed()) {
					mExitTime = System.currentTimeMillis();
					return;
				}
			}

			// Before the exit dialog appears, the last known location, if any, is handed to the
			// content fragment with true as the second argument.
			Location location = KKApplication.getInstance()
					.getLastKownLocation();
			if (location != null) {
				((RouteChooseFragment) mContent).refreshMyLocation(location,
						true);
			}
			// Confirming the dialog takes the app offline. mExitTime is updated whether or not the
			// user confirms.
			Utils.showKKExitDialog(getActivity(), new TipOkListener() {

				@Override
				public void onConfirm() {

					KKApplication.getInstance().offline();
				}

			});
			mExitTime = System.currentTimeMillis();
		}

	}

	private void superBackPressed() {
		super.onBackPressed();
	};


	/**
	 * Bound to the looper of the thread that constructs the activity. MSG_SHOWMENU_DELAYED opens
	 * the drawer and all other messages are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOWMENU_DELAYED:
				mDrawerLayout.openDrawer(Gravity.LEFT);
				break;
			default:
				break;
			}
		}

	};
	/**
	 * One ProgressDialog is kept across broadcasts. The start action creates it, progress updates
	 * its value and dismisses it at 100, finish dismisses it, and error dismisses it, shows a
	 * toast and takes the app offline.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		ProgressDialog pDialog;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String action = intent.getAction();
				if ("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD"
						.equals(action)) {
					creatDownloadProgressDialog();
				}
				if ("com.valrelia.client.app.BROADCAST_ACTION_PROGRESS".equals(action)) {
					// A progress broadcast that arrives before any start broadcast is dropped.
					if (pDialog == null) {
						return;
					}
					int progress = intent
							.getIntExtra(
									"com.valrelia.client.app.EXTRA_progress",
									-1);
					// -1 is the default when the extra is missing, so only real values reach the
					// dialog.
					if (progress != -1) {
						pDialog.setProgress(progress);
					}
					if (progress == 100) {
						pDialog.dismiss();
					}
				}
				if ("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH"
						.equals(action)) {
					if (pDialog == null) {
						return;
					}
					pDialog.dismiss();
				}
				if ("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADERRO"
						.equals(action)) {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					Utils.toastKKShow("下载失败", "请在网络良好状态下重试", Utils.ToastType.NETERROR);
					KKApplication.getInstance().offline();
				}
			}
		}

		private void creatDownloadProgressDialog() {
			pDialog = new ProgressDialog(MainFragmentActivity.this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setTitle("正在下载");
			pDialog.show();
		}

	};

	private static final int MSG_SHOWMENU_DELAYED = 1;

	/**
	 * Opens the drawer 1000 ms later through mHandler rather than straight away.
	 */
	public void showMenuDelayed() {
		mHandler.sendEmptyMessageDelayed(MSG_SHOWMENU_DELAYED, 1000);
	}

	public boolean isMenuShowing() {

		// Tests the drawer state by passing the menu_body view itself rather than a gravity.
		return mDrawerLayout.isDrawerOpen(findViewById(R.id.menu_body));
	}

}
