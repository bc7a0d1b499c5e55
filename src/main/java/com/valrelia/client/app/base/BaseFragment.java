/*
 * Gives each fragment the same frame as the screens. onCreateView inflates the frame with its
 * title bar, menu button, empty view and cover. The subclass then calls setView, which puts its
 * own layout inside and calls initView. Dialogs and errors are passed to the hosting BaseActivity.
 * The menu button drives MainFragmentActivity's drawer unless a fragment sets its own listener.
 * onGetCall, onSwitchToShow and onSwitchToHide do nothing unless a fragment overrides them.
 */
package com.valrelia.client.app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.view.EDJEmptyView;

/**
 * Base of the app's fragments: the loading dialog of the hosting screen, the login redirect and
 * the hooks a hosting screen may call.
 */
public class BaseFragment extends Fragment {

	/** The hosting screen, from attach on. */
	protected Activity mActivity;

	/** The frame's empty view; a fragment may point it at one of its own. */
	protected EDJEmptyView mEmptyView;

	/**
	 * Set in onCreateView. Every lookup method except updateMenuBtnDotIconState reads it without a
	 * check, so they need onCreateView to have run first.
	 */
	private View mFrame;
	private LayoutInflater mInflater;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * The frame: title bar, content, empty view and cover. A fragment puts its layout into it with
	 * setView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for setView, which must run only after onCreateView has stored the frame and this
		// inflater.
		mInflater = inflater;
		mFrame = inflater.inflate(R.layout.base_fragment, container, false);
		mEmptyView = (EDJEmptyView) mFrame.findViewById(R.id.base_empty_view);
		getCover().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap hides the cover. Showing it again is up to the fragment.
				v.setVisibility(View.GONE);
			}
		});
		// Installs the default drawer toggle. A fragment replaces it by calling
		// setOnMenuClickListener with its own listener after this.
		setOnMenuClickListener(null);
		// The dot starts from the last count the server gave, so a new fragment matches the others
		// without waiting for a refresh.
		updateMenuBtnDotIconState(AppInfo.unReadMsgCount);
		return mFrame;
	}

	/** Puts the layout into the frame's content, then calls initView. */
	protected void setView(int layoutResId) {
		// The fragment's layout goes into this frame's base_content. The frame must already exist,
		// so setView only works after onCreateView.
		mInflater.inflate(layoutResId, (ViewGroup) mFrame.findViewById(R.id.base_content));
		initView();
	}

	/** The fragment's views are there: look them up. */
	protected void initView() {
	}

	public void setTitle(String title) {
		((TextView) mFrame.findViewById(R.id.base_title)).setText(title);
	}

	public TextView getRightButton() {
		return (TextView) mFrame.findViewById(R.id.base_right_btn);
	}

	public void setRightButtonVisibility(int visibility) {
		getRightButton().setVisibility(visibility);
	}

	public void setRightButtonText(String text) {
		getRightButton().setText(text);
	}

	/** The title bar's right-hand image, shown from the first time it is asked for. */
	public ImageView getRightImg() {
		ImageView img = (ImageView) mFrame.findViewById(R.id.base_right_img);
		img.setVisibility(View.VISIBLE);
		return img;
	}

	/** What the title bar's menu button does; null opens and closes the drawer. */
	public void setOnMenuClickListener(View.OnClickListener listener) {
		if (listener == null) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A host other than MainFragmentActivity has no drawer, so the tap is ignored.
					if (!(mActivity instanceof MainFragmentActivity)) {
						return;
					}
					MainFragmentActivity main = (MainFragmentActivity) mActivity;
					if (main.isMenuShowing()) {
						main.closeDrawer();
					} else {
						main.showMenu();
					}
				}
			};
		}
		mFrame.findViewById(R.id.base_menu_btn).setOnClickListener(listener);
	}

	/** The dot on the menu button shows while there are unread notices. */
	public void updateMenuBtnDotIconState(int unreadCount) {
		// Before onCreateView there is no frame and the call does nothing. onCreateView applies
		// AppInfo.unReadMsgCount when the frame is built.
		if (mFrame != null) {
			mFrame.findViewById(R.id.base_menu_dot).setVisibility(
					unreadCount > 0 ? View.VISIBLE : View.GONE);
		}
	}

	public View getCover() {
		return mFrame.findViewById(R.id.base_cover);
	}

	public void hideEmptyView() {
		// mEmptyView is set in onCreateView and may have been repointed by the fragment. It must
		// be non-null here.
		mEmptyView.setVisibility(View.GONE);
	}

	public void showWaiting() {
		showLoadingDialog(true);
	}

	public void hideWaiting() {
		hideLoadingDialog();
	}

	public void showEDJErro(EDJError error) {
		BaseActivity.showEDJError(error);
	}

	public void showLoadingDialog(boolean cancelable) {
		// A host that is not a BaseActivity, or no host once detached, gets no dialog.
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
		// The same check as BaseActivity.actLogin; the menu type is not used.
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

	/**
	 * Nothing in this class calls these two hooks. They run only if another class calls them, such
	 * as a host passing on its countdown.
	 */
	protected void onTimeCountDown(int count) {
	}

	protected void onTimeFinish() {
	}
}
