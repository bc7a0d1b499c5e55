/*
 * Shows the become-a-driver screen, whose one button opens the program's call dialog for the
 * service number kept in the string resources, titled as the consultation hot line.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.utils.Utils;

/**
 * How to sign up as a driver, with a button that calls the hot line as the settings' row does.
 */
public class RegisterKKDriverFragment extends BaseFragment {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_register_driver);
		setTitle("成为车主");
		return mView;
	}

	@Override
	protected void initView() {
		mView.findViewById(R.id.drawer_driver_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number comes from resources, so changing the hot line needs no code change
				// here.
				Utils.callPhoneDialog(mActivity, getString(R.string.service_phone), "咨询热线");
			}
		});
	}
}
