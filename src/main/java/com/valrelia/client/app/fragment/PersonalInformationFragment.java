/*
 * Fills the personal-information screen from the account the account manager holds, writing each
 * field into its text view. Sex and car ownership are turned from codes into words, and the home
 * and office addresses are turned from stored place JSON into place names. With no account nothing
 * is written, and the layout's own texts stay.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account as the program keeps it: name, mobile, sex, home and office addresses and
 * whether the rider has a car.
 */
public class PersonalInformationFragment extends BaseFragment {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_personal_info);
		setTitle("个人信息");
		return mView;
	}

	@Override
	protected void initView() {
		KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
		if (account == null) {
			return;
		}
		show(R.id.drawer_info_name, account.getName());
		show(R.id.drawer_info_mobile, account.getMobile());
		// Only 1 reads as female; 0 and every other value read as male.
		show(R.id.drawer_info_sex, account.getSex() == 1 ? "女" : "男");
		show(R.id.drawer_info_home, placeName(account.getHomeAddress()));
		show(R.id.drawer_info_office, placeName(account.getOfficeAddress()));
		// Only 1 means the rider has a car; any other value shows as none.
		show(R.id.drawer_info_car, account.getHasCar() == 1 ? "有" : "无");
	}

	private void show(int id, String text) {
		((TextView) mView.findViewById(id)).setText(text);
	}

	/** An address is kept as the JSON of the place; its name is shown, "未设置" without one. */
	private static String placeName(String address) {
		String name = "";
		// For example {"name":"X"} gives X; a place with no name gives an empty string from
		// optString, so it also shows as unset.
		if (address != null && address.length() > 0) {
			try {
				name = new JSONObject(address).optString("name");
			} catch (JSONException e) {
				// not a place the program wrote: shown as unset
			}
		}
		return name.length() > 0 ? name : "未设置";
	}
}
