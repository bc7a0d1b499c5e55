package com.valrelia.client.app.base;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.app.KKAppProxy;

/**
 * Base of the app's fragments: the loading dialog of the hosting screen, the login redirect and
 * the hooks a hosting screen may call.
 */
public class BaseFragment extends Fragment {

	public void showLoadingDialog(boolean cancelable) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showLoadingDialog(cancelable);
		}
	}

	public void hideLoadingDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideLoadingDialog();
		}
	}

	/**
	 * Opens the login screen when no account is logged in. Returns true when it did.
	 */
	public boolean actLogin(AppInfo.MenuType type) {
		if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			return false;
		}
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * A call from the hosting screen; type 0 asks to refresh the account.
	 */
	public void onGetCall(int type) {
	}

	/**
	 * The fragment has become the visible content.
	 */
	public void onSwitchToShow() {
	}

	/**
	 * The fragment is no longer the visible content.
	 */
	public void onSwitchToHide() {
	}

	protected void onTimeCountDown(int count) {
	}

	protected void onTimeFinish() {
	}
}
