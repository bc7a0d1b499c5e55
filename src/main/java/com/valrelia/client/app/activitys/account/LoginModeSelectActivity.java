/*
 * Entry screen that lets the user go on to login or open the usage agreement. onCreate binds the
 * buttons and registers an account-manager listener, which onDestroy removes, so the registration
 * lasts as long as the activity. The fade and scale helpers animate views with fill-after, and
 * onResume clears every animation so the views are restored whenever the screen returns. The back
 * key asks the application to exit before the default key handling runs.
 */
package com.valrelia.client.app.activitys.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.common.account.AccountManagerListener;
import com.valrelia.client.app.common.account.IAccount;

/**
 * 功能简介：登陆选择界面
 */


public class LoginModeSelectActivity extends BaseActivity {

    private ImageView logo;
    private Button btnLogin;
    private Button btnAgreement;
    private View line;

    private long mExitTime;

    /**
     * Registered with the account manager in onCreate and removed in onDestroy. All of its
     * callbacks are empty.
     */
    private AccountManagerListenerImpl mAccountManagerListener = new AccountManagerListenerImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mode_select);
        logo = (ImageView) findViewById(R.id.logo);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setBackgroundResource(R.drawable.btn_white);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginAction();
            }
        });
        // Paired with removeListener in onDestroy, so the listener's registration ends with this
        // activity.
        KKAppProxy.getProxy().getAccountManager().addListener(mAccountManagerListener);

        btnAgreement = (Button) findViewById(R.id.btn_agreement);

        btnAgreement.setText(getAgreementContent());
        btnAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementAction();
            }
        });

        line = findViewById(R.id.login_line);

    }

    @Override
    protected void onDestroy() {
        KKAppProxy.getProxy().getAccountManager().removeListener(mAccountManagerListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //进来后，关闭动画
        clearAllAnimation();
    }

    //启动登陆界面
    private void loginAction() {
        // Uses the application context. The fade pair passed to overridePendingTransition replaces
        // the default transition for this switch.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.login_fade_in,R.anim.login_fade_out);
    }

    //启动注册界面
    private void registerAction() {
        // Starts the 1 s fade and delays the launch by the same 1000 ms, so the next screen opens
        // only after the views have faded out. The zero transition keeps a second animation from
        // playing on top.
        startAlphaAnimation();
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0,0);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    private void showAgreementAction(){
        Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
        startActivity(intent);
    }

    //界面透明渐变效果:渐变1s
    private void startAlphaAnimation() {
        // One AnimationSet is shared by the two buttons and the divider, so all three fade
        // together. Fill-after keeps them at alpha 0 when the fade ends, which is why
        // clearAllAnimation runs in onResume.
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);

        //按钮渐变
        btnLogin.startAnimation(animationSet);
        btnAgreement.startAnimation(animationSet);
        //分割线渐变
        line.startAnimation(animationSet);
    }

    //界面缩放效果
    private void startScaleAnimation() {
        // Shrinks the logo to about 0.53 of its width and height, pivoting on its horizontal
        // centre and top edge so the top stays in place. Fill-after keeps the smaller size once
        // the 1 s animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.53f, 1.0f, 0.531496063f, Animation
                .RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);
        logo.startAnimation(scaleAnimation);
    }

    //清楚动画效果
    private void clearAllAnimation() {
        // clearAnimation also drops any fill-after state, returning each view to its laid-out
        // appearance.
        btnLogin.clearAnimation();
        btnAgreement.clearAnimation();
        line.clearAnimation();
        logo.clearAnimation();
    }

    private CharSequence getAgreementContent() {
        SpannableStringBuilder content = new SpannableStringBuilder("*使用此应用程序就表示您同意KK拼车\n");
        SpannableString protocal = new SpannableString("用户使用协议");
        // Only the appended agreement phrase is coloured white. The first part ends with a line
        // break, so the phrase sits on its own line. SPAN_EXCLUSIVE_INCLUSIVE means text appended
        // after the phrase would also be coloured.
        protocal.setSpan(new ForegroundColorSpan(Color.WHITE), 0, protocal.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        content.append(protocal);

        return content;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls exit() before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KKApplication.getInstance().exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class AccountManagerListenerImpl implements AccountManagerListener{

        @Override
        public void onAccountDidLogin(IAccount account) {
        }

        @Override
        public void onAccountDidLogout() {

        }

        @Override
        public void onAccountProfileUpdate(IAccount account) {

        }
    }

}
