/*
 * Sends the rider's rating and comment for a finished order. onCreate settles the order id from
 * the extras, and the comment button checks the input and the location. reqArrived then either
 * posts the order update and chains the comment after it succeeds, or posts the comment alone. The
 * button stays disabled while requests run and is re-enabled on each failure. On success the
 * screen finishes with RESULT_OK, which the arrival screen uses to close itself.
 */
package com.valrelia.client.app.activitys;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.Utils;

/**
 * Collects a star rating and text for the order passed as "id", then sends the order update and
 * the comment; for a shuttle order passed as "currentOrder", the comment alone.
 */
public class CommentDriverActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backBtn;

    private TextView titleTV;
    private Button commentBtn;

    private RatingBar ratingBar;
    private EditText content;

    /**
     * Id sent in both requests. It is null when neither extra is present, and then the comment
     * button just closes the screen.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_driver);

        orderId = getIntent().getStringExtra("id");
        // The shuttle service's payment screen passes its order instead.
        Order currentOrder = (Order) getIntent().getSerializableExtra("currentOrder");
        // The shuttle order's id, when present, replaces any "id" extra.
        if (currentOrder != null) {
            orderId = String.valueOf(currentOrder.getId());
        }

        backBtn = (ImageView) findViewById(R.id.leftBtn);
        titleTV = (TextView) findViewById(R.id.title);

        ratingBar = (RatingBar) findViewById(R.id.rationbar);
        content = (EditText) findViewById(R.id.content);

        commentBtn = (Button) findViewById(R.id.commentBtn);
        commentBtn.setBackgroundResource(R.drawable.btn_order_green);

        backBtn.setImageResource(R.drawable.title_back);
        titleTV.setText(R.string.app_name);

        Drawable startDr = getResources().getDrawable(R.drawable.start_selected);
        // Keeps the bar at least as tall as one star image.
        ratingBar.setMinimumHeight(startDr.getMinimumHeight());

        backBtn.setOnClickListener(this);
        commentBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commentBtn:
                // With no order id or no known location nothing can be sent, so the screen closes
                // instead.
                if (orderId == null || ratingBar == null
                        || KKApplication.getInstance().getLastKownLocation() == null) {
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                } else {

                    // Whitespace-only text counts as empty: a toast asks for content and nothing
                    // is sent.
                    if (TextUtils.isEmpty(content.getText().toString().trim())) {
                        Utils.toastKKShow("请输入评论内容", null);
                    } else {
                        // The rating is sent as the float's string, so four stars gives "4.0"; the
                        // address argument is empty.
                        reqArrived(orderId, String.valueOf(ratingBar.getRating()), content
                                .getText().toString(), String.valueOf(KKApplication.getInstance()
                                .getLastKownLocation().getLongitude()), String.valueOf(KKApplication
                                .getInstance().getLastKownLocation().getLatitude()), "");
                    }

                }

                break;
            case R.id.leftBtn:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                break;

            default:
                break;
        }

    }

    private void reqArrived(final String order_id, final String level, final String content,
                            final String lng, final String lat, final String address) {
        // Disabled at once so a second tap cannot send again; every failure path below re-enables
        // it.
        commentBtn.setEnabled(false);
        String comefrom = getIntent().getStringExtra("comefrom");
        // When opened with comefrom "history", or for a shuttle order ("currentOrder", which its
        // payment closed), the order update is skipped and only the comment is sent.
        if (comefrom != null && comefrom.equals("history") || getIntent().hasExtra("currentOrder")) {
            reqCommentDriver(order_id, level, content, lng, lat, address);
        } else {

            // The loading dialog is shown only on this path.
            showLoadingDialog(false);
            // Same update request as on the arrival screen, with the value 3 and the current
            // address. It must succeed before the comment is posted.
            ApiRequest apiRequest = RequestFactory.createOrderUpdateRequest(order_id, lng, lat,
                    String.valueOf(3), KKApplication.getInstance()
                    .getAddress());
            apiRequest.setListener(new ApiRequest.ApiRequestListener() {

                @Override
                public void onRequestSuccess(Object response, int errorCode, String errorMessage) {

                    // As on the arrival screen, 2000 and 5012 both count as success and mark the
                    // current order as the customer having got off.
                    if (errorCode == 2000 || errorCode == 5012) {
                        // "成功"
                        OrderInfo orderInfo = OrderStatusManager.getCurrentOrder();
                        if (orderInfo != null) {
                            orderInfo.setStatus(OrderStatusManager.STATUS_CUSTOMER_GETOFF);
                            OrderStatusManager.setCurrentOrder(orderInfo, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
                        }

                        reqCommentDriver(order_id, level, content, lng, lat, address);

                    } else {
                        hideLoadingDialog();
                        Utils.toastKKShow(errorMessage, null);
                        commentBtn.setEnabled(true);
                    }
                }

                @Override
                public void onRequestError(EDJError error) {
                    hideLoadingDialog();
                    Utils.toastKKShowNetError();
                    commentBtn.setEnabled(true);
                }
            });
            KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
        }

    }

    private void reqCommentDriver(final String order_id, final String level, final String content,
                                  final String lng, final String lat, final String address) {
        ApiRequest apiRequest = RequestFactory.createOrderCommentRequest(order_id, level, content, lng, lat, address);
        apiRequest.setListener(new ApiRequest.ApiRequestListener() {
            @Override
            public void onRequestSuccess(Object response, int errorCode, String errorMessage) {
                // Unlike the update, only 2000 counts as success here.
                if (errorCode == 2000) {
                    Utils.toastKKShow("评价成功", "", Utils.ToastType.SUCCESS);
                    // The setResult(RESULT_OK) call just after replaces this result, so callers
                    // see RESULT_OK.
                    CommentDriverActivity.this.setResult(errorCode);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                } else {
                    hideLoadingDialog();
                    Utils.toastKKShow(errorMessage);
                    commentBtn.setEnabled(true);
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                hideLoadingDialog();
                Utils.toastKKShowNetError();
                commentBtn.setEnabled(true);
            }
        });
        KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also finishes with the slide animation, and the key is still passed on to the
        // parent's handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
