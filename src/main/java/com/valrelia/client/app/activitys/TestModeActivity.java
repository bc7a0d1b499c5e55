/*
 * A developer preference screen for picking the data host. It shows the current choice from
 * KKApplication.sDebugMode. Changing the selectHost preference sends a logout request. Only on
 * success is the new mode stored, after which the account is logged out 500 ms later, the user
 * status is set to logged out and the app exits.
 */
package com.valrelia.client.app.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;

public class TestModeActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	// 用来判断当前数据接口为div还是online
	private static final String KEYSELECTHOST_STRING = "selectHost";

	ListPreference listPreference;
	Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 调用父类方法 **/
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.testmode);

		mContext = this;

		/** 显示当前使用的哪个接口 **/
		listPreference = (ListPreference) getPreferenceManager().findPreference(
				KEYSELECTHOST_STRING);
		String[] summary = getResources().getStringArray(
				R.array.entries_list_preference);
		// sDebugMode is used as an index into both the preference values and the summary array, so
		// it must lie within both.
		listPreference.setValueIndex(KKApplication.sDebugMode);
		listPreference.setSummary(summary[KKApplication.sDebugMode]);

		// 注册监听事件的对象
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The ListPreference writes to the default shared preferences, so this listener sees its
		// changes. It is removed in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Other keys are ignored. A selectHost change starts the logout request.
		if (key.equals(KEYSELECTHOST_STRING)) {
			reqLogout();
		}
	}

	private void reqLogout() {
		ApiRequest apiRequest = RequestFactory.createLogoutRequest();
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int errorCode,
					String errorMessage) {
				logout();
			}

			@Override
			public void onRequestError(EDJError error) {
			}
		});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	public void logout() {
		// The selected value is parsed as an int, so every entry value must be a numeric string.
		String mode = listPreference.getValue();
		KKApplication.getInstance().setsDebugMode(Integer.parseInt(mode));
		// The account logout, status change and app exit run 500 ms after the new mode has been
		// stored.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				KKAppProxy.getProxy().getAccountManager().logout();
				UserStatusManager
						.setUserStatus(UserStatusManager.STATUS_LOGEDOUT);

				KKApplication.getInstance().exit();
			}
		}, 500);

	}
}
