/*
 * Shows the signed-in account's profile as read-only text and offers edit and logout actions.
 * onCreate binds the views and click handlers. onResume re-reads the account from the account
 * manager each time the screen returns, so values saved in EditUserInfoActivity appear when the
 * user comes back. Logout has two steps: reqLogout sends the request, and only on code 2000 does
 * logout clear the local account, mark the user logged out and replace this screen with the login
 * screen in a new task.
 */
package com.valrelia.client.app.activitys.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONObject;

public class AccountSetActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton menuBtn;
    private TextView mobileNum;
    private TextView nickName;
    private TextView homeAddress;
    private TextView companyAddress;
    private TextView owned_car_tx;
    private LinearLayout edit_Btn;
    private Button logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_accountset_frame);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        edit_Btn = (LinearLayout) findViewById(R.id.top_right_layout);
        mobileNum = (TextView) findViewById(R.id.mobileNum);
        nickName = (TextView) findViewById(R.id.nick);
        homeAddress = (TextView) findViewById(R.id.home_address);
        companyAddress = (TextView) findViewById(R.id.company_address);
        owned_car_tx = (TextView) findViewById(R.id.owned_car_tx);
        logout = (Button) findViewById(R.id.logout);

        menuBtn.setOnClickListener(this);
        // The button is made visible here, but onResume decides its final visibility each time the
        // screen comes to the front.
        logout.setVisibility(View.VISIBLE);
        logout.setBackgroundResource(R.drawable.btn_logout);
        logout.setOnClickListener(this);
        edit_Btn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         *set 退出登录按钮
         */
        if (KKApplication.getInstance().getUserStatus() == 2) {
            logout.setVisibility(View.INVISIBLE);
        } else {
            logout.setVisibility(View.VISIBLE);

        }
        KKAccount user = KKAppProxy.getProxy().getAccountManager().getAccount();
        showUser(user);
    }

    @Override
    public void onClick(View v) {
        // Runs for every click before dispatch, so the soft keyboard is closed whether the user
        // goes back, edits or logs out.
        Utils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.leftBtn:
                onBackPressed();
                break;

            case R.id.top_right_layout:
                Intent intent = new Intent(getActivity(), EditUserInfoActivity.class);
                startActivity(intent);
                break;

            case R.id.logout:
                reqLogout();
                break;
        }
    }

    /**
     * Trims the nickname view's text and writes the trimmed text back. Returns false with a toast
     * when the text is empty or fails Utils.checkChineseName, and true otherwise.
     */
    private boolean check() {
        String str = nickName.getText().toString().trim();
        nickName.setText(str);
        if (TextUtils.isEmpty(str.trim())) {
            Utils.toastKKShow("请输入您的称谓", null);
            return false;

        } else if (!Utils.checkChineseName(str.trim())) {
            Utils.toastKKShow("称谓限2至5个字，不得包括数字、字母及符号", null);
            return false;
        }
        return true;
    }

    /**
     * A null account leaves every view as it is. Addresses are stored as JSON strings and only
     * their "name" field is shown. A null, empty or unparsable string leaves that view untouched,
     * and parse errors are only printed.
     */
    private void showUser(KKAccount user) {
        if (user != null) {
            mobileNum.setText(user.getMobile());

            String homeStr = user.getHomeAddress();
            if (homeStr != null && homeStr.length() > 0) {
                try {
                    JSONObject homedata = new JSONObject(homeStr);
                    homeAddress.setText(homedata.optString("name"));
                    // Posted because the line count is only known after the view has laid out the
                    // new text. A one-line address is right-aligned and a wrapped one is
                    // left-aligned.
                    homeAddress.post(new Runnable() {
                        @Override
                        public void run() {
                            homeAddress.setGravity(homeAddress.getLineCount() > 1 ? Gravity.LEFT : Gravity.RIGHT);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String companyStr = user.getOfficeAddress();
            if (companyStr != null && companyStr.length() > 0) {
                try {
                    JSONObject companyData = new JSONObject(companyStr);
                    companyAddress.setText(companyData.optString("name"));
                    companyAddress.post(new Runnable() {
                        @Override
                        public void run() {
                            companyAddress.setGravity(companyAddress.getLineCount() > 1 ? Gravity.LEFT : Gravity.RIGHT);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A hasCar of 1 shows the "yes" text in green. Any other value shows "no" in the
            // detail colour.
            owned_car_tx.setText(user.getHasCar()==1?"有":"无");
            owned_car_tx.setTextColor(getResources().getColor(user.getHasCar()==1?R.color.txt_color_green:R.color.set_detail));
            // The sex code picks the title suffix: 0 gives the name followed by " 先生" and 1 gives
            // the name followed by " 女士". Any other code leaves the nickname view with whatever
            // text it already had.
            switch (user.getSex()) {
                case 0:
                    nickName.setText(user.getName() + " 先生");
                    break;
                case 1:
                    nickName.setText(user.getName() + " 女士");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * logout Request
     */
    private void reqLogout() {
        ApiJsonRequest request = RequestFactory.createLogoutRequest();

        // The dialog is shown before the request is queued and hidden in both callbacks, so every
        // outcome dismisses it.
        showLoadingDialog(true);
        request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
            @Override
            public void onRequestSuccess(JSONObject response, int errorCode, String errorMessage) {
                hideLoadingDialog();
                // Only code 2000 goes on to the local logout. Any other code keeps the user signed
                // in and shows the server's message.
                if (errorCode == 2000) {
                    logout();
                } else {
                    Utils.toastKKShow(errorMessage);
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                hideLoadingDialog();
                // A network failure leaves the local session untouched.
                Utils.toastKKShowNetError();
            }
        });
        KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
    }

    /**
     * log out
     */
    public void logout() {
        // Clears the account through the account manager and records the logged-out status before
        // the login screen is started.
        KKAppProxy.getProxy().getAccountManager().logout();
        // relogin after logout
        UserStatusManager.setUserStatus(UserStatusManager.STATUS_LOGEDOUT);
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // NEW_TASK starts the login screen in a fresh task, and finish() below removes this screen
        // so it is not returned to from login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//重新打开一个新的Task
        // Tags the intent with a re-login action for the receiving screen.
        intent.setAction("com.valrelia.ACTION_USER_RELOGIN");
        startActivity(intent);
        finish();

    }
}
