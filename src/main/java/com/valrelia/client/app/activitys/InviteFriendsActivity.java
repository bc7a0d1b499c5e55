/*
 * Shows an invite screen with the app version, a service phone number and a group number, each
 * acting on click. The phone and group values are read from the views' tags, not their text, and a
 * click does nothing while a tag is null or empty. The back button is handled by onClick, and the
 * two text views have their own listeners.
 */
package com.valrelia.client.app.activitys;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.utils.Utils;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton menuBtn;
    private TextView titleTV, tv_qq, tv_phone;
    private TextView tvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_invite_frame);

        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        titleTV = (TextView) findViewById(R.id.title);
        tv_qq = (TextView) findViewById(R.id.tv_qq);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        // The version comes from Utils.getAppVersion, called with the application instance.
        tvVersion.setText("当前版本:" + Utils.getAppVersion(KKApplication.getInstance()));

        titleTV.setText("邀请好友");

        menuBtn.setOnClickListener(this);

        /**
         * 客服电话.
         */
        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tv_phone.getTag() != null) {
                    // The tag is cast to String, so anything stored there must be a String.
                    String servphone = (String) tv_phone.getTag();
                    if (!TextUtils.isEmpty(servphone)) {
                        // Opens a call dialog for the number stored in the tag.
                        Utils.callPhoneDialog(getActivity(), servphone, "KK客服");
                    }
                }
            }
        });

        /**
         * QQ群号.
         */
        tv_qq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (tv_qq.getTag() != null) {
                    String qqQunHao = (String) tv_qq.getTag();
                    if (!TextUtils.isEmpty(qqQunHao)) {
                        try {
                            // The group number is trimmed, copied to the clipboard and confirmed
                            // by a success toast. Any exception here is only logged, and no toast
                            // appears.
                            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(qqQunHao.trim());
                            Utils.toastKKShow("qq群号已经复制到剪切板", null, Utils.ToastType.SUCCESS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button reaches this switch. The phone and group views have their own
        // listeners.
        switch (v.getId()) {
        case R.id.leftBtn:
            onBackPressed();
            break;
        }
    }

}
