package com.valrelia.client.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.valrelia.client.app.AppConstant;
import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.beans.array.ParameterList;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.beans.system.Parameter;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.DeviceTool;
import com.valrelia.client.app.fragment.MenuFragment;
import com.valrelia.client.app.fragment.MessageFragment;
import com.valrelia.client.app.fragment.PassengerOrderFragment;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.MessageManager;
import com.valrelia.client.app.manager.ReportPositionManager;
import com.valrelia.client.app.manager.UploadPositionUtil;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.receiver.push.PushOrderStatus;
import com.valrelia.client.app.utils.TempData;
import com.valrelia.client.app.view.SelectDialog;

public class MainFragmentActivity extends BaseActivity implements MessageManager.MessageListener {
    public static final int ONE_KEY_ORDER_TIME = 1;

    private BaseFragment mContent;

    public DrawerLayout mDrawerLayout;

    private static final String BEFOREABOARDREPORTINTERVAL = "before_aboard_report_interval";
    private static final String ONABOARDREPORTINTERVAL = "on_aboard_report_interval";
    private static final String IDLE_REPORT_POSITION = "idling_report_interval";

    public static final int REQUEST_CODE_ZHIFUBAO_PAY = 1;
    public static final int REQUEST_CODE_LOGIN = 2;
    public MenuFragment mMenuFragment;
    private ImageButton menuBtn;
    private ReInitDrawerStateChangedLisener reInitDrawerStateChangedLisener;

    public MenuFragment getMenuFragment() {
        return mMenuFragment;
    }

    @SuppressLint("HandlerLeak") public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ONE_KEY_ORDER_TIME:
                    if (mContent instanceof PassengerOrderFragment) {
                        ((PassengerOrderFragment) mContent).displayTime();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TempData.put("historyOrder", "historyOrder");
        setContentView(R.layout.drawer_layout_second);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setImageResource(R.drawable.add_icon);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        mMenuFragment = new MenuFragment();
        t.replace(R.id.menu_body, mMenuFragment);
        t.commit();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        if (mContent == null) {
            mContent = new PassengerOrderFragment();
            mMenuFragment.mHomePageFragment = mContent;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_body, mContent).commit();

        if (getIntent() != null) {
            this.checkAction(getIntent());
        }
        checkGpsOpened();

        MessageManager.getInstance().addListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("passenger_order_status_change");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_PUSH_ORDER_STATUS_CHANGED");
        filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_PUSH_ROUTE_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        reqQueryParameter(null, null, null);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.valrelia.client.app.BROADCAST_ACTION_NOTICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNoticeBroadcastReceiver, intentFilter2);

        CustomerManager.instance().initCustomerDriverAccount();

        reInitDrawerOpenState();
        UploadPositionUtil.getInstance().reportPosition(AppConstant.REPORT_POSITION_TYPE_DRIVER_START_WORK);
    }

    public void checkGpsOpened() {
        if (DeviceTool.isGpsOpen(this) == false) {
            final SelectDialog dialog = new SelectDialog(KKApplication.getInstance().getLastActivity());
            dialog.showHintMessage("请打开GPS开关,提高定位精确度，以便更好的接单");
            dialog.setNegativeButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("确认", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    DeviceTool.gotoGpsSystemSetting(MainFragmentActivity.this);
                }
            });
        }
    }

    private void reqQueryParameter(String parameterId, Integer startIndex, Integer pageSize) {
        showWaiting();
        ApiObjectRequest<ParameterList> apiRequet = RequestFactory.system.createQueryParameterRequest(parameterId,
                startIndex, pageSize);
        apiRequet.setListener(new ApiRequest.ApiRequestListener<ParameterList>() {
            @Override
            public void onRequestSuccess(ParameterList response) {
                hideWaiting();
                if (response.total.intValue() > 0) {
                    for (int i = 0; i < response.total; i++) {
                        Parameter parameter = response.parameterList.get(i);
                        if (BEFOREABOARDREPORTINTERVAL.equals(parameter.getId())) {
                            CustomerManager.instance().mBeforeAboardTimeInterval = Integer.parseInt(parameter
                                    .getValue());
                        }
                        if (ONABOARDREPORTINTERVAL.equals(parameter.getId())) {
                            CustomerManager.instance().mOnAboardTimeInterval = Integer.parseInt(parameter.getValue());
                        }
                        if (IDLE_REPORT_POSITION.equals(parameter.getId())) {
                            CustomerManager.instance().mIdleTimeInterval = Integer.parseInt(parameter.getValue());
                        }
                    }
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                hideWaiting();
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequet);
    }

    public void switchFragment(BaseFragment fragment) {
        mContent = fragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_body, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public BaseFragment getContentFragment() {
        return mContent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMenuFragment.onResume();
        if (CustomerManager.instance().isCustomerLogin()) {
            MessageManager.getInstance().updateUnreadMessageCount();
        } else {
            // 未登录，不显示自己未读消息的数量
            AppInfo.unReadMsgCount = 0;
            mContent.updateMenuBtnDotIconState(0);
            mMenuFragment.updateMyNoticeDotByUnreadCount(0);
        }

    }

    private String secOrderId;
    private boolean reOrderStatus;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onDrawerChanged();
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                mMenuFragment.updateMenuAfterLogin();
                break;
            case 4:
                if (data == null) {
                    secOrderId = null;
                } else {
                    secOrderId = data.getStringExtra("orderId");
                    reOrderStatus = data.getBooleanExtra("reOrderStatus", false);
                    if (secOrderId != null) {
                        ((PassengerOrderFragment) mContent).setreOrder(secOrderId, reOrderStatus);
                    }
                }

                Log.e("Ta", "main secOrderId: " + secOrderId + " reOrderStatus: " + String.valueOf(reOrderStatus));

                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMenuFragment.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainFragmentActivity", "onDestroy");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNoticeBroadcastReceiver);
        MessageManager.getInstance().removeListener(this);
        this.unbindService(ReportPositionManager.getInstance(this).getServiceConnection());
    }

    @Override
    public void onGetMessageCount(int count) {
        AppInfo.unReadMsgCount = count;
        mContent.updateMenuBtnDotIconState(count);
        mMenuFragment.updateMyNoticeDotByUnreadCount(count);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            this.checkAction(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void checkAction(Intent intent) {
        if (intent.getAction() != null) {
            intent.getAction();
        }
    }

    public void showMenu() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {
        if (((PassengerOrderFragment) mMenuFragment.mHomePageFragment).getHaveOrder()) {
            AppInfo.showToast(getActivity(), getString(R.string.common_cannot_exit));
        } else
            exitApp(this, this.getString(R.string.exit_app_toast), true, mHandler);
    }

    public boolean isMenuShowing() {
        return mDrawerLayout.isDrawerOpen(findViewById(R.id.menu_body));
    }

    BroadcastReceiver mNoticeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_NOTICE")) {
                if (mContent instanceof MessageFragment) {
                    MessageFragment msgfragment = (MessageFragment) mContent;
                    msgfragment.refreshMessage();
                }
            }
        }
    };

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("passenger_order_status_change")) {
                    Order passengerOrder = (Order) intent.getSerializableExtra("passengerorder");
                    if (mContent instanceof PassengerOrderFragment) {
                        ((PassengerOrderFragment) mContent).onGetPassengerOrder(passengerOrder);
                    }
                } else if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED")
                        || action.equals("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED")) {
                    if (CustomerManager.instance().isCustomerLogin()) {
                        MessageManager.getInstance().updateUnreadMessageCount();
                        CustomerManager.instance().initCustomerDriverAccount();
                    } else {
                        // 未登录，不显示自己未读消息的数量
                        AppInfo.unReadMsgCount = 0;
                        if (mContent != null) {
                            mContent.updateMenuBtnDotIconState(0);
                        }
                        if (mMenuFragment != null) {
                            mMenuFragment.updateMyNoticeDotByUnreadCount(0);
                        }
                    }
                } else if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_PUSH_ORDER_STATUS_CHANGED")) {
                    if (mContent != null && mContent instanceof PassengerOrderFragment) {
                        ((PassengerOrderFragment) mContent).handlePushForOrderStatusChanged();
                    }
                } else if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_PUSH_ROUTE_STATUS_CHANGED")) {
                    PushOrderStatus notify = (PushOrderStatus) intent.getSerializableExtra("push_message");
                    if (mContent != null && mContent instanceof PassengerOrderFragment) {
                        ((PassengerOrderFragment) mContent).setPushOrderStatus(notify);
                        ((PassengerOrderFragment) mContent).handlePushForOrderStatusChanged();
                    }
                }
            }
        }
    };

    private String orderId = null;

    private void reInitDrawerOpenState() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                onDrawerChanged();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
    }

    public ReInitDrawerStateChangedLisener getReInitDrawerStateChangedLisener() {
        return reInitDrawerStateChangedLisener;
    }

    public void setReInitDrawerStateChangedLisener(ReInitDrawerStateChangedLisener reInitDrawerStateChangedLisener) {
        this.reInitDrawerStateChangedLisener = reInitDrawerStateChangedLisener;
    }

    boolean hasExit = false;

    public void onDrawerChanged() {
        if (reInitDrawerStateChangedLisener != null) {
            reInitDrawerStateChangedLisener.onChanged();
        }
    }

    private void exitApp(Context c, String msg, boolean isclose, Handler handler) {
        if (isclose && !hasExit) {
            AppInfo.showToast(getActivity(), msg);
            hasExit = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hasExit = false;
                }
            }, 3000);
        } else {
            if (c instanceof Activity) {
                ((Activity) c).finish();
            } else if (c instanceof Service) {
                ((Service) c).stopSelf();
            }
            hasExit = false;
            KKApplication.getInstance().exit();
        }
    }

    public static interface ReInitDrawerStateChangedLisener {
        public void onChanged();

        public void onOpened();

        public void onClosed();
    }
}
