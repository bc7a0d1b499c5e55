/*
 * Drives the passenger's carpool screen: a map with nearby drivers, a list of nearby cars, and a
 * panel that follows the passenger's current order through waiting, pickup, riding and completion.
 * The host MainFragmentActivity's handler and the shared managers feed it. CustomerManager holds
 * the current order, ShuttleOrderManager polls it and hands results to onGetPassengerOrder, and
 * location callbacks from EDJMapView start the nearby-driver and address requests. Each poll
 * result passes through showOrder. showOrder redraws only when the status code changes and calls
 * switchInterface to flip between the no-order and has-order layouts. routeTrackManager is created
 * in onActivityCreated and must exist before switchInterface, onLocationSuccess or onResume run.
 */
package com.valrelia.client.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.commute.OrderCancelActivity;
import com.valrelia.client.app.activity.finance.PayRechargeActivity;
import com.valrelia.client.app.activity.shuttle.ShuttleBusDriverDetail;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.PromoteVersionInfo;
import com.valrelia.client.app.beans.array.CurrentOrderList;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.beans.shuttlebus.Driver;
import com.valrelia.client.app.beans.shuttlebus.array.DriverList;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.manager.BaseManager;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.manager.QuickOrderManager;
import com.valrelia.client.app.manager.ReportPositionManager;
import com.valrelia.client.app.manager.RouteTrackManager;
import com.valrelia.client.app.manager.ShuttleOrderManager;
import com.valrelia.client.app.manager.UpgradeManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.receiver.push.PushOrderStatus;
import com.valrelia.client.app.utils.SharePreferenceUtil;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.utils.actions.Action1;
import com.valrelia.client.app.view.DriverInfoView;
import com.valrelia.client.app.view.EDJEmptyView;
import com.valrelia.client.app.view.EDJMapView;
import com.valrelia.client.app.view.EDJMapViewListener;
import com.valrelia.client.app.view.FindDriverAnimView;
import com.valrelia.client.app.view.PincheListView;
import com.valrelia.client.app.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Map callbacks arrive through EDJMapViewListener. The shared View.OnClickListener only handles
 * the bottom action button.
 */
public class PassengerOrderFragment extends BaseFragment implements View.OnClickListener,EDJMapViewListener {
	private static final String TAG = "PassengerOrderFragment";

	// 地图和界面相关
	private View mView;
	private EDJMapView mEDJMapView;
	private View mOneKeyOrderProgressInfoView;
	private RoundProgressBar mRoundProgressBar;
	private TextView mEndStation;
	private Button mButton;
	private DriverInfoView mDriverBasicInfo;
	private TextView mDriverNum, mDrivers, mTimeTV, mPush;
	private TextView mRightButton;
	private ImageView mRightImg;
	private FindDriverAnimView mFindDriverAnimView;
	private FrameLayout mFindNearbyCars;
	private PincheListView mFindCarsListView;

	private FindNearbyCarsAdapter mFindNearbyCarsAdapter;
	/**
	 * Holds the one-element driver list built by updateDriverLocation. It is separate from the
	 * adapter's list and from mCurrentRouteDriverList.
	 */
	private List<RouteDriver> mRouteDriverList = new ArrayList<RouteDriver>();
	/**
	 * Last set of nearby drivers shown on the main map. routeOrderOverlay filters this list by
	 * route id.
	 */
	private List<RouteDriver> mCurrentRouteDriverList = new ArrayList<RouteDriver>();
	private TextView mMyLocation;

	// 核心
	private int mTime = 0;
	/**
	 * Daemon timer created by startTimer and cancelled by stopTimer. Only the posted handler
	 * messages touch the UI.
	 */
	private Timer mTimer;
	private Order mOrder = null;
	/**
	 * True between switchInterface(HAVE_ORDER) and switchInterface(NO_ORDER). Blocks nearby-driver
	 * lookups and driver info popups while an order is shown.
	 */
	private boolean mHaveOrder = false;
	/**
	 * One-shot flag: the next location fix recenters the map, and it is cleared there. onResume,
	 * relocation after cancel or no match, and the location callback set it again.
	 */
	private boolean mNeedSetCenter = true;
	/**
	 * Set in onResume and cleared in onPause. Gates push handling, the pay screen and main-map
	 * driver updates.
	 */
	private boolean mIsFront = false;
	/**
	 * Copied from the first current order. It picks the single-driver wording in the waiting
	 * panel.
	 */
	private boolean mIsSingle;
	private PushOrderStatus pushOrderStatus;
	public EDJMapView.LocationCallBack mLocationCallBack;
	
	/**
	 * Set by okGetinCar and consumed once by onLocationSuccess or onLocationFail. reqConfirmAboard
	 * nulls it before sending.
	 */
	EDJMapView.LocationForConfirmAboard mLocationForConfirmAboard = null;// 上车点验证
	private boolean isCheckedVersion = false;// 是否做过版本检测
	private boolean mIsFirst = true;// 是否第一次打开或者登录APP
	/**
	 * Last status code rendered by showOrder, with 0 meaning none. onPause resets it to 0, so the
	 * first poll after resuming redraws even an unchanged status.
	 */
	private int mOrderStatus = 0;
	/**
	 * Order id used by the cancel request. It comes from the first current order or from
	 * setreOrder.
	 */
	private Long mOrderId;
	private QuickOrderManager quickOrderManager;

	
	private RouteTrackManager routeTrackManager;	
	private View mNoRoutes;
	private TextView mAllRoutes;
	private TextView mClose;
	
	public static final int NO_ORDER = 1;
	public static final int HAVE_ORDER = 2;
	/**
	 * Mirrors the last switchInterface argument, so a fetched order switches to HAVE_ORDER only
	 * once.
	 */
	private int mHaveOrderStatue = NO_ORDER;
	/**
	 * Decremented on every switch to the no-order layout.
	 */
	public AtomicInteger countPays = new AtomicInteger(0);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView later reads every child view from mView, so mView must be the view returned
		// here.
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.passenger_order_fragment_layout);
		return mView;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		setTitle("KK拼车");
		mButton.setVisibility(View.GONE);
		// Only one launch report is sent per fragment instance: a logged-out passenger reports
		// here, and a logged-in one reports at the first location fix in onLocationSuccess. Both
		// paths clear mIsFirst.
		if (mIsFirst && !CustomerManager.instance().isCustomerLogin()) {
			mIsFirst = false;
			CustomerManager.instance().reqReportLaunch();
		}
	}

	/**
	 * Receives a polled order. A null order only hides the waiting indicator and leaves the screen
	 * as it was. Otherwise the order is stored in CustomerManager and rendered.
	 */
	public void onGetPassengerOrder(Order passengerOrder) {
		hideWaiting();
		mOrder = passengerOrder;
		if (mOrder != null) {
			CustomerManager.instance().setOrder(passengerOrder);// 更新订单
			mDriverBasicInfo.showDriverInfo(passengerOrder);
			showOrder(passengerOrder);
		}
	}

	public Order getOrder() {
		return mOrder;
	}

	/**
	 * Cancels any running timer first, so only one ticker exists. The Timer thread does not touch
	 * views. It posts ONE_KEY_ORDER_TIME to the host activity's handler every 1000 ms, starting at
	 * once. The host must be a MainFragmentActivity.
	 */
	private void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = ((MainFragmentActivity)mActivity).mHandler.obtainMessage();
				message.what = MainFragmentActivity.ONE_KEY_ORDER_TIME;
				((MainFragmentActivity)mActivity).mHandler.sendMessage(message);
			}
		}, 0, 1000);

		mOneKeyOrderProgressInfoView.setVisibility(View.VISIBLE);
		mRoundProgressBar.setProgress(0);
		mTimeTV.setText("0");
		mFindDriverAnimView.setVisibility(View.VISIBLE);
		mFindDriverAnimView.startAnim();

	}

	/**
	 * Resets the elapsed-second count, so the next startTimer and displayTime start again from
	 * zero.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTime = 0;
	}

	/**
	 * Renders an order by status code, but only when the code differs from mOrderStatus. Polls
	 * that repeat a status therefore cost nothing. It also hides the order-driver overlay and the
	 * cancel button before the switch shows what the status needs.
	 */
	private void showOrder(Order passengerOrder) {
		Log.e("Ta","showOrder passengerOrder: " + passengerOrder.getStatus());
		// Status is a boxed Short, so a null status would fail here on unboxing.
		if (mOrderStatus != passengerOrder.getStatus().shortValue()) {
			mOrderStatus = passengerOrder.getStatus().shortValue();
			mEDJMapView.hideOrderDriverOverlay();
			// 默认不显示
			setRightButtonVisibility(View.GONE);
			// 下面还有更改
			mButton.setVisibility(View.VISIBLE);
			switch (passengerOrder.getStatus()) {

			// Codes 1 and 2: the order is waiting for a driver. The one-key progress panel and the
			// search animation are shown and the per-second timer starts.
			case 1:
			case 2:
				setTitle("等待接单");
				if (mIsSingle) {
					mPush.setText("已推送给指定车主");
					mDriverNum.setText(passengerOrder.getDriverName());
					mDrivers.setText("");
				} else {
					mPush.setText("已推送给");
					Integer count = passengerOrder.getDispatchedCount();
					// A missing dispatched count is shown as 0 rather than failing on unboxing.
					mDriverNum.setText(count == null ? "0" : String.valueOf(count));
					mDrivers.setText("名车主");
				}
				startTimer();
				mEndStation.setText(passengerOrder.getEstationName());
				mOneKeyOrderProgressInfoView.setVisibility(View.VISIBLE);
				mFindDriverAnimView.setVisibility(View.VISIBLE);
				mDriverBasicInfo.setVisibility(View.GONE);
				mButton.setVisibility(View.GONE);
				mRightButton.setVisibility(View.VISIBLE);
				mEDJMapView.setEnableMapScroll(false);
				// currentRouteDrivers holds either the one driver tapped or the drivers of the
				// picked route. The map keeps only the drivers the order went to.
				mEDJMapView.updateDriverOverlay(currentRouteDrivers);// 清除弹框
				break;
			case 3:
				setTitle("等待搭乘");
				// 右边button
				mRightButton.setVisibility(View.VISIBLE);
				// Code 3: a driver has accepted. Driver info is shown, the bottom button becomes
				// the boarding confirmation, and the right button offers cancellation.
				showDirverInfoView(passengerOrder);
				mOneKeyOrderProgressInfoView.setVisibility(View.GONE);
				mFindDriverAnimView.setVisibility(View.GONE);
				mFindDriverAnimView.stopAnim();
				mButton.setVisibility(View.VISIBLE);
				mRoundProgressBar.setProgress(0);
				mButton.setText("确认已上车");
				// 显示取消按钮
				setRightButtonVisibility(View.VISIBLE);
				setRightButtonText(mActivity.getResources().getString(R.string.order_cancel_title));
				mEDJMapView.setEnableMapScroll(true);
				// The driver's position is read from the order's coordinates, not from the
				// nearby-driver request.
				updateDriverLocation(passengerOrder);
				break;
			case 4:
				// 地图更新
				mOneKeyOrderProgressInfoView.setVisibility(View.GONE);
				mFindDriverAnimView.setVisibility(View.GONE);
				mFindDriverAnimView.stopAnim();
				mButton.setVisibility(View.GONE);
				showDirverInfoView(passengerOrder);
				mRoundProgressBar.setProgress(0);
				setTitle("搭乘中");
				try {
					// Code 4: the passenger is on board. Errors from the map overlay are caught,
					// so the rest of the state still updates.
					mEDJMapView.showOrderDriverOverlay(passengerOrder);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
				mRightButton.setVisibility(View.GONE);
				mEDJMapView.setEnableMapScroll(true);
				updateDriverLocation(passengerOrder);
				break;
			// order complete
			case 5:
				// Code 5: the order is complete. The application-wide hasGoToPay flag ensures the
				// pay screen opens only once, and only while this screen is in front.
				if (mIsFront && !KKApplication.getInstance().hasGoToPay) {
					KKApplication.getInstance().hasGoToPay = true;
					goToPayRechargeActivity();
				}
				mEDJMapView.setEnableMapScroll(true);
				ShuttleOrderManager.instance().stopPullPassengerOrder();
				break;
			case 12:
				mEDJMapView.setEnableMapScroll(true);
				break;
			// 无匹配车主，重新下单
			case 9:
			// Codes 9 and 10: no matching driver. The map recenters on the next fix, and
			// initQuickOrder either re-orders on the picked route or shows the no-cars toast.
			case 10:
				mNeedSetCenter = true;
				mEDJMapView.relocation();
				mRoundProgressBar.setProgress(0);
				mEDJMapView.setEnableMapScroll(true);
				switchInterface(NO_ORDER);
				initQuickOrder(null, "showOrder NO_MATCH_DRIVER");
				break;
			// Any code not listed returns to the no-order layout.
			default:
				switchInterface(NO_ORDER);
				mEDJMapView.setEnableMapScroll(true);
				break;
		
			}

			// 状态大于2时，停止定时器
			if (passengerOrder.getStatus() > 2) {
				// Every status from 3 up ends the waiting timer. For example, status 3 stops the
				// counter started at status 1 or 2.
				stopTimer();
			}
			// 状态大于5且不为32时，停止定时获取订单
			if (passengerOrder.getStatus() > 5 && passengerOrder.getStatus() != 32) {
				// Status 32 is excluded from this no-order switch. For every other code above 5
				// the screen drops the order and polling stops.
				switchInterface(NO_ORDER);
				ShuttleOrderManager.instance().stopPullPassengerOrder();
			}
		}
	}

	/**
	 * The same driver star value feeds both the star display and the numeric score.
	 */
	private void showDirverInfoView(Order passengerOrder) {
		mDriverBasicInfo.setVisibility(View.VISIBLE);
		mDriverBasicInfo.showStar(Utils.switchScore(passengerOrder.getDriverStar()));
		mDriverBasicInfo.showScore(Utils.switchScore(passengerOrder.getDriverStar()));
	}

	/**
	 * The current order travels as a serializable extra under the key order. The result comes back
	 * to the host activity with its pay request code.
	 */
	private void goToPayRechargeActivity() {
		Intent intent = new Intent(mActivity, PayRechargeActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("order", mOrder);
		intent.putExtras(bd);
		mActivity.startActivityForResult(intent, MainFragmentActivity.REQUEST_CODE_ZHIFUBAO_PAY);
	}

	/**
	 * Called from the nearby-car request. It ends the pull-to-refresh state and replaces the
	 * adapter's rows with the response.
	 */
	private void showCarListView(DriverList response) {
		mFindNearbyCarsAdapter.getRouteDriverList().clear();
		mFindCarsListView.onRefreshComplete();
		mFindCarsListView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		mFindNearbyCarsAdapter.getRouteDriverList().clear();
		mFindNearbyCarsAdapter.getRouteDriverList().addAll(response.driverList);
		mFindNearbyCarsAdapter.notifyDataSetChanged();

	}

	/**
	 * Shown when the nearby-car request returns no drivers or fails.
	 */
	private void showCarListEmptyView() {
		mFindCarsListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.setTitle(mActivity.getResources().getString(R.string.no_cars_nearby));
		mEmptyView.setIconResource(R.drawable.icon_others_cancel);
	}

	/**
	 * Wraps the order's driver coordinates in a RouteDriver, so the map's driver overlay can draw
	 * the assigned driver alone.
	 */
	private void updateDriverLocation(Order order) {
		RouteDriver routeDriver = new RouteDriver();
		routeDriver.setLatitude(order.getDriverLatitude());
		routeDriver.setLongitude(order.getDriverLongitude());
		mRouteDriverList.clear();
		mRouteDriverList.add(routeDriver);
		mEDJMapView.updateDriverOverlay(mRouteDriverList);
	}

	/**
	 * Resumes the screen. It restarts polling for a stored order, re-reads the current order from
	 * the server and refreshes an open nearby-car list. It also checks the network and refreshes
	 * the route tip bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		mIsFront = true;
		// 更新下订单
		CustomerManager customerManager = CustomerManager.instance();
		Order order = customerManager.getOrder();
		// Polling starts at once from the locally stored order, before the server query below
		// returns.
		if (order != null) {
			onGetPassengerCurrentOrder(order.getId());
		}
		mEDJMapView.onResume();
		mEDJMapView.relocation();
		mNeedSetCenter = true;
		// A pending firstOrderId, set by setreOrder, is queried through the id-carrying path. If
		// the server then has no current order, that path falls through to initQuickOrder.
		if (CustomerManager.instance().isCustomerLogin()) {
			if (this.firstOrderId != null) {
				reReqGetPassengerCurrentOrder(firstOrderId);
			} else {
				reqGetPassengerCurrentOrder();
			}
		} else {
			switchInterface(NO_ORDER);
		}
		
		// Cleared after one use, so later resumes query without an id.
		firstOrderId = null;
		// The nearby-car list is refreshed only while it is showing, and only when an address is
		// known.
		if (mFindCarsListView.getVisibility() == View.VISIBLE) {
			if (LocationManager.getAddress() != null) {
				showWaiting();
				reqNearbyDriver(LocationManager.getAddress().getPoint().longitude,
						LocationManager.getAddress().getPoint().latitude, mApiRequestListenerForClickRightBtn);
			}
		}

		if (!Utils.isNetworkConnected(mActivity)) {
			noNetworkDialog();
		}else{
			reInitSelectedRouteTipBar();
		}

	}

	/**
	 * The drawer state is derived from whether CustomerManager holds an order. When the network is
	 * down, onResume skips this step.
	 */
	private void reInitSelectedRouteTipBar() {
		CustomerManager customerManager = CustomerManager.instance();
		Order order = customerManager.getOrder();
		if (order != null) {
			routeTrackManager.hasOrderDrawerState(false);
		} else {
			routeTrackManager.hasOrderDrawerState(true);
		}
	}

	/**
	 * Stops order polling while hidden. mOrderStatus returns to 0, so showOrder redraws on resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		ShuttleOrderManager.instance().stopPullPassengerOrder();
		mEDJMapView.onPause();
		mOrderStatus = 0;
		mIsFront = false;

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mEDJMapView.onDestroy();
		stopTimer();
		// Nulling routeTrackManager lets a late current-order response detect that the fragment is
		// gone and return early.
		routeTrackManager = null;
		quickOrderManager = null;
	}

	public void handlePushForOrderStatusChanged() {
		if (getIsFront()) {
			// Without an order being followed (an ended one is still in mOrder) there is nothing
			// to poll, so the current order list is fetched again instead.
			if(!mHaveOrder || mOrder == null || mOrder.getId() == null){
				Log.e("Ta","handlePushForOrderStatusChanged orderId = null");
				reqGetPassengerCurrentOrder();
				return;
			}
			Log.e("Ta","handlePushForOrderStatusChanged orderId : " + mOrder.getId());
			// The same interval value is set wherever this class starts polling an order.
			ShuttleOrderManager.instance().setTimeInterval(10000);
			ShuttleOrderManager.instance().pullPassengerOrder(mOrder.getId());
		}
	}

	public boolean getHaveOrder() {
		return mHaveOrder;
	}

	public boolean getIsFront() {
		return mIsFront;
	}

	// 界面转换
	private void switchInterface(int haveOrder) {
		// Switches the screen between two layouts. NO_ORDER restores the title, list icon and map
		// scrolling, clears the stored order, and stops the timer and polling. HAVE_ORDER hides
		// all order panels and the nearby-car list and clears map overlays until showOrder draws
		// the status. Both branches tell routeTrackManager, so it must be non-null here.
		mHaveOrderStatue = haveOrder;

		if (haveOrder == NO_ORDER) {
			setTitle("KK拼车");
			mDriverBasicInfo.setVisibility(View.GONE);
			mOneKeyOrderProgressInfoView.setVisibility(View.GONE);
			mFindDriverAnimView.setVisibility(View.GONE);
			mFindDriverAnimView.stopAnim();
			mHaveOrder = false;
			mButton.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
			mRightImg.setImageResource(R.drawable.icon_list);
			mRightImg.setVisibility(View.VISIBLE);
			// Clearing the stored order is why onResume stops polling once an order has ended.
			CustomerManager.instance().setOrder(null);
			// If the nearby-car list is open, its title wins over the default title set above.
			if (mFindNearbyCars.getVisibility() == View.VISIBLE) {
				setTitle(mActivity.getResources().getString(R.string.menu_nearby_cars));
			}
			mEDJMapView.setEnableMapScroll(true);
			stopTimer();
			
			countPays.decrementAndGet();

			ShuttleOrderManager.instance().stopPullPassengerOrder();
		} else if (haveOrder == HAVE_ORDER) {
			// Panels stay hidden here, and showOrder makes the right ones visible for the first
			// polled status.
			mDriverBasicInfo.setVisibility(View.GONE);
			mOneKeyOrderProgressInfoView.setVisibility(View.GONE);
			mFindDriverAnimView.setVisibility(View.GONE);
			mFindDriverAnimView.stopAnim();
			mButton.setVisibility(View.GONE);
			mHaveOrder = true;
			mEDJMapView.clearOverlay();
			mFindNearbyCars.setVisibility(View.GONE);
			mRightImg.setVisibility(View.GONE);
		}
		// The drawer is told true when there is no order.
		orderStateChanged(haveOrder == NO_ORDER); // 无订单时显示
		mNoRoutes.setVisibility(View.GONE);
	}

	/**
	 * Starts polling one order by id. Results reach onGetPassengerOrder.
	 */
	protected void onGetPassengerCurrentOrder(long orderId) {
		ShuttleOrderManager.instance().setTimeInterval(10000);
		ShuttleOrderManager.instance().pullPassengerOrder(Long.valueOf(orderId));
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// listener

	private ApiRequest.ApiRequestListener<DriverList> mDriverListApiRequestListenerForMainPage = new ApiRequest.ApiRequestListener<DriverList>() {

		// Fills the main-map driver overlay from the nearby-driver request sent at the first
		// location fix. Responses that arrive while the screen is in the background are dropped.
		@Override
		public void onRequestSuccess(DriverList response) {
			// The list is replaced, not merged, so routeOrderOverlay always filters the latest
			// set.
			if (mIsFront) {
				 mCurrentRouteDriverList.clear();
				 mCurrentRouteDriverList.addAll(response.driverList);
				 mEDJMapView.updateDriverOverlay(mCurrentRouteDriverList);
			} 

		}
		@Override
		public void onRequestError(EDJError error) {
			showEDJErro(error);
		}

	};

	/**
	 * Serves the nearby-car list opened from the right image, its pull-to-refresh and its refresh
	 * on resume.
	 */
	private ApiRequest.ApiRequestListener<DriverList> mApiRequestListenerForClickRightBtn = new ApiRequest.ApiRequestListener<DriverList>() {
		@Override
		public void onRequestSuccess(DriverList response) {
			hideWaiting();
			// An empty driver list shows the empty view instead of an empty list.
			if (response.driverList.size() > 0) {
				showCarListView(response);
			} else {
				showCarListEmptyView();
			}
		}

		@Override
		public void onRequestError(EDJError error) {
			hideWaiting();
			showCarListEmptyView();
			showEDJErro(error);
		}

	};

	@Override
	public void onNearby(int status, List<Driver> drivers) {
	}

	/**
	 * Handles each location fix. The first fix after a recenter request also loads nearby drivers
	 * and the street address, but only when no order is shown. Every fix feeds a pending boarding
	 * confirmation, the city id lookup and the route tip bar.
	 */
	@Override
	public void onLocationSuccess(LatLng latLng) {
		// The map moves only once per recenter request, so later fixes do not pull the map away
		// from where the passenger scrolled.
		if (mNeedSetCenter) {
			mEDJMapView.moveToPoint(latLng);
			mNeedSetCenter = false;
			// The lookups read coordinates from LocationManager's stored address rather than from
			// latLng.
			if (!mHaveOrder) {
				// 找车司机位置显示
				reqNearbyDriver(LocationManager.getAddress().getPoint().longitude, LocationManager
						.getAddress().getPoint().latitude, mDriverListApiRequestListenerForMainPage);
				reqGpsLocation(LocationManager.getAddress().getPoint().longitude, LocationManager.getAddress().getPoint().latitude);
			}
		}
		mEDJMapView.showLocationOverlay();
		// 上车点确认
		if (mLocationForConfirmAboard != null) {
			mLocationForConfirmAboard.onLocationForConfirmAboard(latLng);
		}

		// 检测新版本
		if (!isCheckedVersion) {
			// The version check runs on the first fix only. isCheckedVersion is set right after
			// the request is sent, so a slow or failed check is not retried.
			UpgradeManager.checkAndNotify(getActivity(), latLng, new Action1<PromoteVersionInfo>() {
				@Override
				public void run(PromoteVersionInfo item) {
					if (item.up_status != 0) {
						AppInfo.isAppVersionNewest = false; // 有新版本了
						UpgradeManager.showNewVersionDialog(item, getActivity());
					} else {
						AppInfo.isAppVersionNewest = true;
					}
				}
			});
		}
		isCheckedVersion = true;

		// 获取城市id
		CustomerManager.instance().reqGetCityId(latLng);

		// 上报启动位置
		if (CustomerManager.instance().isCustomerLogin() && mIsFirst) {
			// The logged-in launch position is reported once, sharing mIsFirst with the logged-out
			// report in onStart.
			mIsFirst = false;
			ReportPositionManager.getInstance(getActivity()).reqReporStarttPosition(latLng);
		}

		// Runs on every fix, so routeTrackManager must already exist by the time locations arrive.
		routeTrackManager.onChanged();

	}

	/**
	 * A pending boarding confirmation is still sent when location fails. It then uses the last
	 * coordinates stored in LocationManager.
	 */
	@Override
	public void onLocationFail() {
		// 定位失败时直接确认上车
		if (mLocationForConfirmAboard != null) {
			reqConfirmAboard();
		}
		mMyLocation.setText("当前位置：定位失败");
	}

	/**
	 * Logged-in passengers without an order see a popup for the tapped driver. Logged-out
	 * passengers are sent to the login screen.
	 */
	@Override
	public void onDriverTaped(RouteDriver driver) {
		if (CustomerManager.instance().isCustomerLogin()) {
			if (!mHaveOrder) {
				try {
					mEDJMapView.showDriverInfoOverlay(driver);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else {
			// 拉入登陆界面
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
		}

	}

	/**
	 * Marks this driver as the order target before opening the detail screen. If an order is then
	 * placed and reaches status 1 or 2, the map shows only this driver.
	 */
	@Override
	public void onDriverInfoTaped(RouteDriver driver) {
		singleDriverOrderOverlay(driver);
		Bundle bd = new Bundle();
		bd.putSerializable("driver", driver);
		bd.putString("type", "driverIcon");
		Intent intent = new Intent(mActivity, ShuttleBusDriverDetail.class);
		intent.putExtras(bd);
		mActivity.startActivityForResult(intent, 4);
	}

	@Override
	public void onAddressChanged(Address address) {
	}

	/**
	 * Binds all views from mView, wires the title bar buttons, the nearby-car list and the route
	 * tip buttons, and centers the map on a known address. The host activity must be a
	 * MainFragmentActivity, because its handler and menu fragment are cast from mActivity.
	 */
	@Override
	protected void initView() {
		super.initView();
		mDriverBasicInfo = (DriverInfoView) mView.findViewById(R.id.driver_basic_info);
		mButton = (Button) mView.findViewById(R.id.button);
		mButton.setOnClickListener(this);
		setOnMenuClickListener(null);
		mRightButton = this.getRightButton();
		mRightButton.setText(mActivity.getResources().getString(R.string.order_cancel_title));
		mRightButton.setVisibility(View.GONE);
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the right button do nothing unless an order layout is showing.
				// handleCancelOrder then decides by status.
				if (mHaveOrder) {
					handleCancelOrder();
				}
			}
		});

		mRightImg = this.getRightImg();
		mRightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The drawer is refreshed before the login check, so it refreshes for logged-out
				// taps too.
				invokeDrawerChanged();
				if (CustomerManager.instance().isCustomerLogin()) {// 登陆显示列表或者地图
					reqCarList();
				} else {
					// 拉入登陆界面
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				}

			}
		});

		mEDJMapView = (EDJMapView) mView.findViewById(R.id.mapview);

		// Centers only when an address is already stored. Otherwise the first location fix centers
		// the map.
		if (LocationManager.getAddress() != null) {
			LatLng latLng = new LatLng(LocationManager.getAddress().getLat(), LocationManager.getAddress().getLng());
			mEDJMapView.moveToPoint(latLng);
		}
		mEDJMapView.showLocationOverlay();
		mEDJMapView.setListener(this);
		mEDJMapView.setViewType(EDJMapView.VIEW_TYPE_HOME);
		setOnMenuClickListener(null);
		mMyLocation = (TextView) mView.findViewById(R.id.tx_address);

		// 一键下单
		mOneKeyOrderProgressInfoView = mView.findViewById(R.id.one_key_order_progress_info);
		mRoundProgressBar = (RoundProgressBar) mView.findViewById(R.id.progress_bar);
		mEndStation = (TextView) mView.findViewById(R.id.end_station);
		mDriverNum = (TextView) mView.findViewById(R.id.driver_num);
		mTimeTV = (TextView) mView.findViewById(R.id.time);
		mPush = (TextView) mView.findViewById(R.id.push);
		mDrivers = (TextView) mView.findViewById(R.id.drivers);
		mFindDriverAnimView = (FindDriverAnimView) mView.findViewById(R.id.findDriverAnimView);
		// The search animation reports through the same host handler that receives the timer
		// ticks.
		mFindDriverAnimView.setHandler(((MainFragmentActivity) mActivity).mHandler);

		// 找车
		mFindNearbyCars = (FrameLayout) mView.findViewById(R.id.find_nearby_cars);
		mFindNearbyCars.setVisibility(View.GONE);

		mFindCarsListView = (PincheListView) mView.findViewById(R.id.find_cars_listview);
		mFindCarsListView.setonRefreshListener(new PincheListView.OnRefreshListener() {
			@Override
			public void onRequestLatest() {
				// Pull-to-refresh empties the rows first, then reloads them through the
				// right-button listener.
				mFindNearbyCarsAdapter.getRouteDriverList().clear();
				showWaiting();
				reqNearbyDriver(LocationManager.getAddress().getPoint().longitude, LocationManager.getAddress().getPoint().latitude,
						mApiRequestListenerForClickRightBtn);
			}

			public void onLoadMore() {

			}
		});
		mFindCarsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is ignored. Other rows are read through parent.getItemAtPosition, so
				// the list view's own position mapping applies.
				if (position > 0) {
					RouteDriver routeDriver = (RouteDriver) parent.getItemAtPosition(position);
					singleDriverOrderOverlay(routeDriver);
					if (CustomerManager.instance().isCustomerLogin()) {
						Intent intent = new Intent(mActivity, ShuttleBusDriverDetail.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("driver", routeDriver);
						bundle.putString("type", "driverList");
						intent.putExtras(bundle);
						mActivity.startActivityForResult(intent, 4);
					} else {
						// 拉入登陆界面
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		mFindNearbyCarsAdapter = new FindNearbyCarsAdapter();
		mFindCarsListView.setAdapter(mFindNearbyCarsAdapter);

		mEmptyView = (EDJEmptyView) mView.findViewById(R.id.empty_view);

		// Called when the map starts a new location request. It arms a recenter for the next fix
		// and shows a locating message.
		mLocationCallBack = new EDJMapView.LocationCallBack() {

			@Override
			public void onLocationCallBack() {
				mNeedSetCenter = true;
				mMyLocation.setText("当前位置：定位中...");
				if (!Utils.isNetworkConnected(mActivity)) {
					noNetworkDialog();
				}
			}
		};

		mNoRoutes = mView.findViewById(R.id.no_routes);
		mAllRoutes = (TextView) mView.findViewById(R.id.all_routes);
		mAllRoutes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainFragmentActivity) mActivity).mMenuFragment.openAllRoutes();
				if (routeTrackManager != null) {
					routeTrackManager.onChanged();
				}
			}
		});

		mClose = (TextView) mView.findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoRoutes.setVisibility(View.GONE);
				if (routeTrackManager != null) {
					routeTrackManager.onChanged();
				}
			}
		});

		mEDJMapView.setLocationCallBack(mLocationCallBack);
		mNeedSetCenter = true;
		// The cover is shown once per install. After the first display the display key is written,
		// and later runs find the matching value and skip it.
		SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(mActivity, "displayCover");
		String display = sharePreferenceUtil.getStringValue("display", null);
		if (!"display".equals(display)) {
			getCover().setVisibility(View.VISIBLE);
			sharePreferenceUtil.writeStringValue("display", "display");
		}
	}

	/**
	 * Toggles between the map and the nearby-car list. Without a network it only shows the dialog.
	 * Opening the list needs a stored address, otherwise a location-failure toast is shown.
	 */
	private void reqCarList() {
		if (!Utils.isNetworkConnected(mActivity)) {
			noNetworkDialog();
			return;
		}
		mNoRoutes.setVisibility(View.GONE);
		// Closing the list sets the app name as the title, not the no-order title that
		// switchInterface uses.
		if (mFindNearbyCars.getVisibility() == View.VISIBLE) {
			mFindNearbyCars.setVisibility(View.GONE);
			mRightImg.setImageResource(R.drawable.icon_list);
			setTitle(mActivity.getResources().getString(R.string.app_name));
		} else {// 显示找车
			if (LocationManager.getAddress() != null) {
				setTitle(mActivity.getResources().getString(R.string.menu_nearby_cars));
				mFindNearbyCars.setVisibility(View.VISIBLE);
				mRightImg.setImageResource(R.drawable.icon_map);
				showWaiting();
				reqNearbyDriver(LocationManager.getAddress().getPoint().longitude, LocationManager.getAddress().getPoint().latitude,
						mApiRequestListenerForClickRightBtn);
			} else {
				AppInfo.showToast(getActivity(), getString(R.string.location_fail));
			}
		}
	}

	/**
	 * Asks for confirmation before cancelling a waiting order. The left choice keeps waiting. The
	 * right choice sends the cancel with mOrderId and LocationManager's stored coordinates, then
	 * returns to the no-order layout on success.
	 */
	private void cancelOrder() {
		BaseManager baseManager = new BaseManager(getActivity());

		baseManager.showDialog(null, "车主们可能在忙，再等会吧!", "继续等", "等不了", new BaseManager.IOnClickListener() {
			@Override
			public void onLeftClick() {
			}

			@Override
			public void onRightClick() {

				// 重新定位下
				mEDJMapView.relocation();
				// The stored coordinates are strings parsed with Double.parseDouble, so a null or
				// non-numeric value throws here.
				ApiJsonRequest apiRequest = RequestFactory.order.creatCancelOrderRequest(mOrderId, null,
						Double.parseDouble(LocationManager.getLng()), Double.parseDouble(LocationManager.getLat()));
				apiRequest.setListener(new ApiRequest.ApiRequestListener() {
					@Override
					public void onRequestSuccess(Object response) {
						hideWaiting();
						stopTimer();
						mOneKeyOrderProgressInfoView.setVisibility(View.GONE);
						mFindDriverAnimView.setVisibility(View.GONE);
						mFindDriverAnimView.stopAnim();
						getRightButton().setVisibility(View.GONE);
						mEDJMapView.setEnableMapScroll(true);
						mNeedSetCenter = true;
						switchInterface(NO_ORDER);
					}

					@Override
					public void onRequestError(EDJError error) {
						hideWaiting();
						showEDJErro(error);
					}
				});
				showWaiting();
				AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);

			}
		});

	}

	/**
	 * Status 1 or 2 cancels in place through the dialog. Status 3 opens the separate cancel screen
	 * with the order. Other statuses do nothing.
	 */
	public void handleCancelOrder() {
		if (mOrder.getStatus() == 1 || mOrder.getStatus() == 2) {
			cancelOrder();
		} else if (mOrder.getStatus() == 3) {
			Intent intent = new Intent(mActivity, OrderCancelActivity.class);
			intent.putExtra("order", mOrder);
			mActivity.startActivity(intent);
		}
	}

	private void okGetinCar() {
		// 确认上车前先重新定位
		BaseManager baseManager = new BaseManager(getActivity());

		baseManager.showDialog(null, "确认上车", "取消", "确认", new BaseManager.IOnClickListener() {
			@Override
			public void onLeftClick() {
			}

			@Override
			public void onRightClick() {
				// The callback is armed before relocation, so the fix that answers the relocation
				// sends the confirmation.
				mLocationForConfirmAboard = new EDJMapView.LocationForConfirmAboard() {
					@Override
					public void onLocationForConfirmAboard(LatLng latLng) {
						reqConfirmAboard();
					}
				};
				mEDJMapView.relocation();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button:
			// Only status 3 gives the bottom button an action. That is the boarding confirmation
			// shown by showOrder.
			switch (mOrder.getStatus()) {
			case 3:
				// 确认上车
				okGetinCar();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static, so it is shared by all instances. It blocks a second boarding request until the
	 * first one answers.
	 */
	private static boolean isConfirmAboardRunning = false;

	/**
	 * Advances the waiting counter by one per timer tick and fills the ring over the first 60
	 * seconds. For example, tick 30 gives (int)(30 / 60.0 * 100.0) = 50. From tick 61 on, only the
	 * number keeps rising.
	 */
	public void displayTime() {
		mTime++;

		if (mTime < 61) {
			mTimeTV.setText("" + mTime);
			int progress = (int) (mTime / 60.0 * 100.0);
			mRoundProgressBar.setProgress(progress);
		} else {
			mTimeTV.setText("" + mTime);
		}
	}

	/**
	 * 提示检查网络
	 */
	private void noNetworkDialog() {
		String title = getString(R.string.location_fail);
		String msg = getResources().getString(R.string.check_network);
		BaseManager baseManager = new BaseManager(getActivity());
		baseManager.showDialog(title, msg, getString(R.string.cancel), getString(R.string.retry), null);
	}

	private void reqConfirmAboard() {
		// The one-shot callback is cleared even when a request is already in flight, so a later
		// fix cannot resend it.
		mLocationForConfirmAboard = null;
		if (!isConfirmAboardRunning) {
			showWaiting();
			ApiJsonRequest apiRequest = RequestFactory.order.creatConfirmAboardRequest(mOrder.getId(),
					Double.parseDouble(LocationManager.getLng()), Double.parseDouble(LocationManager.getLat()));
			apiRequest.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
				@Override
				public void onRequestSuccess(JSONObject response) {
					hideWaiting();
					// On success the status is set to 4 locally and rendered at once, without
					// waiting for the next poll.
					mOrder.setStatus((short) 4);
					showOrder(mOrder);
					isConfirmAboardRunning = false;
				}

				@Override
				public void onRequestError(EDJError error) {
					hideWaiting();
					isConfirmAboardRunning = false;
					showEDJErro(error);
				}
			});
			isConfirmAboardRunning = true;
			AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
		}
	}

	/**
	 * Public entry for querying current orders with the id passed to setreOrder.
	 */
	public void reReqGetPassengerCurrentOrder(String orderId){
		reqGetPassengerCurrentOrder(orderId);

	}
	
	private void reqGetPassengerCurrentOrder(){
		reqGetPassengerCurrentOrder(null);
	}

	/**
	 * Queries the passenger's current orders and follows only the first one. A non-empty list
	 * switches to the order layout once, starts polling and stores the order. An empty list stops
	 * polling and returns to the no-order layout. A non-null orderId then also tries a route
	 * re-order, with hasToast set so initQuickOrder skips its toast.
	 */
	private void reqGetPassengerCurrentOrder(final String orderId) {
		// 获取订单
		showWaiting();
		ApiObjectRequest<CurrentOrderList> apiRequest = RequestFactory.order.createQueryCurrentOrderRequest();
		apiRequest.setListener(new ApiRequest.ApiRequestListener<CurrentOrderList>() {
			@Override
			public void onRequestSuccess(CurrentOrderList response) {
				hideWaiting();
				// the fragment is gone (replaced by a drawer screen): nothing to show
				if (routeTrackManager == null) {
					return;
				}

				if (response.orderList.size() > 0) {
					mOrderId = response.orderList.get(0).getId();
					mIsSingle = response.orderList.get(0).getIsSingle();

					// Guarded so repeated queries do not clear the map overlays again while an
					// order is already shown.
					if (mHaveOrderStatue == NO_ORDER) {
						switchInterface(HAVE_ORDER);
					}
					onGetPassengerCurrentOrder(response.orderList.get(0).getId());

					// Stores the fetched order, so onResume resumes polling it and
					// reInitSelectedRouteTipBar treats the passenger as having an order. The
					// order's news arrives through the poll started just above.
					CustomerManager.instance().setOrder(response.orderList.get(0));
					LocationManager.startLocService();
					hasToast = false;
				} else {
					// Polling stops before the layout switch, which would stop it as well.
					ShuttleOrderManager.instance().stopPullPassengerOrder();
					if (orderId != null) {
						hasToast = true;
						switchInterface(NO_ORDER);
						initQuickOrder(orderId, "firstOrder NO_MATCH_DRIVER");
					} else {
						hasToast = false;
						switchInterface(NO_ORDER);
					}
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				hideWaiting();
				showEDJErro(error);
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	protected void onIgnoreOrdered(boolean success) {
	}

	/**
	 * Builds and enqueues a nearby-driver request for the given point. The caller's listener
	 * decides whether results go to the map or to the list.
	 */
	private void reqNearbyDriver(double longitude, double latitude, ApiRequest.ApiRequestListener<DriverList> listener) {
		ApiObjectRequest<DriverList> apiRequet = RequestFactory.route.createQueryNearbyDriverRequest(longitude,latitude);
		apiRequet.setListener(listener);
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequet);
	}
	
	/**
	 * Looks up a street address for the point and shows it in the location line. A null response
	 * leaves the previous text.
	 */
	private void reqGpsLocation(double longitude, double latitude) {
		ApiJsonRequest apiRequet = RequestFactory.location.createGetGpsLocationRequest(longitude,latitude);
		apiRequet.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {

			@Override
			public void onRequestSuccess(JSONObject response) {
				if(response != null) {
					mMyLocation.setText("当前位置："+response.optString("address"));
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				showEDJErro(error);
			}
			
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequet);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// routeTrackManager is created here rather than in initView.
		initRouteTip(mView);
	}

	/**
	 * Route tip callbacks show or hide the no-routes panel. A picked route is stored with its
	 * re-order flag, and the order target becomes that route's drivers.
	 */
	private void initRouteTip(View view) {
		routeTrackManager = new RouteTrackManager(this.getActivity(), view);
		routeTrackManager.setViewStateCallback(new RouteTrackManager.ViewStateCallback() {

			@Override
			public void noHasData() {
				mNoRoutes.setVisibility(View.VISIBLE);
			}

			@Override
			public void hasData() {
				hideEmptyView();
			}

			@Override
			public void onItemClick(Route route, boolean isRouteOrder) {
				callbackRoute = route; 
				PassengerOrderFragment.this.isRouteOrder = isRouteOrder; 
				routeOrderOverlay();
			}

		});
	}

	/**
	 * 需要刷新 DrawerLayout的左边菜单布局
	 */
	private void invokeDrawerChanged() {
		Activity activity = this.getActivity();
		if (activity != null && activity instanceof MainFragmentActivity)
			((MainFragmentActivity) activity).onDrawerChanged();
	}

	/**
	 * 当订单变化的时候，通知RouteTrackManager
	 */
	private void orderStateChanged(boolean noOrder) {
		// Throws if routeTrackManager is null, for example after onDestroy.
		routeTrackManager.hasOrderDrawerState(noOrder);

	}

	/**
	 * Set when an empty order query came with an orderId, so initQuickOrder skips its no-cars
	 * toast. Cleared when an order is found or a plain query comes back empty.
	 */
	boolean hasToast = false;
	/**
	 * Route last picked in the route tip list. routeOrder and routeOrderOverlay read its id and
	 * driver count.
	 */
	private Route callbackRoute = new Route(); // 路线被点击后的回调

	/**
	 * True after a route pick that asked for a route order. A single-driver tap clears it.
	 */
	private boolean isRouteOrder = false;
	/**
	 * Order id handed in by setreOrder. onResume reads it once and then clears it.
	 */
	private String firstOrderId = null;
	private boolean reOrderStatus = true;// 判断是当前订单(true) 还是原来订单 （false）

	private void initQuickOrder(String reCreateOrderId, String logTag) {
		Log.e("Ta","TAG: " + logTag + " isRouteOrder: " + isRouteOrder + " hasToast:" + hasToast);
		// A route re-order runs only when a route was picked and setreOrder marked the order as
		// the original one. Otherwise, status 9 or 10 shows the no-cars toast unless hasToast
		// suppresses it. The logTag parameter only labels the log line.
		if (isRouteOrder && !reOrderStatus) {
			routeOrder(reCreateOrderId);
		} else {
			// mOrder must be set here. On the path from an empty order query it is whatever order
			// was last polled.
			Short status = mOrder.getStatus();
			if ((status == 9 || status == 10) && !hasToast) {
				AppInfo.showToast(mActivity, getString(R.string.no_cars_in_the_route));
			}
		}
	}

	/**
	 * 响应动画
	 */
	public void reInitOrder(String orgOrderId) {
		// Shows the waiting layout for an existing order and polls it with a listener. A hasData
		// report updates the drawer, and a noData report returns to the no-order layout.
		mFindDriverAnimView.clearAnimation();
		mTime = 0;
		switchInterface(HAVE_ORDER);
		ShuttleOrderManager.instance().pullPassengerOrder(Long.valueOf(orgOrderId),new BaseManager.DataChangedListener() {

			@Override
			public void hasData() {
				routeTrackManager.hasOrderDrawerState(false);
			}

			@Override
			public void noData() {
				switchInterface(NO_ORDER);
				stopTimer();
			}
		});
		ShuttleOrderManager.instance().setTimeInterval(10000);
	}

	private void createRouteOrder(long orderId, int routeId) {

		// The re-created order carries the route id and the original order id with an empty
		// message.
		QuickOrderManager.ReCreateOrder reCreateOrder = new QuickOrderManager.ReCreateOrder();
		reCreateOrder.routeId = routeId;
		reCreateOrder.orderId = orderId;
		reCreateOrder.message = "";
		quickOrderManager = new QuickOrderManager(getActivity(), reCreateOrder);
		// Reset to true, so a later initQuickOrder does not start another route re-order for the
		// same order.
		reOrderStatus =true;
	}

	/**
	 * 重新下单需要选取订单推送后的，当前路线数，
	 */
	private void routeOrder(String orderId) {
		// An explicit orderId re-orders on the picked route directly. Without one, the dispatched
		// count is compared with the route's driver count. For example, 3 dispatched against 5 on
		// the route re-orders on the order's own route, while 5 against 5 only shows the pushed
		// message, and only when no firstOrderId is pending.
		if (orderId != null && callbackRoute != null) {

			createRouteOrder(Long.valueOf(orderId), callbackRoute.getId());

		} else {
			// All three values must be present. Otherwise nothing happens.
			if (mOrder != null && mOrder.getDispatchedCount() != null && callbackRoute.getDriverCount() != null) {
				int count = mOrder.getDispatchedCount();
				int routeCount = callbackRoute.getDriverCount();
				if (count < routeCount) {
					createRouteOrder(mOrder.getId(), mOrder.getRouteId());
				} else if (pushOrderStatus != null && firstOrderId == null) {
					AppInfo.showToast(getActivity(), pushOrderStatus.content);
				}
			}

		}
	}

	/**
	 * 用于重新下单的订单id，当前路线 及重新下单或响应动画的相应穿插
	 */
	public void setreOrder(String orderId, boolean reOrderStatus) {
		// Long.valueOf throws NumberFormatException for a non-numeric id.
		this.mOrderId = Long.valueOf(orderId); 
		this.firstOrderId = orderId;
		this.reOrderStatus = reOrderStatus;
		Log.e("Ta","firstOrderId: " + firstOrderId + " mOrderId:" + mOrderId);
		// True starts the waiting animation and polling right away. False leaves the re-order to
		// initQuickOrder once the no-match status or an empty order query arrives.
		if (reOrderStatus) {
			reInitOrder(orderId);
		}
	}
	
	/**
	 * The drivers a new order is meant for. showOrder draws them on the map when an order reaches
	 * status 1 or 2.
	 */
	private List<RouteDriver> currentRouteDrivers = new ArrayList<RouteDriver>();

	/**
	 * A single-driver order turns off the route re-order path.
	 */
	private void singleDriverOrderOverlay(RouteDriver driver) {
		isRouteOrder = false;
		currentRouteDrivers.clear();
		currentRouteDrivers.add(driver);

	}

	/**
	 * Keeps the last main-map drivers whose route id equals the picked route's id. If no main-map
	 * drivers have loaded yet, the list stays empty.
	 */
	private void routeOrderOverlay() {
		currentRouteDrivers.clear();
		int currentRouteId = callbackRoute.getId(); 
		for (RouteDriver routeDriver : mCurrentRouteDriverList) {
			int routeId = routeDriver.getRouteId();
			if (currentRouteId == routeId) {
				currentRouteDrivers.add(routeDriver);
			}
		}
	}

	/**
	 * Kept so routeOrder can show the pushed message when a re-order is not needed.
	 */
	public void setPushOrderStatus(PushOrderStatus pushOrderStatus) {
		this.pushOrderStatus = pushOrderStatus;
	}

	/**
	 * Caches one row's views inside the row's tag, so recycled rows skip the findViewById calls.
	 */
	public static class FindNearbyCarsViewHolder {
		ImageView headImg;
		TextView nameTV;
		TextView startStationTV;
		TextView endStationTV;
		TextView distanceNumTV;
		TextView seatsNumTV;
	}

	/**
	 * Backs the nearby-car list. Callers fill its list through getRouteDriverList and then call
	 * notifyDataSetChanged.
	 */
	class FindNearbyCarsAdapter extends BaseAdapter {
		private List<RouteDriver> mRouteDriverList = new ArrayList<RouteDriver>();

		public void setRouteDriverList(List<RouteDriver> routeDriverList) {
			this.mRouteDriverList = routeDriverList;
		}

		public List<RouteDriver> getRouteDriverList() {
			return mRouteDriverList;
		}

		@Override
		public int getCount() {
			return mRouteDriverList.size();
		}

		@Override
		public Object getItem(int i) {
			return mRouteDriverList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			FindNearbyCarsViewHolder viewHolder;
			// A null convertView inflates a new row and stores its holder in the tag. Otherwise
			// the stored holder is reused.
			if (view == null) {
				view = LayoutInflater.from(PassengerOrderFragment.this.getActivity()).inflate(R.layout.item_nearby_cars_layout, null);
				viewHolder = new FindNearbyCarsViewHolder();
				viewHolder.headImg = (ImageView) view.findViewById(R.id.head_img);
				viewHolder.nameTV = (TextView) view.findViewById(R.id.name);
				viewHolder.startStationTV = (TextView) view.findViewById(R.id.start_station);
				viewHolder.endStationTV = (TextView) view.findViewById(R.id.end_station);
				viewHolder.distanceNumTV = (TextView) view.findViewById(R.id.distance_num);
				viewHolder.seatsNumTV = (TextView) view.findViewById(R.id.seats_num);
				view.setTag(viewHolder);
			} else {
				viewHolder = (FindNearbyCarsViewHolder) view.getTag();
			}
			RouteDriver routeDriver = mRouteDriverList.get(i);
			if (routeDriver.getCarPicture() != null) {
				Utils.showImageBitmap(routeDriver.getCarPicture() + "_sbox", viewHolder.headImg,null);
			}
			viewHolder.nameTV.setText(routeDriver.getName());
			viewHolder.startStationTV.setText(routeDriver.getBstationName());
			viewHolder.endStationTV.setText(routeDriver.getEstationName());
			float distance = Utils.switchScore(routeDriver.getDistance());
			// Distances above 0.09 after conversion are shown in kilometres. Smaller values,
			// including 0, show the fixed short-distance label.
			if(distance > 0.09){
				viewHolder.distanceNumTV.setText(distance + "公里");
			} else {
				viewHolder.distanceNumTV.setText("<50米");
			}
			viewHolder.seatsNumTV.setText(routeDriver.getLeftNumber() + "座");
			return view;
		}
	}


}
