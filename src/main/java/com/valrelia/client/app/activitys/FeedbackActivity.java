/*
 * Lets a user type feedback text and send it to the server. onCreate binds the views, installs the
 * editor listeners and routes both button clicks to onClick. A submit with non-blank text from a
 * logged-in account goes to reqFeedbackRequest, which enqueues a request built by RequestFactory
 * and handles the reply in its listener. The text watcher keeps the field at most maxLength
 * characters long, so longer text cannot be submitted. When the reply carries the success code,
 * the field is cleared and the screen closes.
 */
package com.valrelia.client.app.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText editContent;
    private Button submitBtn;

    private ImageButton menuBtn;
    private TextView titleTV;

    /**
     * Cap in characters on the feedback text. The watcher in setEdtListener cuts any longer input
     * back to this length.
     */
    private final int maxLength = 500;

    public FeedbackActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_feedback_frame);

        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        titleTV = (TextView) findViewById(R.id.title);
        editContent = (EditText) findViewById(R.id.content);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        // The listeners are installed here, so the watcher also runs when onClick writes the
        // trimmed text back.
        setEdtListener();

        titleTV.setText("意见反馈");

        menuBtn.setOnClickListener(this);

        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for both buttons, before the branch on the view id.
        Utils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.leftBtn:
                onBackPressed();
                break;

            case R.id.submitBtn:
                String content = editContent.getText().toString().trim();
                // The trimmed text is written back so the field shows exactly what is sent. For
                // example, "  hi  " becomes "hi".
                editContent.setText(content);

                if (!TextUtils.isEmpty(content.trim())) {
                    // With no logged-in account the click does nothing: there is no request and no
                    // toast.
                    if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
                        reqFeedbackRequest(content);
                    }
                } else {
                    // Reached only for empty or whitespace-only input.
                    Utils.toastKKShow("请输入您的宝贵意见", null);
                }
                break;
        }
    }

    private void setEdtListener() {
        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard's action comes with no key event.
                int keyCode = event == null ? KeyEvent.KEYCODE_UNKNOWN : event.getKeyCode();
                // An Enter key event hides the keyboard and consumes the action. Any other action
                // returns false, so the editor's default handling runs.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Utils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = editContent.getText().toString();
                // Pasting 503 characters cuts the text to the first 500 and puts the cursor at the
                // end. setText fires this watcher again, but the length then equals maxLength, so
                // the branch is skipped and the recursion stops.
                if (editContent.length() > maxLength) {
                    editContent.setText(content.substring(0, maxLength));
                    editContent.setSelection(maxLength);
                }
            }
        });
    }

    private void reqFeedbackRequest(String message) {
        ApiRequest apiRequest = RequestFactory.createFeedBackRequest(message);
        apiRequest.setListener(new ApiRequest.ApiRequestListener() {

                    @Override
                    public void onRequestSuccess(Object response, int errorCode, String error) {
                        // 2000 is the code this screen treats as success. Any other code shows the
                        // server's error string.
                        if (errorCode == 2000) {
                            Utils.toastKKShow("反馈成功", null, Utils.ToastType.SUCCESS);
                            editContent.setText("");
                            finish();
                        } else {
                            Utils.toastKKShow(error);
                        }
                    }

                    @Override
                    public void onRequestError(EDJError error) {
                        // A transport failure shows the generic network toast and leaves the text
                        // in place.
                        Utils.toastKKShowNetError();
                    }
                });

        // The request runs through the shared network manager, and results arrive in the listener
        // set above.
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }

}
