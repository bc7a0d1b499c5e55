/*
 * Shows the fare of an arrived order and lets the passenger pay it online or mark it paid offline,
 * with an optional coupon applied. onCreate takes the Order from the launch bundle. adaptOrder
 * fills in the trip fields, and adaptCoupon works out the amount due from CouponManager's target
 * coupon and writes it to mPayNumTextView; reqGetCouponList refreshes the coupons and runs
 * adaptCoupon again. Submitting goes through initPayCharge, which may ask for confirmation, and
 * then reqPayOrder. The server's payType reply decides whether to open the driver-comment page or
 * start Alipay, whose result comes back through handler. Each onResume re-checks the order status
 * and closes the page once the order has moved past status 5 or the check fails.
 */
package com.valrelia.client.app.activity.finance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.activitys.CommentDriverActivity;
import com.valrelia.client.app.activity.order.OrderDetailActivity;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.beans.array.CouponList;
import com.valrelia.client.app.beans.order.HistoryOrder;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.manager.BaseManager;
import com.valrelia.client.app.manager.CouponManager;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.manager.PayMentManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.utils.AliPayResult;
import com.valrelia.client.app.view.EmptyDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * 充值界面
 */
public class PayRechargeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Radio image for the balance option; the two option rows switch it and radio_needalipay
     * opposite to each other.
     */
    private ImageView mMessageMoneyPayBtn;
    private View message_money_pay;
    private ImageView radio_needalipay;
    private View layout_needalipay;
    private TextView tv_orderIntro, tv_chargeIntro;

    private TextView mRideMiles, mOrderCost, mBeginStation, mEndStation;
    private LinearLayout mSelectCoupon;

    /**
     * The text of this view is the amount due: adaptCoupon writes it and initPayCharge reads it
     * back, so it must always hold a plain number string.
     */
    private TextView mPayNumTextView;

    /**
     * Pay type codes that reqPayOrder sends (only ZHIFUBAO or EDJ_MONEY) and that its success
     * handler compares against the server's "payType" field.
     */
    private static final Short PAY_TYPE_REMAIN = 1;
    private static final Short PAY_TYPE_ZHIFUBAO = 2;//支付宝
    private static final Short PAY_TYPE_EDJ_MONEY = 3;
    private static final Short PAY_TYPE_WECHAT = 4;//微信支付

    /**
     * adaptCoupon caps the amount at the fare for the TONGCHENG type and subtracts the coupon from
     * the fare for any other type.
     */
    private static final Short COUPON_TYPE_TONGCHENG = 1;//同城券
    private static final Short COUPON_TYPE_DAIJIN = 2;//代金券

    /**
     * Matched in onActivityResult so that only the coupon picker's result triggers a
     * recalculation.
     */
    private static final int requestCode_select = 123;

    /**
     * Read from the bundle key "order"; when it is null the page finishes at once, and handlers
     * still check it before paying.
     */
    private Order mOrder;
    private float carpoolAmount;
    private float accoutBalance;

    /**
     * Set only by adaptCoupon; reqPayOrder sends its code, or an empty string when it is null.
     */
    private Coupon targetCoupon;

    /**
     * False means paying from balance; the two option rows set it, and btn_submit passes it to
     * initPayCharge.
     */
    private boolean isNeedAliPay = false;
    TextView tx_totalbalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrder = (Order) getBundle().get("order");
        setView(R.layout.activity_recharge);
        if (mOrder != null) {
            adaptOrder(mOrder);
            getTextTitle().setText("已到达");
            adaptCoupon();
            reqGetCouponList();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新订单状态
        if (mOrder != null) {
            getPassengerOrder(mOrder.getId());
        }
    }

    @Override
    public void onBackPressed() {
        // 本页禁用返回键
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KKApplication.getInstance().hasGoToPay = false;
    }

    /**
     * Shared by the online and offline pay requests; it shows a login toast and opens
     * LoginActivity while this page stays underneath.
     */
    ApiRequest.ApiRequestTokenExpiredListener mApiRequestTokenExpiredListener = new ApiRequest.ApiRequestTokenExpiredListener() {
        @Override
        public void onRequestTokenExpired() {
            hideWaiting();
            AppInfo.showToast(PayRechargeActivity.this, getString(R.string.customer_unlogin));
            Intent intent = new Intent(PayRechargeActivity.this, LoginActivity.class);
            PayRechargeActivity.this.startActivity(intent);
        }
    };

    /**
     * Example with a fare of 45.8: a TONGCHENG coupon of 30 shows min(30, 45) = 30; another type
     * worth 10 shows 45 - 10 = 35, because (int) truncates 45.8 to 45; with no coupon Math.round
     * shows 46. The result never goes below 0.
     */
    private void adaptCoupon() {
        List<Coupon> coupons = CouponManager.instance().getCustomerCoupons();
        TextView tx_coupon = (TextView) findViewById(R.id.tx_coupon);
        if (coupons != null && !coupons.isEmpty()) {
            targetCoupon = CouponManager.instance().getTargetCoupon();
            if (targetCoupon != null && targetCoupon.getName() != null) {
                // The TONGCHENG amount is the smaller of the coupon value and the truncated fare.
                if (targetCoupon.getType() == COUPON_TYPE_TONGCHENG) {
                    int amount = targetCoupon.getAmount();
                    int actualAmount = mOrder.getActualAmount().intValue();
                    if (amount > actualAmount) {
                        mPayNumTextView.setText(actualAmount + "");
                    } else {
                        mPayNumTextView.setText(amount + "");
                    }
                } else {
                    // The cast applies to the fare before the subtraction, so the decimal part is
                    // dropped and not rounded.
                    int need_money = (int) mOrder.getActualAmount().doubleValue() - targetCoupon.getAmount();
                    if (need_money < 0) {
                        mPayNumTextView.setText("0");
                    } else {
                        mPayNumTextView.setText(Math.round(need_money) + "");
                    }
                }
                tx_coupon.setText(" " + targetCoupon.getName() + " ");
                tx_coupon.setBackgroundResource(R.drawable.couponmoney_icon);
                mSelectCoupon.setEnabled(true);
            } else {
                targetCoupon = null;
                tx_coupon.setText(" 无优惠券 ");
                mPayNumTextView.setText(Math.round(mOrder.getActualAmount().doubleValue()) + "");
                tx_coupon.setBackgroundResource(R.drawable.couponmoneygrey_icon);
                mSelectCoupon.setEnabled(true);
            }
        } else {
            targetCoupon = null;
            tx_coupon.setText(" 无优惠券 ");
            tx_coupon.setBackgroundResource(R.drawable.couponmoneygrey_icon);
            tx_coupon.setOnClickListener(null);
            mPayNumTextView.setText(Math.round(mOrder.getActualAmount().doubleValue()) + "");
            mSelectCoupon.setEnabled(false);
        }
    }

    private void adaptOrder(Order order) {
        // Distances under 1 show as "<1"; otherwise the distance is rounded, so 3.6 shows as 4.
        if (1 - order.getRidingDistance() > 0) {
            mRideMiles.setText(getString(R.string.ride_miles_price, "<1"));
        } else {
            mRideMiles.setText(getString(R.string.ride_miles_price, "" + Math.round(order.getRidingDistance())));
        }
        mOrderCost.setText("" + Math.round(order.getActualAmount()));
        mBeginStation.setText(order.getAboardAddress());
        mEndStation.setText(order.getArrivedAddress());
    }

    @Override
    protected void initView() {
        super.initView();
        getBtnLeft().setVisibility(View.GONE);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        getTittleBar().setBackgroundColor(getResources().getColor(R.color.f76120));
        radio_needalipay = (ImageView) findViewById(R.id.radio_needalipay);
        layout_needalipay = findViewById(R.id.layout_needalipay);
        // Both rows carry tag 1 and their handlers set it back to 1, so every click selects that
        // row and deselects the other.
        layout_needalipay.setTag(1);
        layout_needalipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                if (id == 1) {
                    isNeedAliPay = true;
                    radio_needalipay.setImageResource(R.drawable.radio_selected_icon_big);
                    mMessageMoneyPayBtn.setImageResource(R.drawable.radio_unselected_icon_big);
                    v.setTag(1);
                }
            }
        });
        mMessageMoneyPayBtn = (ImageView) findViewById(R.id.message_money_pay_btn);
        message_money_pay = findViewById(R.id.message_money_pay);
        message_money_pay.setTag(1);
        message_money_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                if (id == 1) {
                    isNeedAliPay = false;
                    radio_needalipay.setImageResource(R.drawable.radio_unselected_icon_big);
                    mMessageMoneyPayBtn.setImageResource(R.drawable.radio_selected_icon_big);
                    v.setTag(1);
                }
            }
        });
        mRideMiles = (TextView) findViewById(R.id.ride_miles_num);
        mOrderCost = (TextView) findViewById(R.id.order_cost_num);
        mBeginStation = (TextView) findViewById(R.id.start_station);
        mEndStation = (TextView) findViewById(R.id.end_station);

        mSelectCoupon = (LinearLayout) findViewById(R.id.btn_select_coupon);

        // The picker opens in select mode; when it returns RESULT_OK, adaptCoupon re-reads
        // CouponManager's target coupon.
        mSelectCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CouponActivity.class);
                intent.putExtra("select", true);
                startActivityForResult(intent, requestCode_select);
            }
        });

        getTextTitle().setTextColor(getResources().getColor(R.color.white));
        // The right title button is the offline-pay path; its dialog shows the rounded fare with
        // no coupon taken off.
        Button rightBtn = getBtnRight();
        rightBtn.setTextColor(getResources().getColor(R.color.white));
        rightBtn.setText(getResources().getString(R.string.money_pay));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(PayRechargeActivity.this).inflate(R.layout.money_pay_dialog_layout, null);
                TextView textView = (TextView) view.findViewById(R.id.money_num);
                textView.setText(Math.round(mOrder.getActualAmount()) + "");
                EmptyDialog dialog = new EmptyDialog(PayRechargeActivity.this, 2);
                dialog.setView(view);

                EmptyDialog.BtnOnClickListener btnOnClickListener = new EmptyDialog.BtnOnClickListener() {

                    @Override
                    public void onClick(Dialog dialog, EmptyDialog.BtnView view) {
                        switch (view) {
                            case LEFT:
                                dialog.dismiss();
                                break;
                            case RIGHT:
                                dialog.dismiss();
                                // When the order or the current location address is missing,
                                // confirming only closes the dialog and sends nothing.
                                if (mOrder != null && LocationManager.getAddress() != null) {
                                    reqPayOrderOffline();
                                }
                                break;
                            default:
                                break;

                        }
                    }
                };

                dialog.setBtnOnClickListener(btnOnClickListener);
                dialog.show();
            }
        });


        // Opens AgreementActivity with a fixed page URL and the title "信息费".
        findViewById(R.id.edj_money_introduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AgreementActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://www.rideshare.example/h5/12.html");
                bundle.putString("title", "信息费");
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
        mPayNumTextView = (TextView) findViewById(R.id.tx_need_pay);

        // The custom typeface is applied only to the fare figure.
        Typeface tf = AppInfo.getTypeface(this);
        mOrderCost.setTypeface(tf);

        initIntros();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_chargeIntro:
                Intent intent2 = new Intent(getActivity(), AgreementActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://www.rideshare.example/h5/3.html");
                bundle.putString("title", "计费说明");
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;
            case R.id.tv_orderIntro:
                if (mOrder != null) {
                    Intent intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtra("historyOrder", buildHistoryOrder(mOrder));
                    startActivity(intent);
                }
                break;
            case R.id.btn_submit:
                // The location check is needed because reqPayOrder reads the longitude and
                // latitude from LocationManager.getAddress() with no null check.
                if (mOrder != null && LocationManager.getAddress() != null) {
                    initPayCharge(isNeedAliPay);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies only the fields OrderDetailActivity is given here; any other HistoryOrder fields keep
     * their defaults.
     */
    private HistoryOrder buildHistoryOrder(Order order) {
        HistoryOrder historyOrder = new HistoryOrder();
        historyOrder.setId(order.getId());
        historyOrder.setDriverAvatar(order.getDriverAvatar());
        historyOrder.setDriverName(order.getDriverName());
        historyOrder.setDriverStar(order.getDriverStar());
        historyOrder.setRidingDistance(order.getRidingDistance());
        historyOrder.setActualAmount(order.getActualAmount());
        historyOrder.setStatus(order.getStatus());
        historyOrder.setCancelledReason(order.getCancelledReason());
        return historyOrder;
    }

    /**
     * 获取当前订单的状态，状态大于5或请求失败时关闭本页
     *
     * @param orderId
     */
    public void getPassengerOrder(Long orderId) {
        ApiObjectRequest<Order> apiRequest = RequestFactory.order.creatGetPassengerOrderRequest(orderId);
        apiRequest.setListener(new ApiRequest.ApiRequestListener<Order>() {
            @Override
            public void onRequestSuccess(Order response) {
                // onBackPressed is empty in this class, so finish() alone closes the page; a
                // status of 5 or less leaves it open.
                if (response.getStatus() > 5) {
                    onBackPressed();
                    PayRechargeActivity.this.finish();
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                onBackPressed();
                PayRechargeActivity.this.finish();
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }

    //点击确认
    private void reqPayOrderOffline() {
        ApiJsonRequest apiRequest = RequestFactory.order.createPayOrderOfflineRequest(mOrder.getId(),
                LocationManager.getAddress().getLng(), LocationManager.getAddress().getLat());
        apiRequest.setListener(new ApiRequest.ApiRequestListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideWaiting();
                jumpCommentDriver();
            }

            @Override
            public void onRequestError(EDJError error) {
                hideWaiting();
                showEDJErro(error);
            }
        });
        apiRequest.setApiRequestTokenExpiredListener(mApiRequestTokenExpiredListener);
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }

    private void reqGetCouponList() {
        // On success the list is stored only when it is non-null, but adaptCoupon runs either way;
        // errors are ignored, so the cached coupons stay in use.
        ApiObjectRequest<CouponList> apiRequest = RequestFactory.promotion.creatQueryCouponListRequest(0, 100);
        apiRequest.setListener(new ApiRequest.ApiRequestListener<CouponList>() {
            @Override
            public void onRequestSuccess(CouponList response) {
                if (response != null && response.couponList != null) {
                    CouponManager.instance().setCustomerCoupons(response.couponList);
                }
                adaptCoupon();
            }

            @Override
            public void onRequestError(EDJError error) {
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results leave the amount unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCode_select) {
            adaptCoupon();
        }
    }

    /**
     * Reached after an offline payment, an online payment settled by the server, or an Alipay
     * result of "9000". It refreshes the customer's coupons, since one may have been used, opens
     * the comment page with the order under "currentOrder", and finishes this page.
     */
    private void jumpCommentDriver() {
        CouponManager.instance().reqCustomerCoupons();
        Intent intent = new Intent(PayRechargeActivity.this, CommentDriverActivity.class);
        // CLEAR_TOP clears activities above an existing comment page, and NO_HISTORY keeps that
        // page off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentOrder", mOrder);
        intent.putExtras(bundle);
        startActivity(intent);

        PayRechargeActivity.this.finish();
    }

    /**
     * Sends the order, coordinates, coupon code and chosen pay type, then branches on the
     * "payType" in the reply. For example, choosing Alipay sends 2; a reply of payType 2 with a
     * "screctKey" hands that key and handler to PayMentManager, and the outcome later arrives in
     * handleMessage.
     */
    private void reqPayOrder(boolean isAliPay) {
        if (mOrder != null) {
            String couponCode = null;
            if (targetCoupon == null) {
                couponCode = "";
            } else {
                couponCode = targetCoupon.getCode();
            }
            Short payType = isAliPay ? PayRechargeActivity.PAY_TYPE_ZHIFUBAO : PayRechargeActivity.PAY_TYPE_EDJ_MONEY;
            showWaiting();
            ApiJsonRequest apiRequest = RequestFactory.order.createPayOrderOnlineRequest(mOrder.getId(),
                    LocationManager.getAddress().getLng(), LocationManager.getAddress().getLat(), couponCode, payType);
            apiRequest.setListener(new ApiRequest.ApiRequestListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    hideWaiting();
                    JSONObject json = (JSONObject) response;
                    try {
                        // A reply type other than 1, 2 or 3 does nothing after the spinner is
                        // hidden, so the page stays open.
                        int type = json.getInt("payType");
                        if (type == PAY_TYPE_REMAIN) {
                            jumpCommentDriver();
                        } else if (type == PAY_TYPE_EDJ_MONEY) {
                            jumpCommentDriver();
                        } else if (type == PAY_TYPE_ZHIFUBAO) {
                            String alipayScrectKey = json.getString("screctKey");
                            if (alipayScrectKey != null) {
                                PayMentManager.payWithZhifubao(alipayScrectKey, handler);
                            } else {
                                jumpCommentDriver();
                            }
                        }
                    } catch (Exception e) {
                        AppInfo.showToast(PayRechargeActivity.this.getActivity(), "支付失败");
                    }
                }

                @Override
                public void onRequestError(EDJError error) {
                    hideWaiting();
                    showEDJErro(error);
                }
            });
            apiRequest.setApiRequestTokenExpiredListener(mApiRequestTokenExpiredListener);
            AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
        }
    }

    /**
     * Both intro links send their clicks to this class's onClick.
     */
    private void initIntros() {
        tv_orderIntro = (TextView) findViewById(R.id.tv_orderIntro);
        tv_chargeIntro = (TextView) findViewById(R.id.tv_chargeIntro);

        tv_chargeIntro.setOnClickListener(this);
        tv_orderIntro.setOnClickListener(this);
    }

    /**
     * The handler is created as a field of the activity, so its messages are handled on the
     * activity's main thread; only message code 102 is acted on, and its obj must be the result
     * string that AliPayResult parses.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 102:
                        AliPayResult payResult = new AliPayResult((String) msg.obj);
                        String resultStatus = payResult.getStaus();
                        // 判断resultStatus 为“9000”则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            jumpCommentDriver();
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            AppInfo.showToast(getActivity(), "支付结果确认中");
                        } else {
                            AppInfo.showToast(getActivity(), "支付失败");
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * 确认并发起支付
     *
     * @param isNeedAliPay 是否使用支付宝来补差价
     */
    private void initPayCharge(final boolean isNeedAliPay) {
        String pay = mPayNumTextView.getText().toString();
        if (!isNeedAliPay) {
            if (!"0".equals(pay.trim())) {
                String message = getString(R.string.paycharge_dailog_message, pay);
                BaseManager baseManager = new BaseManager(this);
                baseManager.showDialog(null, message, getString(R.string.cancel), getString(R.string.commom_confirm), new BaseManager.IOnClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        reqPayOrder(isNeedAliPay);
                    }
                });
            } else {
                reqPayOrder(isNeedAliPay);
            }
        } else {
            reqPayOrder(isNeedAliPay);
        }
    }

}
