/*
 * A launch screen that starts a loading animation and resumes polling for any stored current order
 * before choosing where to go next. First setup goes to the guide screen, a logged-out user or a
 * profile still to be filled goes to login, and otherwise the main screen opens after a 2 s delay
 * with a fade. isFirstSetup consults the isFirst preference only when isShowGuideInterface is
 * true, and otherwise returns false.
 */
package com.valrelia.client.app.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.parser.bean.OrderInfo;

public class SpalashActivity extends BaseActivity {

	private ImageView loadingImg;
	boolean isShowGuideInterface = false;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spalash);
		loadingImg = (ImageView) findViewById(R.id.loading_img);
		Animation loadingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.loading_anim);
		loadingImg.startAnimation(loadingAnimation);
		// If an order is stored, polling is re-armed with pollinit cleared. A customer-confirm
		// status is first rewritten to driver-accept and the order is stored again.
		OrderInfo orderInfo = OrderStatusManager.getCurrentOrder();
		if (orderInfo != null) {
			OrderStatusManager.pollinit = false;
			if (orderInfo.getStatus() == OrderStatusManager.STATUS_CUSTOMER_CONFIRM) {
				orderInfo.setStatus(OrderStatusManager.STATUS_DRIVER_ACCEPT);
			}
			OrderStatusManager.setCurrentOrder(orderInfo, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
			OrderStatusManager.startPolling();
		}

		// The || below short-circuits, so shouldFillProfile is only called when an account is
		// logged in.
		KKAccount account = KKAppProxy.getProxy().getAccountManager()
				.getAccount();
		final Intent intent = new Intent();
		if (isFirstSetup()) {
			intent.setClass(this, GuideInterface.class);
			SharedPreferences preferences = KKApplication.getInstance()
					.getPreferences();
			SharedPreferences.Editor editor = preferences.edit();
			// The flag is cleared before leaving so the guide shows only once. commit writes
			// synchronously.
			editor.putBoolean("isFirst", false);
			editor.commit();
			SpalashActivity.this.startActivity(intent);
			SpalashActivity.this.finish();
		} else if (!KKAppProxy.getProxy().getAccountManager()
				.isAccountLogin() || account.shouldFillProfile()) {
			intent.setClass(getApplicationContext(), LoginActivity.class);
			SpalashActivity.this.startActivity(intent);
			SpalashActivity.this.finish();
		} else {
			// Only the logged-in path waits, keeping the animation running for 2000 ms before the
			// main screen replaces this one.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadingImg.clearAnimation();
					loadingImg.setVisibility(View.INVISIBLE);
					intent.setClass(getApplicationContext(),
							MainFragmentActivity.class);
					SpalashActivity.this.startActivity(intent);
					SpalashActivity.this.finish();
					SpalashActivity.this.getActivity().overridePendingTransition(
							R.anim.alpha_in, R.anim.alpha_out);
				}
			}, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending runnable, so leaving within the 2 s does not launch the main screen
		// afterwards.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	private boolean isFirstSetup() {
		if (isShowGuideInterface) {
			SharedPreferences preferences = KKApplication.getInstance()
					.getPreferences();
			return preferences.getBoolean("isFirst", true);
		}
		return false;

	}
}
