/*
 * A settings screen that binds its rows, sets the title, shows the app version and routes every
 * click through one onClick switch, which opens the feedback, guide, agreement or about screens,
 * triggers a version request or offers to dial the hotline.
 */
package com.valrelia.client.app.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.utils.Utils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton menuBtn;
	private TextView titleTV;
	private LinearLayout feedback_layout;
	private TextView tx_version;
	private LinearLayout guide;
	private LinearLayout agreement;
	private LinearLayout now_version;
	private LinearLayout hot_line;
	private LinearLayout about_kk;
	private TextView tx_phone_hot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_notice_frame);
		menuBtn = (ImageButton) findViewById(R.id.leftBtn);
		titleTV = (TextView) findViewById(R.id.title);
		feedback_layout = (LinearLayout) findViewById(R.id.feedback_layout);
		guide = (LinearLayout) findViewById(R.id.guide);
		agreement = (LinearLayout) findViewById(R.id.agreement);
		now_version = (LinearLayout) findViewById(R.id.now_version);
		hot_line = (LinearLayout) findViewById(R.id.hot_line);
		about_kk = (LinearLayout) findViewById(R.id.about_kk);
		titleTV.setText("设置");
		feedback_layout.setOnClickListener(this);

		menuBtn.setOnClickListener(this);
		guide.setOnClickListener(this);
		agreement.setOnClickListener(this);
		now_version.setOnClickListener(this);
		hot_line.setOnClickListener(this);
		about_kk.setOnClickListener(this);
		tx_version = (TextView) findViewById(R.id.tx_version);
		// The version text is taken from Utils.getAppVersion using the application instance rather
		// than this activity.
		tx_version.setText(Utils.getAppVersion(KKApplication.getInstance()));
		tx_phone_hot = (TextView) findViewById(R.id.tx_phone_hot);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftBtn:
			onBackPressed();
			break;
		case R.id.feedback_layout:
			// Feedback opens only when actLogin, given the FEEDBACK menu type, returns false.
			if (!actLogin(AppInfo.MenuType.FEEDBACK)) {
				Intent intent = new Intent(getActivity(),
						FeedbackActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.guide:
			// Because this declaration is at switch-block scope, the later cases reuse this same
			// variable. The feedback case declares its own inside its braces.
			Intent intent = new Intent(getActivity(), UserManualActivity.class);
			startActivity(intent);
			break;
		case R.id.agreement:
			intent = new Intent(getActivity(), AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.now_version:
			reqVerson(true);
			break;
		case R.id.hot_line:
			// The number comes from the text view's tag, not its text. A null or empty tag makes
			// the row do nothing.
			if (tx_phone_hot.getTag() != null) {
				String servphone = (String) tx_phone_hot.getTag();
				if (!TextUtils.isEmpty(servphone)) {
					Utils.callPhoneDialog(getActivity(), servphone,
							"咨询热线");
				}
			}
			break;
		case R.id.about_kk:
			intent = new Intent(getActivity(), AboutKKActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
