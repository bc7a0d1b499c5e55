/*
 * Final screen of a ride, shown once the rider has arrived. It fills in the driver's name, plate
 * and car photo from a DriverInRoute extra and offers three actions. Each button goes through
 * reqArrived with an action code. With no current order, reqArrived just leaves or quits.
 * Otherwise it reports the order update to the server before going back or going offline, or it
 * opens the comment screen. The static flag on OrderView is true from onCreate until onDestroy,
 * and a RESULT_OK from the comment screen closes this one.
 */
package com.valrelia.client.app.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.bean.DriverInRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.utils.UtilsView;
import com.valrelia.client.app.view.OrderView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ArriveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Action codes passed to reqArrived: 1 opens the comment screen, 2 quits the app after a
     * confirmation, 3 returns to the previous screen.
     */
    private final static int ACTION_ARRIVE_RECOMENT = 1;

    private final static int ACTION_ARRIVE_EXIT = 2;

    private final static int ACTION_ARRIVE_BACK = 3;

    private Button closeButton;

    private OrderInfo orderInfo;

    /**
     * Intent key for the serialized DriverInRoute that initView displays.
     */
    public final static String EXTRA_DRIVER_IN_ROUTE = "com.valrelia.client.app.EXTRA_DRIVER_IN_ROUTE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the screen is being built;
        // onDestroy resets it.
        OrderView.isArriveActivityShowing = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrive);
        DriverInRoute driverInRoute = (DriverInRoute) getIntent().getSerializableExtra(
                EXTRA_DRIVER_IN_ROUTE);
        initView(driverInRoute);

        // Snapshot of the current order. reqArrived checks this value, not a fresh read, to decide
        // whether a request is needed.
        orderInfo = OrderStatusManager.getCurrentOrder();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OrderView.isArriveActivityShowing = false;

    }

    /**
     * @category 界面
     */
    private void initView(DriverInRoute driverInRoute) {
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(R.string.app_name);

        final ImageView car_pic = (ImageView) findViewById(R.id.car_pic);
        final TextView car_number = (TextView) findViewById(R.id.car_number);
        final TextView driver_name = (TextView) findViewById(R.id.driver_name);
        // Any exception while filling the driver views, such as missing car info, is caught here
        // so the buttons below still get wired.
        try {
            car_number.setText(driverInRoute.getCar_info().getCar_number());

            driver_name.setText(driverInRoute.getName());
            DisplayImageOptions option = new DisplayImageOptions.Builder().cacheOnDisc().build();
            ImageLoader.getInstance().displayImage(driverInRoute.getCar_info().getPic(), car_pic,
                    option, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // A load that completes without a bitmap falls back to the default car image,
                    // set as the background.
                    if (bitmap == null) {
                        car_pic.setBackgroundResource(R.drawable.car_default);
                    } else {
                        // The converted bitmap is displayed, while the zoom helper receives the
                        // original.
                        Bitmap bmp = Utils.convertHeadPicture(bitmap);
                        car_pic.setImageBitmap(bmp);
                        UtilsView.zoomUpPic(car_pic, bitmap, getActivity());
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } catch (Exception e) {
        }
        ImageButton menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setOnClickListener(this);

        Button recomment = (Button) findViewById(R.id.recomment);
        recomment.setBackgroundResource(R.drawable.btn_order_blue);

        closeButton = (Button) findViewById(R.id.close);
        closeButton.setBackgroundResource(R.drawable.btn_order_green);

        TextView finish = (TextView) findViewById(R.id.top_right_textview);
        finish.setText("");
        finish.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(R.drawable.exit_order);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        finish.setCompoundDrawables(drawable, null, null, null);

        recomment.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        finish.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recomment:
                reqArrived(ACTION_ARRIVE_RECOMENT);
                break;

            case R.id.close:
                // Disabled so the request is not sent twice; both failure paths in reqArrived
                // re-enable it.
                closeButton.setEnabled(false);
                reqArrived(ACTION_ARRIVE_BACK);
                break;

            case R.id.leftBtn:
                onBackPressed();
                break;

            case R.id.top_right_textview:
                Utils.showKKTipDialog(getActivity(), "关闭KK拼车", "请您确认到达目的地后再关闭软件",
                        new TipOkListener() {

                            @Override
                            public void onConfirm() {
                                reqArrived(ACTION_ARRIVE_EXIT);
                            }
                        }, false, true);
                break;
        }
    }

    private void reqArrived(final int ACTION) {
        // Without an order id no request is sent. The exit action quits the app, and every other
        // action, including the comment one, just goes back.
        if (orderInfo == null || orderInfo.getOrder_id() == null) {

            switch (ACTION) {
                case ACTION_ARRIVE_EXIT:
                    KKApplication.getInstance().exit();
                    break;

                default:
                    onBackPressed();
                    break;

            }
            return;
        }

        Location location = KKApplication.getInstance().getLastKownLocation();

        // Built for every action, though only exit and back enqueue it. It carries the last known
        // location, the value 3 and the current address.
        ApiRequest apiRequest = RequestFactory.createOrderUpdateRequest(orderInfo.getOrder_id(),
                String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
                String.valueOf(3),
                KKApplication.getInstance().getAddress());

        apiRequest.setListener(new ApiRequest.ApiRequestListener() {

            @Override
            public void onRequestSuccess(Object response, int errorCode, String errorMessage) {

                // Codes 2000 and 5012 are both treated as success, and the shared current order is
                // then marked as the customer having got off.
                if (errorCode == 2000 || errorCode == 5012) {
                    // "成功"
                    OrderInfo orderInfo = OrderStatusManager.getCurrentOrder();
                    if (orderInfo != null) {
                        orderInfo.setStatus(OrderStatusManager.STATUS_CUSTOMER_GETOFF);
                        OrderStatusManager.setCurrentOrder(orderInfo, OrderStatusManager.ORDER_STATUS_FROM_OTHER);

                    }

                    switch (ACTION) {
                        case ACTION_ARRIVE_EXIT:
                            hideLoadingDialog();
                            KKApplication.getInstance().offline();
                            break;

                        case ACTION_ARRIVE_BACK:
                            // The back action waits 500 ms with the loading dialog still showing
                            // before closing the screen. The comment action needs no branch here
                            // because it never enqueues the request.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideLoadingDialog();
                                            onBackPressed();

                                        }
                                    });

                                }
                            }, 500);

                            break;
                    }

                } else {
                    // Any other code leaves the screen open, re-enables the close button and shows
                    // the server's message.
                    hideLoadingDialog();
                    closeButton.setEnabled(true);
                    Utils.toastKKShow(errorMessage, null);
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                hideLoadingDialog();
                closeButton.setEnabled(true);
                Utils.toastKKShowNetError();
            }
        });

        switch (ACTION) {
            case ACTION_ARRIVE_RECOMENT:


                    // Opened with request code 1, which onActivityResult checks.
                    Intent intent = new Intent(ArriveActivity.this, CommentDriverActivity.class);
                    if (orderInfo != null && orderInfo.getOrder_id() != null) {
                        intent.putExtra("id", orderInfo.getOrder_id());

                    }
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                break;
            case ACTION_ARRIVE_EXIT:
            case ACTION_ARRIVE_BACK:
                try {
                    showLoadingDialog(false);
                    AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Every back exit, including those triggered from reqArrived, plays the slide-down
        // animation after the parent's handling.
        super.onBackPressed();
        showGoBackanimation();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CommentDriverActivity sets RESULT_OK only after the comment succeeds, so rating the ride
        // also closes this screen.
        if (requestCode==1&&resultCode==RESULT_OK){
            finish();

        }
    }

    private void showGoBackanimation() {
        overridePendingTransition(R.anim.activity_stick, R.anim.push_bottom_out);
    }

}
