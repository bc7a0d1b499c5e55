/*
 * Offers three rows on the drawer's More page, each of which opens another screen. The agreement
 * and about rows open at once. The feedback row first goes through actLogin with FEEDBACK and
 * opens only when that call returns false.
 */
package com.valrelia.client.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.AboutKKActivity;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.FeedbackActivity;
import com.valrelia.client.app.base.BaseFragment;

/**
 * Rows to the program's feedback (after a login, as in the settings), agreement and about screens.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_more);
		setTitle("更多");
		return mView;
	}

	@Override
	protected void initView() {
		// Each row uses this fragment as its listener, and onClick tells the rows apart by view
		// id.
		mView.findViewById(R.id.drawer_more_feedback).setOnClickListener(this);
		mView.findViewById(R.id.drawer_more_agreement).setOnClickListener(this);
		mView.findViewById(R.id.drawer_more_about).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.drawer_more_feedback:
			// When actLogin returns true, this row starts nothing.
			if (!actLogin(AppInfo.MenuType.FEEDBACK)) {
				startActivity(new Intent(mActivity, FeedbackActivity.class));
			}
			break;
		case R.id.drawer_more_agreement:
			startActivity(new Intent(mActivity, AgreementActivity.class));
			break;
		case R.id.drawer_more_about:
			startActivity(new Intent(mActivity, AboutKKActivity.class));
			break;
		// Only the three rows set in initView reach this listener, so the default case does
		// nothing.
		default:
			break;
		}
	}
}
