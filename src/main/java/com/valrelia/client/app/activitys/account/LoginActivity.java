/*
 * Login screen built on MobileAuthActivity: it supplies its own layout, and after the base setup
 * it calls reqVerson, relabels mBtnLogin and asks the application to stop uploads.
 */
package com.valrelia.client.app.activitys.account;

import android.os.Bundle;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;

public class LoginActivity extends MobileAuthActivity {
    @Override
    protected int getContentViewId() {
        return R.layout.activity_login1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        reqVerson();
        mBtnLogin.setText("确定");
        KKApplication.getInstance().stopUpLoad();
    }
}
