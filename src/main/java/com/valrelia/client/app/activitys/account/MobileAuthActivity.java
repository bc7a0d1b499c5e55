/*
 * Builds the mobile login screen. It opens on a start button with an agreement link, and tapping
 * start fades in the login form; back returns to the start view or exits. Button taps pass trimmed
 * input to a LoginModel. The model's listener then toasts errors, runs a 60-second countdown on
 * the code button once a code is sent, and after login routes to profile step 1, to splash, or
 * just finishes. The countdown chains one-shot Timer tasks that post to a main-thread Handler. For
 * the activity's whole lifetime, a receiver for download broadcasts drives a progress dialog.
 */
package com.valrelia.client.app.activitys.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CanClearEditText;
import com.valrelia.client.app.view.ListensResizeScrollView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MobileAuthActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Countdown length in seconds, also the value restored when the countdown ends.
     */
    private static final int WAITING_TIME = 60;
    CanClearEditText mEditTextMobile;
    CanClearEditText mEditTextAuthCode;
    protected Button mBtnAuthCode;
    Button mBtnLogin;
    private LoginModel mLoginModel;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Created together with the activity, so posted countdown ticks run on the main thread, where
     * the button can be updated.
     */
    private Handler mHandler = new Handler();

    /**
     * Seconds still to display. It drops by one per tick and is reset to WAITING_TIME once it
     * reaches 0.
     */
    private int mWaitingSeconds = WAITING_TIME;
    private int authCodeFetchCount = 0;

    private LinearLayout mLoginLayout, mAgreeLayout;
    private Button mStartPinCheBtn, mAgreeBtn;
    /**
     * True while the login form is visible. onKeyDown reads it to decide what back does.
     */
    private boolean isShowLoginView;

    private ListensResizeScrollView svContainer;

    String loginType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);

        mLoginModel = new LoginModel(this);
        // Set before any click can happen, so validation errors from the very first tap are shown.
        mLoginModel.setListener(new LoginModelListenerImpl());

        svContainer = (ListensResizeScrollView) findViewById(R.id.sv_container);

        mEditTextMobile = (CanClearEditText) findViewById(R.id.edt_login_mobile);
        mEditTextAuthCode = (CanClearEditText) findViewById(R.id.edt_auth_code);
        mBtnAuthCode = (Button) findViewById(R.id.btn_auth_code);
        mBtnAuthCode.setBackgroundResource(R.drawable.btn_verifycode);

        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogin.setBackgroundResource(R.drawable.btn_white);

        mStartPinCheBtn = (Button) findViewById(R.id.btn_startpinche);
        mStartPinCheBtn.setBackgroundResource(R.drawable.btn_white);
        mStartPinCheBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });
        mAgreeBtn = (Button) findViewById(R.id.login_btn_agreement);
        mAgreeBtn.setText(getAgreementContent());
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreementAction();
            }
        });
        mAgreeLayout = (LinearLayout) findViewById(R.id.login_agreement_layout);
        mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);

        mBtnLogin.setOnClickListener(this);
        mBtnAuthCode.setOnClickListener(this);

        // The 11-character limit matches the model's 11-digit rule. The code field is capped at 6
        // characters.
        mEditTextMobile.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mEditTextMobile.getEditText().setTextColor(Color.rgb(255,255,255));
        mEditTextAuthCode.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        mEditTextAuthCode.getEditText().setTextColor(Color.rgb(255,255,255));

        // Each size change, such as the keyboard opening, scrolls to the bottom so the form stays
        // in view.
        svContainer.setSizeChangedListener(new ListensResizeScrollView.SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                svContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // 注册广播监听 开始下载；下载进度；下载完成通知；下载失败
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_PROGRESS");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADERRO");
        // Registered on the activity itself rather than through LocalBroadcastManager. It stays
        // active until onDestroy, including while the screen is paused.
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the timer stops further ticks from touching the button. Cancelling the model's
        // request and unregistering the receiver end the other work tied to this activity.
        stopTimer();
        mLoginModel.cancel();
        unregisterReceiver(receiver);
    }
    @Override
    public void onClick(View view) {
        // Both fields are read on every click. Trimming keeps stray spaces from failing the
        // 11-digit check.
        String mobile = mEditTextMobile.getText().trim();
        String authCode = mEditTextAuthCode.getText().trim();
        if (view == mBtnAuthCode) {
            // The loading dialog is shown only when a request was queued. On false, the model has
            // already toasted the error.
            if (mLoginModel.reqFetchAuthCode(mobile)) showLoadingDialog(false);
        } else if (view == mBtnLogin) {
            // Other activities are closed before the login attempt, even when validation then
            // rejects the input; the second version's screens stay, as the login goes back there.
            if (!KKApplication.getInstance().isOpenedBySecondVersion(this)) {
                KKApplication.getInstance().exitButCurrentActivity();
            }
            if (mLoginModel.reqLogin(mobile, authCode,loginType)) showLoadingDialog(false);
        }
    }

    private void showAgreementAction() {
        Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
        startActivity(intent);
    }

    private void showLoginView() {
        // Visibility is set first, and the fades then play over the new state. The flag lets back
        // undo this.
        isShowLoginView = true;
        mLoginLayout.setVisibility(View.VISIBLE);
        mStartPinCheBtn.setVisibility(View.GONE);
        mAgreeLayout.setVisibility(View.GONE);

        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_fade_in);
        mLoginLayout.startAnimation(fadeIn);

        Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_fade_out);
        mStartPinCheBtn.startAnimation(fadeOut);
        mAgreeLayout.startAnimation(fadeOut);
    }

    private void showPinCheView() {
        // Reverses showLoginView, so the next back press exits instead of switching views.
        isShowLoginView = false;
        mStartPinCheBtn.setVisibility(View.VISIBLE);
        mAgreeLayout.setVisibility(View.VISIBLE);
        mLoginLayout.setVisibility(View.GONE);

        Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_fade_out);
        mLoginLayout.startAnimation(fadeOut);

        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_fade_in);
        mStartPinCheBtn.startAnimation(fadeIn);
        mAgreeLayout.startAnimation(fadeIn);
    }

    private class LoginModelListenerImpl implements LoginModel.LoginModelListener {
        @Override
        public void onError(String errorMessage) {
            // Also runs for synchronous validation errors, when no dialog was shown; hiding it
            // then covers both cases.
            Utils.toastKKShow(errorMessage);
            hideLoadingDialog();
        }

        @Override
        public void onFetchAuthCodeSuccess() {
            hideLoadingDialog();
            // The button stays disabled until the countdown reaches 0. startTimer(0) shows the
            // first count at once.
            mBtnAuthCode.setEnabled(false);
            authCodeFetchCount++;
            Utils.toastKKShow("验证码已发送，请注意查收",null,Utils.ToastType.SUCCESS);
            startTimer(0);
        }

        @Override
        public void onLoginSuccess() {
            // Sent through the local broadcast manager, so the global receiver registered in
            // onCreate does not get it.
            LocalBroadcastManager.getInstance(MobileAuthActivity.this).sendBroadcast(new Intent("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED"));
            KKApplication.getInstance().startUpLoad();
            hideLoadingDialog();
            KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
            // Accounts that still need a profile go to step 1, and this activity stays on the back
            // stack. All others go to the splash screen (or back to the second version's screen
            // that opened the login), and this activity finishes.
            if(account.shouldFillProfile()) {
                Intent intent = new Intent(getApplicationContext(), ProfileFillStep1Activity.class);
                MobileAuthActivity.this.startActivity(intent);
            } else if (KKApplication.getInstance().isOpenedBySecondVersion(MobileAuthActivity.this)) {
                MobileAuthActivity.this.finish();
            } else {
                Intent intent = new Intent(getApplicationContext(), SpalashActivity.class);
                MobileAuthActivity.this.startActivity(intent);
                MobileAuthActivity.this.finish();
            }
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Each call cancels any live timer and task first, so only one tick is pending at a time.
     * Every tick creates a new one-shot Timer, and onTimer chains the next one with a 1000 ms
     * delay.
     */
    private void startTimer(int delay) {
        stopTimer();
        mTimer = new Timer("GET_VERIFYCODE");
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's background thread, so the tick is posted
                // to the Handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTimer();
                    }
                });
            }
        };

        mTimer.schedule(mTimerTask, delay);
    }

    private void onTimer() {
        // Drops a tick posted just before stopTimer ran, such as during onDestroy.
        if (mTimer == null || mTimerTask == null) {
            return;
        }

        // Trace: the first tick shows 60, and each second shows one less down to 1. At 60 seconds
        // the counter hits 0, so the button is re-enabled, its label restored, and the counter
        // reset to 60 with no further tick scheduled.
        if (mWaitingSeconds == 0) {
            mBtnAuthCode.setEnabled(true);
            mBtnAuthCode.setText("获取验证码");
            mWaitingSeconds = WAITING_TIME;
        } else {
            mBtnAuthCode.setText("" + mWaitingSeconds);
            mWaitingSeconds--;

            startTimer(1000);
        }
    }

    protected abstract int getContentViewId();

    /**
     * Plain text followed by a span in opaque white. With SPAN_EXCLUSIVE_INCLUSIVE, any text later
     * appended at its end would also be white.
     */
    private CharSequence getAgreementContent() {
        SpannableStringBuilder allText = new SpannableStringBuilder();
        String originStr = "*使用此应用程序就表示您同意KK拼车\n";
        allText.append(originStr);

        String str = "用户使用协议";
        SpannableString colorString = new SpannableString(str);
        colorString.setSpan(new ForegroundColorSpan(0XFFFFFFFF), 0, colorString.length(),
                SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
        allText.append(colorString);

        return allText;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both cases. From the login form it returns to the start view; from
        // the start view it calls the application's exit rather than the default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isShowLoginView) {
                showPinCheView();
            } else {
                KKApplication.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Kept inside the receiver across broadcasts. It stays null until a start-download
        // broadcast creates it, and progress or finish broadcasts are ignored before then.
        ProgressDialog pDialog;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.valrelia.client.app.BROADCAST_ACTION_STARTDOWNLOAD".equals(action)) {
                    CreatDownloadProgressDialog();
                }
                if ("com.valrelia.client.app.BROADCAST_ACTION_PROGRESS".equals(action)) {
                    if (pDialog == null)
                        return;
                    // A missing extra yields -1 and leaves the bar unchanged. At 100 the dialog is
                    // dismissed but still referenced.
                    int progress = intent.getIntExtra("com.valrelia.client.app.EXTRA_progress", -1);
                    if (progress != -1)
                        pDialog.setProgress(progress);
                    if (progress == 100)
                        pDialog.dismiss();
                }
                if ("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADFINISH".equals(action)) {
                    if (pDialog == null)
                        return;
                    pDialog.dismiss();
                }

                // A failure always toasts and calls offline, even when no dialog was ever shown.
                if ("com.valrelia.client.app.BROADCAST_ACTION_DOWNLOADERRO".equals(action)) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Utils.toastKKShow("下载失败","请在网络良好状态下重试", Utils.ToastType.NETERROR);
                    KKApplication.getInstance().offline();
                }
            }
        }

        private void CreatDownloadProgressDialog() {
            // Made non-cancelable, so only the progress, finish or error broadcasts can close it.
            pDialog = new ProgressDialog(MobileAuthActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setTitle("正在下载");
            pDialog.show();
        }
    };
}
