/*
 * Lets the rider sign in from the drawer with a mobile number and a code. initView wires both
 * buttons to onClick and sets up a LoginModel whose callbacks hide the spinner and report back:
 * errors and a sent code as toasts, a login as a local broadcast. The hint names the row that
 * asked for the login, so setFragmentType must be called before the view is built. The model is
 * cancelled when the view is destroyed.
 */
package com.valrelia.client.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginModel;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.utils.Utils;

/**
 * The drawer's login, shown in place of a row that needs an account. It signs in through the
 * program's LoginModel, as the login screen does, then tells the second version's screens with
 * BROADCAST_ACTION_LOGIN_CHANGED.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

	private View mView;
	private EditText mMobile;
	private EditText mCode;
	private LoginModel mLoginModel;

	/** The drawer row that asked for the login. */
	private int mFragmentType;

	public void setFragmentType(int rowId) {
		mFragmentType = rowId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_login);
		setTitle("登录");
		return mView;
	}

	@Override
	protected void initView() {
		mMobile = (EditText) mView.findViewById(R.id.drawer_login_mobile);
		mCode = (EditText) mView.findViewById(R.id.drawer_login_code);
		mView.findViewById(R.id.drawer_login_get_code).setOnClickListener(this);
		mView.findViewById(R.id.drawer_login_submit).setOnClickListener(this);
		((TextView) mView.findViewById(R.id.drawer_login_hint)).setText("登录后查看" + rowName());

		mLoginModel = new LoginModel(mActivity);
		mLoginModel.setListener(new LoginModel.LoginModelListener() {
			@Override
			public void onError(String errorMessage) {
				hideWaiting();
				Utils.toastKKShow(errorMessage);
			}

			@Override
			public void onFetchAuthCodeSuccess() {
				hideWaiting();
				Utils.toastKKShow("验证码已发送，请注意查收", null, Utils.ToastType.SUCCESS);
			}

			@Override
			public void onLoginSuccess() {
				hideWaiting();
				// Only the broadcast is sent; the fragment does not close or navigate by itself.
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
						"com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED"));
			}
		});
	}

	private String rowName() {
		switch (mFragmentType) {
		case R.id.coupon:
			return "优惠券";
		case R.id.my_order:
			return "我的订单";
		case R.id.my_notice:
			return "我的消息";
		// Also reached when setFragmentType was never called, since the field then holds 0.
		default:
			return "个人信息";
		}
	}

	@Override
	public void onClick(View v) {
		// The number is read and trimmed for both buttons, and any click other than get-code is
		// taken as a submit.
		String mobile = mMobile.getText().toString().trim();
		if (v.getId() == R.id.drawer_login_get_code) {
			// The spinner shows only when the model accepts the request, so rejected input leaves
			// no spinner for a callback to hide.
			if (mLoginModel.reqFetchAuthCode(mobile)) {
				showWaiting();
			}
		} else if (mLoginModel.reqLogin(mobile, mCode.getText().toString().trim(), "1")) {
			showWaiting();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mLoginModel.cancel();
	}
}
