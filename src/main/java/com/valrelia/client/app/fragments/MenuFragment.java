/*
 * Builds the side menu view and keeps its account header in step with the login state: the user's
 * name and dash-split phone number when logged in, or a visitor label otherwise. The header is
 * redrawn in onActivityCreated, on each onResume, from refresh(), and when onGetCall receives type
 * 0. Taps on menu rows either start another activity or ask the host MainFragmentActivity to show
 * its content. currentType holds the menu type last chosen through switchFragment, setCurType or
 * switchToLoginFragment.
 */
package com.valrelia.client.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.AppInfo.MenuType;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.activitys.HistoryActivity;
import com.valrelia.client.app.activitys.InviteFriendsActivity;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.SettingActivity;
import com.valrelia.client.app.activitys.TestModeActivity;
import com.valrelia.client.app.activitys.account.AccountSetActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.utils.Utils;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Null until onActivityCreated calls switchFragment(ROUTECHOOSE); after that it is always the
	 * last type recorded.
	 */
	private AppInfo.MenuType currentType;
	private RelativeLayout account;
	private LinearLayout routeChoose;
	private LinearLayout historyOrder;
	private LinearLayout aboutUs;
	private LinearLayout testmode;
	private RouteChooseFragment routeChooseFragment;

	private TextView accountName, accountphone,tx_kk_info;

	private LinearLayout notice;

	/**
	 * Created on first call and reused afterwards, so every caller gets the same instance.
	 */
	public RouteChooseFragment getRouteChooseFragment() {
		if (routeChooseFragment == null) {
			routeChooseFragment = new RouteChooseFragment();
		}
		return routeChooseFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_layout, null);
		account = (RelativeLayout) view.findViewById(R.id.account);
		accountName = (TextView) view.findViewById(R.id.accountName);
		tx_kk_info =(TextView) view.findViewById(R.id.kk_info);
		accountphone = (TextView) view.findViewById(R.id.accountphone);
		routeChoose = (LinearLayout) view.findViewById(R.id.routeChoose);
		historyOrder = (LinearLayout) view.findViewById(R.id.historyOrder);
		aboutUs = (LinearLayout) view.findViewById(R.id.about);
		notice = (LinearLayout) view.findViewById(R.id.notice);
		testmode=(LinearLayout) view.findViewById(R.id.testmode);
		// Only the row is hidden; its click listener is still registered below, so making it
		// visible again opens TestModeActivity.
		testmode.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here and not in onCreateView's caller order by chance: it writes to the text views
		// looked up in onCreateView, which must already exist.
		initLogin();
		tx_kk_info.setText("KK拼车"+Utils.getAppVersion(getActivity()));
		account.setOnClickListener(this);
		routeChoose.setOnClickListener(this);
		historyOrder.setOnClickListener(this);
		aboutUs.setOnClickListener(this);
		notice.setOnClickListener(this);
		testmode.setOnClickListener(this);
		// Sets currentType and creates the route fragment, so getCurType is non-null once the
		// activity exists.
		switchFragment(MenuType.ROUTECHOOSE);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reading on every resume makes returning from the account or login screens show the
		// new name and phone.
		initLogin();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account:
			// The account screen opens only when actLogin(ACCOUNT) returns false; history below
			// uses the same gate with HISTORYORDER.
			if (!actLogin(MenuType.ACCOUNT)) {
				Intent intent = new Intent(getActivity(),
						AccountSetActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.routeChoose:
			showContent();
			break;
		case R.id.historyOrder:
			if (!actLogin(MenuType.HISTORYORDER)) {
				Intent intent = new Intent(getActivity(),
						HistoryActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.about:
			// All cases share one switch scope, so the intent declared here is reused by the later
			// cases.
			Intent intent = new Intent(getActivity(),InviteFriendsActivity.class);
			startActivity(intent);
			break;
		case R.id.notice:
			intent = new Intent(getActivity(),SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.testmode:
			intent=new Intent(getActivity(),TestModeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void showContent() {
		// Only a MainFragmentActivity host can show content; with any other host or none, the tap
		// does nothing.
		if (getActivity() != null
				&& getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).showContent();
		}
	}

	private void initLogin() {
		if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			KKAccount user = KKAppProxy.getProxy().getAccountManager()
					.getAccount();
			accountName.setText(user.getName());
			String mobile=user.getMobile();
			// Needs a mobile string of at least 7 characters; for example "13812345678" splits at
			// 3 and 7 into "138-1234-5678".
			String newString= mobile.substring(0, 3)+"-"+mobile.substring(3, 7)+"-"+mobile.substring(7, mobile.length());
			accountphone.setText(newString);
			accountphone.setVisibility(View.VISIBLE);
		} else {
			accountName.setText(getResources().getString(
					R.string.account_visitor));
			accountphone.setText("");
			// The phone row is hidden as well as cleared so the visitor label stands alone.
			accountphone.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the keyboard, makes sure the route fragment exists for ROUTECHOOSE, and for every
	 * other type changes nothing but currentType.
	 */
	private void switchFragment(MenuType menuType) {
		Utils.hideKeyboard(getActivity());
		switch (menuType) {
		case ROUTECHOOSE:
			getRouteChooseFragment();
			break;
		case HISTORYORDER:
			if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {

			} else {

			}
			break;
		case FEEDBACK:
			if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {

			} else {

			}
			break;
		default:
			break;
		}
		currentType = menuType;
	}

	public void refresh() {
		initLogin();
	}

	public MenuType getCurType() {
		return this.currentType;
	}

	public void setCurType(MenuType type) {
		this.currentType = type;
	}

	/**
	 * The keyboard is hidden through the ACCOUNT switch, then currentType is overwritten with
	 * tType, so getCurType returns the requested target, not ACCOUNT.
	 */
	public void switchToLoginFragment(MenuType tType) {
		switchFragment(MenuType.ACCOUNT);
		this.currentType = tType;
	}

	@Override
	public void onGetCall(int type) {
		super.onGetCall(type);
		// Only call type 0 refreshes the header; other types get just the base class handling.
		if (type == 0) {
			initLogin();
		}
	}
}
