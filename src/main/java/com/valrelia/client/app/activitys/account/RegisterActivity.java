/*
 * Registration screen built on MobileAuthActivity that swaps in its own layout, relabels the login
 * button and sets loginType to "2".
 */
package com.valrelia.client.app.activitys.account;

import android.os.Bundle;

import com.valrelia.client.app.R;

/**
 * 注册
 */
public class RegisterActivity extends MobileAuthActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtnLogin.setText("下一步");
        loginType = "2";
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_login1;
    }
}
