/*
 * Shows a Baidu map of the user's position with nearby drivers and customers drawn as overlays,
 * plus an order panel and a destination picker. onCreate registers order and user listeners and
 * sends a destination request and a nearby request. onCreateView wires the views, and
 * onActivityCreated builds the map controller, overlays and network receiver. Location fixes
 * arrive through update() while the fragment is resumed, and nearby replies are drawn by
 * drawOverLay. Tapping a driver fetches a route and opens RouteShowActivity. The flags isNowCanSee
 * and mapScrolled are shared between the lifecycle callbacks, the touch handlers and the location
 * path.
 */
package com.valrelia.client.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;
import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.MainFragmentActivity;
import com.valrelia.client.app.activitys.RouteShowActivity;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusChangedListener;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.data.UserStatusListener;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.location.KKLocation;
import com.valrelia.client.app.net.NetworkStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Customer;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.NearByInfo;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.parser.bean.Route;
import com.valrelia.client.app.utils.KKCoordinateConvert;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.OrderView;
import com.valrelia.client.app.view.OrderViewListener;
import com.valrelia.client.app.view.OverlayItemManager;
import com.valrelia.client.app.view.OverlayItemManagerListener;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RouteChooseFragment extends BaseFragment implements Observer,
		OrderStatusChangedListener, OverlayItemManagerListener, UserStatusListener, OrderViewListener,
		OrderStatusManager.UserStatusChangeListener {

	private String TAG = "RouteChooseFragment";

	private MapView mMapView = null;
	private MapController mMapController = null;

	private LocationData myLocData;
	private MyLocationOverlay myLocationOverlay = null;
	private TextView locationInfo;

	private OrderView mOrderView;

	// 地址信息
	private TextView mLocatedItem;
	private View btn_loc_layout;


	private NearByInfo nearByInfo;
	private TextView titleTV;

	private Button btnZoomin;

	private Button btnZoomout;

	/**
	 * True from onCreateView, onResume or onSwitchToShow until onPause or onSwitchToHide;
	 * updateLocation sends its periodic nearby request only while this is true.
	 */
	private boolean isNowCanSee = false;

	/**
	 * Set by the first scroll gesture on the map; while true, location updates move the marker but
	 * leave the map center alone, and the locate button clears it.
	 */
	private boolean mapScrolled = false;

	private SharedPreferences spf;
	/**
	 * Created in onActivityCreated, so the click handlers set up earlier in onCreateView only work
	 * once that callback has run.
	 */
	OverlayItemManager kkOverlays;

	LayoutInflater inflater;

	private LinearLayout loadingLayout;

	// 添加可视目的地

	private TextView map_input_destination;
	private RelativeLayout map_destination;
	/**
	 * Request code for the address search screen; onActivityResult reacts only to a result
	 * carrying this code with RESULT_OK.
	 */
	private static final int ADDRESS_CHOOSE_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d("mapmap", "onCreate");
		super.onCreate(savedInstanceState);

		spf = getActivity().getSharedPreferences("kkpincheclient", Context.MODE_PRIVATE);

		// Both registrations are undone in onDestroy, so this fragment gets order and user events
		// for its whole lifetime, not only while visible.
		OrderStatusManager.addListener(this);
		UserStatusManager.addListener(this);
		// 注意订单取消管理
		OrderStatusManager.addUserStatusChangeListener(this);
		// 进入客户端请求可视目的地
		createDestionationRequest("", true);
		// 刚进入附近司机
		reqNearByAuto(KKApplication.getInstance().getLastKownLocation());

	}
	
    View viewCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogUtil.d("mapmap", "onCreateView");
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.content_routechoose_frame, null);

		// The title view belongs to the host activity's layout rather than the inflated fragment
		// view, so it is looked up through getActivity().
		titleTV = (TextView) getActivity().findViewById(R.id.title);
		titleTV.setText(R.string.app_name);

		mOrderView = (OrderView)view.findViewById(R.id.orderview);
		mOrderView.setMActivity(getActivity());
		
		// 左公用为两者公用的取消订单
		TextView cancel2btn = (TextView) getActivity().findViewById(
				R.id.top_right_textview);
		// The cancel button also lives in the activity's top bar, so the order view is handed a
		// view it does not own.
		mOrderView.setCancelOrder2Btn(cancel2btn);

		mOrderView.setListener(this);
		OrderStatusManager.addListener(mOrderView);
		
		mOrderView.setCarPicClickListener(new OrderView.CarPicClickListener() {
			
			@Override
			public void onCarPicClick() {
				Driver driver = OrderStatusManager.getCurrentOrderDriver();
				if(driver != null){
					if((driver.getLatitude() != null || driver.getLongitude() != null)){
						try{
							// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 39.915
							// becomes 39915000; a null or unparsable coordinate throws, the
							// exception is swallowed and the map simply stays where it is.
							GeoPoint p = new GeoPoint((int) (Double.parseDouble(driver.getLatitude()) * 1E6),(int) (Double.parseDouble(driver.getLongitude()) * 1E6));
							mMapController.animateTo(p);
						}catch (Exception e) {
						}
					}
					
				}
				
			}
		});
		
		mOrderView.setOnCreatOrderListener(new OrderView.OnCreatOrderListener() {
			
			@Override
			public void onOrderFinish() {
				// 订单完成后要刷新一次全部视图
				Location location = KKApplication.getInstance().getLastKownLocation();
				if (location != null) {
					// After an order ends or is accepted, nearby drivers are fetched again so the
					// overlays match the new order state.
					reqNearByAuto(location);
				}
			}
			
			@Override
			public void onOrderAccept() {
				Location location = KKApplication.getInstance().getLastKownLocation();
				if (location != null) {
					reqNearByAuto(location);
				}
			}
			
			@Override
			public void onCreatedOrder() {
				
			}

			@Override
			public void onBorded() {
				
			}
		});

		mOrderView.setOnLoadingListener(new OrderView.OnLoadingListener() {
			@Override
			public void showLoading(boolean cancelable) {
				showLoadingDialog(cancelable);
			}

			@Override
			public void hideLoading() {
				hideLoadingDialog();
			}
		});

		locationInfo = (TextView) view.findViewById(R.id.locationInfo);

		mMapView = (MapView) view.findViewById(R.id.bmapView);

		loadingLayout = (LinearLayout) view.findViewById(R.id.locloading);

		mLocatedItem = (Button) view.findViewById(R.id.map_loc);
		
		btn_loc_layout = view.findViewById(R.id.btn_loc_layout);
		
		btnZoomin = (Button) view.findViewById(R.id.btn_zoomin);
		btnZoomout = (Button) view.findViewById(R.id.btn_zoomout);
		
		// Both zoom buttons are hidden, but initEvent still wires their listeners, so making them
		// visible again is enough to use them.
		btnZoomin.setVisibility(View.GONE);
		btnZoomout.setVisibility(View.GONE);

		// 目的地初始化
		map_input_destination = (TextView) view
				.findViewById(R.id.map_input_destination);
		map_destination = (RelativeLayout) view.findViewById(R.id.map_destination);
		map_destination.setBackgroundResource(R.drawable.btn_order_blue);

		// 打开地址搜索选择目的地
		map_destination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),AddressSearchActivity.class);
				intent.putExtra("comefrom", "routechoose");
				// The chosen address comes back through onActivityResult, matched by
				// ADDRESS_CHOOSE_CODE.
				startActivityForResult(intent, ADDRESS_CHOOSE_CODE);
			}
		});

		initEvent();

		isNowCanSee = true;

		return view;
	}
	
	private void checkAndUpdateByCurrentOrder(){
		LogUtil.d("ORDER", "checkAndUpdateByCurrentOrder");
		//恢复订单UI
		if(OrderStatusManager.getCurrentOrder() != null && mOrderView.getVisibility() != View.VISIBLE){
			mOrderView.restore(OrderStatusManager.getCurrentOrderDriver(), OrderStatusManager.getCurrentOrder(), OrderStatusManager.getCurrentOrderRoute());
		}
		//订单状态对于标题显示
		updateTitleByOrder();
	}

	private void initEvent() {

		btnZoomin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Trace: with a maximum of 19 and a current level of 18, the level becomes 19 and
				// is applied, then equals the maximum, so zoom-in is disabled; zoom-out is always
				// re-enabled because one step in leaves room to zoom out.
				float level = mMapView.getZoomLevel();
				if (level < mMapView.getMaxZoomLevel()) {
					level += 1.0f;
					mMapController.setZoom(level);
				}
				if (level == mMapView.getMaxZoomLevel()) {
					btnZoomin.setEnabled(false);
				}
				btnZoomout.setEnabled(true);

			}
		});

		btnZoomout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirror of the zoom-in handler: one step down, zoom-out disabled at the minimum,
				// zoom-in re-enabled.
				float level = mMapView.getZoomLevel();
				if (level > mMapView.getMinZoomLevel()) {
					level -= 1.0f;
					mMapController.setZoom(level);
				}
				if (level == mMapView.getMinZoomLevel()) {
					btnZoomout.setEnabled(false);
				}
				btnZoomin.setEnabled(true);

			}
		});

		// The detector exists only to notice the first scroll and set mapScrolled; its callbacks
		// otherwise defer to the default behavior.
		final GestureDetector gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						LogUtil.d("GestureDetector", "onDown");
						return super.onDown(e);
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						LogUtil.d("GestureDetector", "onScroll");
						if (!mapScrolled) {
							mapScrolled = true;
						}
						return super.onScroll(e1, e2, distanceX, distanceY);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						LogUtil.d("GestureDetector", "onFling");
						return super.onFling(e1, e2, velocityX, velocityY);
					}

				});

		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP skips the detector and returns false, so the MapView handles the
				// release itself, which is what lets its click listener fire.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					LogUtil.d("GestureDetector", "onUp");
					return false;
				}

				// The default onDown and onScroll return false, so the detector's result leaves
				// each event to the map's own panning and zooming.
				return gestureDetector.onTouchEvent(event);
			}

		});

		mMapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LogUtil.d("GestureDetector", "onClickmMapView");
				// Without an active order, a tap on empty map closes the order panel; during an
				// order the panel stays up.
				if(OrderStatusManager.getCurrentOrder() == null){
					mOrderView.hideSelf();
				}
				Handler handler = new Handler();

				// The 300 ms delay lets an overlay tap set isClickOverlayItem first; the popup is
				// then hidden only for taps that missed every item, and the flag is reset for the
				// next tap.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						LogUtil.d("GestureDetector", "onClickmMapViewhide"
								+ "Pop");

						if (!kkOverlays.isClickOverlayItem) {
							kkOverlays.hideCustomerPop();
						}

						kkOverlays.isClickOverlayItem = false;

					}
				}, 300);

			}
		});

		mLocatedItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				kkOverlays.hideCustomerPop();
				if (!NetworkStatusManager.isConnected()) {
					Utils.toastKKShowNetError();
				} else {

					Location location = KKApplication.getInstance()
							.getLastKownLocation();
					if (location != null) {
						// 恢复缩放会导致定位
						mapScrolled = false;
						refreshMyLocation(location, true);
						// The click variant is used so that failures show a toast here, unlike the
						// silent automatic requests.
						reqNearByByClick(location);
					}

				}
			}
		});

		OrderStatusManager.addListener(mOrderView);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtil.d("mapmap", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// mMapView was assigned in onCreateView, which runs before this callback, so the
		// controller can be taken here.
		mMapController = mMapView.getController();
		mMapController.setZoom(14);
		mMapController.enableClick(true);
		mMapView.setBuiltInZoomControls(false);

		kkOverlays = new OverlayItemManager(getResources().getDrawable(
				R.drawable.icon), mMapView);
		kkOverlays.setListener(this);
		mMapView.getOverlays().add(kkOverlays);

		// A single LocationData instance is kept and mutated by refreshMyLocation, then handed
		// back to the overlay on each update.
		myLocData = new LocationData();

		myLocationOverlay = new MyLocationOverlay(mMapView);
		myLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		myLocationOverlay.setData(myLocData);
		mMapView.getOverlays().add(myLocationOverlay);

		mMapView.refresh();

		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		// Paired with the unregisterReceiver call in onDestroy; the receiver toggles the address
		// bar between location text and a network error.
		getActivity().registerReceiver(netReceiver, filter);

	}

	@Override
	public void onResume() {

		LogUtil.d("mapmap", "onResume");
		if (mMapView != null) {
			// The map view is resumed before the base class so it is running when the rest of
			// onResume redraws location and order state.
			mMapView.onResume();
		}
		super.onResume();

		isNowCanSee = true;

		// Location fixes are observed only while resumed; onPause removes the same observer.
		KKApplication.getInstance().addLocObserver(this);

		// Recomputes the spacer below the locate button from the panel's current visibility, since
		// the panel may have changed while paused.
		updateRelocationButtonByOrderView(mOrderView.getVisibility() == View.VISIBLE ? true : false);

		checkAndUpdateByCurrentOrder();

		updateUIByLastLocation();

		KKApplication.getInstance().startUpLoadRightNow();

	}

	@Override
	public void onAttach(Activity activity) {
		LogUtil.d("mapmap", "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		LogUtil.d("mapmap", "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {

		LogUtil.d("mapmap", "onPause");
		if (mMapView != null) {
			mMapView.onPause();
		}
		isNowCanSee = false;

		KKApplication.getInstance().removeLocObserver(this);

		// Order polling stops whenever the fragment leaves the foreground.
		OrderStatusManager.stopPolling();

		super.onPause();

	}

	@Override
	public void onDestroy() {
		LogUtil.d("mapmap", "onDestroy");
		if (mMapView != null) {
			mMapView.destroy();
		}

		// Undoes every registration made in onCreate and onCreateView so the static managers no
		// longer call into this destroyed fragment.
		OrderStatusManager.removeListener(mOrderView);
		OrderStatusManager.removeListener(this);
		UserStatusManager.removeListener(this);
		OrderStatusManager.removeUserStatusChangeListener(this);

		getActivity().unregisterReceiver(netReceiver);

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.d("mapmap", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
		// 保存位置不用在这里保存上去
		LogUtil.d(TAG, "onSaveInstanceState");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.d("mapmap", "onRestoreInstanceState");
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * The marker always takes the raw longitude, latitude and bearing of loc, while the recenter
	 * point goes through KKCoordinateConvert.formatToBaidu; the new center is also stored as the
	 * application's last map center.
	 */
	public void refreshMyLocation(Location loc, boolean moveMapCenter) {

		if (loc != null) {
			myLocData.direction = loc.getBearing();
			myLocData.longitude = loc.getLongitude();
			myLocData.latitude = loc.getLatitude();
			myLocationOverlay.setData(myLocData);
			if (moveMapCenter) {

				GeoPoint p = KKCoordinateConvert.formatToBaidu(
						loc.getLongitude(), loc.getLatitude());
				mMapController.animateTo(p);
				KKApplication.getInstance().setLastMapCenter(loc);

			}
			mMapView.refresh();
		}
	}

	private void updateLocation(Location location) {

		if (location != null) {

			// Recenter only if the user has not dragged the map since the last locate-button
			// press.
			refreshMyLocation(location, !mapScrolled);

			showAddressOrNetStatus(true);
			// 如果定位点改变了，判断时间，如果30秒都没有请求附近，那么就请求
			if (System.currentTimeMillis()
					- KKApplication.getInstance().getLastNearByTime() > 30 * 1000) {
				if (isNowCanSee) {
					this.reqNearByAuto(location);
				}
			}
		}

	}

	/**
	 * Switches the address bar between the user's address with a location icon and a plain
	 * network-error message; both keep the same padding.
	 */
	private void showAddressOrNetStatus(boolean isAddress) {
		if (isAddress) {
			getView().findViewById(R.id.locationlayout).setBackgroundResource(
					R.drawable.address_info);
			// Padding is 20 scaled by Utils.getScale(), e.g. a scale of 1.5 gives 30 pixels on
			// every side.
			int padValve = (int) (Utils.getScale() * 20);
			getView().findViewById(R.id.locationlayout).setPadding(padValve,
					padValve, padValve, padValve);
			Drawable drawable = getResources().getDrawable(R.drawable.loc_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight()); // 必须设置图片大小，否则不显示
			locationInfo.setCompoundDrawables(drawable, null, null, null);
			locationInfo.setText(" 我的位置:"
					+ KKApplication.getInstance().getAddress());
		} else {
			getView().findViewById(R.id.locationlayout).setBackgroundResource(
					R.drawable.icon_netstatus);
			int padValve = (int) (Utils.getScale() * 20);
			getView().findViewById(R.id.locationlayout).setPadding(padValve,
					padValve, padValve, padValve);

			locationInfo.setCompoundDrawables(null, null, null, null);
			locationInfo.setText("无法连接到服务器，请检查您的网络环境");
		}

	}

	private void reqNearByAuto(Location location) {
		reqNearBy(location, false);
	}

	private void reqNearByByClick(Location location) {
		reqNearBy(location, true);
	}

	/**
	 * A null location sends nothing. byClick decides only whether failures are reported: automatic
	 * requests fail silently, while button presses show a toast.
	 */
	private void reqNearBy(Location location, final boolean byClick) {

		if (location == null) {
			return;
		}

		ApiRequest apiRequest = RequestFactory.creatNearByRequest(
				String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()));
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {
			@Override
			public void onRequestSuccess(Object response, int error_code,
					String msg) {
				// Code 2000 parses and draws the drivers and customers, hides the loading layout
				// and records the time used by the 30-second throttle; code 3041 clears every
				// overlay; any other code only toasts for click requests.
				if (error_code == 2000) {
					nearByInfo = AndroidJsonParser.nearByPaser(response
							.toString());
					drawOverLay();
					loadingLayout.setVisibility(View.GONE);
					KKApplication.getInstance().setLastNearByTime(
							System.currentTimeMillis());
				} else if (error_code == 3041) {
					kkOverlays.removeAll();
					mMapView.refresh();
				} else {
					if (byClick) {
						Utils.toastKKShow(msg);
					}
				}
			}

			@Override
			public void onRequestError(EDJError error) {

				if (byClick) {
					Utils.toastKKShowNetError();
				}
			}
		});

		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	/**
	 * The loading dialog is cancelable and is hidden in both the success and error callbacks
	 * before anything else runs.
	 */
	private void reqRoute(final Driver driver, GeoPoint geoPoint) {
		// 点击司机的时候
		// 返回最近路径规划的数据

		showLoadingDialog(true);

		ApiRequest apiRequest = RequestFactory.creatRouteRequest(driver
				.getDriver_id());

		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int error_code,
					String msg) {

				hideLoadingDialog();

				if (error_code == 2000) {

					Route routeInfo = AndroidJsonParser.routeParser(response
							.toString());
					MsgRoute msgRoute = routeInfo.getRoute();
					// The route is stored on the application and also passed in the intent
					// together with the tapped driver.
					KKApplication.getInstance().setNowRoute(msgRoute);
					Intent intent = new Intent(getActivity(),
							RouteShowActivity.class);
					intent.putExtra("com.valrelia.client.app.EXTAR_ROUTE",
							msgRoute);
					intent.putExtra("com.valrelia.client.app.EXTAR_DRIVER",
							driver);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.activity_stick);

				} else {
					// A failed route reply refreshes the nearby drivers, so the tapped driver's
					// overlay reflects current data before the message is shown.
					onRouteWrong();
					Utils.toastKKShow(msg);
				}

			}

			@Override
			public void onRequestError(EDJError error) {

				hideLoadingDialog();
				// 出现异常
				Utils.toastKKShowNetError();
			}
		});
		AppProxyFactory.getProxy().getNetworkManager()
				.enqueueRequest(apiRequest);

	}

	/**
	 * When no nearby reply has arrived yet, nearByInfo is null and the overlays are left as they
	 * are.
	 */
	private void drawOverLay() {
		// 画司机覆盖物
		if (nearByInfo != null) {
			ArrayList<Driver> drivers = nearByInfo.getDriverList();
			ArrayList<Customer> customers = nearByInfo.getCustomerList();
			kkOverlays.update(drivers, customers);
			mMapView.refresh();
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// Only KKLocation observables are handled; the first fix also hides the loading layout
		// shown while waiting for a position.
		if (observable instanceof KKLocation) {
			loadingLayout.setVisibility(View.GONE);
			KKLocation kkLocation = (KKLocation) observable;
			Location location = kkLocation.getLocation();
			updateLocation(location);
		}

	}

	private void updateUIByLastLocation() {
		Location location = KKApplication.getInstance().getLastKownLocation();
		if (location != null) {
			refreshMyLocation(location, true);
		}
	}

	/**
	 * The title, panel restore and driver-cancel checks run first for every change. A null order
	 * then hides the panel, and STATUS_CUSTOMER_BOARDED sends a destination request without a
	 * dialog.
	 */
	@Override
	public void onStatusChanged(OrderInfo order) {

		updateTitleByOrder();
		checkAndUpdateByCurrentOrder();
		checkOrderIsCancelOrRejected();
		
		if(order == null){
			mOrderView.hideSelf();
		}else{
			if (order.getStatus() != OrderStatusManager.STATUS_CUSTOMER_CREATING) {
			}
			// 在获取到当前订单状态正在等待应答中，就自动去请求可视目的地
			if (order.getStatus() == OrderStatusManager.STATUS_CUSTOMER_BOARDED) {
				createDestionationRequest("", false);
				
				LogUtil.d("ORDER", "user status changed:" + order.getStatus());
			}

		}
	}

	@Override
	public void onUserStatusChanged(int status) {

		LogUtil.d("ORDER", "user status changed:" + status);
	}

	@Override
	public void onVisibleChanged(boolean visiable) {
		updateRelocationButtonByOrderView(visiable);
	}

	private void updateTitleByOrder(){
		LogUtil.d("ORDER", "updateTitleByOrder");
	}

	/**
	 * Driver cancel, driver reject and force checkout all hide the panel and show the same
	 * message; only the toast title differs between reject and the other two.
	 */
	private void checkOrderIsCancelOrRejected(){
		
		OrderInfo order = OrderStatusManager.getCurrentOrder();
		if (order != null) {
			if (OrderStatusManager.STATUS_DRIVER_CANCEL == order.getStatus()
					|| OrderStatusManager.STATUS_DRIVER_REJECT == order.getStatus() 
					|| OrderStatusManager.STATUS_DRIVER_FORCE_CHECKOUT == order.getStatus()) {
				boolean reject = OrderStatusManager.STATUS_DRIVER_REJECT == order.getStatus();
				mOrderView.hideSelf();
				Utils.toastKKShow((reject ? "拒绝" : "取消") + "订单", "该司机现在不能为您服务");
			}
		}
		
	}
	
	/**
	 * Measuring with UNSPECIFIED lets the view take its own preferred size; it is laid out at the
	 * origin and its drawing cache is returned as the bitmap.
	 */
	public static Bitmap getBitmapFromView(View v) {  
			int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			v.measure(width, height);  
			v.layout(0,0,v.getMeasuredWidth(),v.getMeasuredHeight());  
			v.buildDrawingCache();  
			return v.getDrawingCache();  
	}  

	@Override
	public void onDriverTaped(Driver driver, GeoPoint point) {
		// 判断是否已经登录，如果已经登录了才进行下面的动作，否则去登录
		if (checkLogin()) {
			//当前司机点击不去查询可用路线，点击没反应
			if(OrderStatusManager.getCurrentOrder() != null){
				LogUtil.d("onDriverTaped", String.valueOf(OrderStatusManager.getCurrentOrder().getStatus()));
				if(OrderStatusManager.getCurrentOrder().getStatus() != OrderStatusManager.STATUS_CUSTOMER_CREATED){
					return;
				}
			}
				
				kkOverlays.hideCustomerPop();
				
				
				reqRoute(driver, point);
		}
	}
	
	/**
	 * 乘客地图最好能以乘客为中心居中
	 */
	@Override
	public void onCustomerTaped(Customer customer, GeoPoint point,boolean isCustomerPop) {
		if (checkLogin()) {
			// Only a tap that does not come from an open popup recenters the map on the customer
			// and records that point as the last map center; coordinates are parsed from the
			// customer's strings.
			if(!isCustomerPop){
				GeoPoint p = new GeoPoint((int) (Double.parseDouble(customer.getLatitude()) * 1E6),(int) (Double.parseDouble(customer.getLongitude()) * 1E6));
				mMapController.animateTo(p);
				Location location = new Location("CustomerPop");
				location.setLatitude(Double.parseDouble(customer.getLatitude()));
				location.setLongitude(Double.parseDouble(customer.getLongitude()));
				KKApplication.getInstance().setLastMapCenter(location); 
			}
		}
	}

	/**
	 * When no account is logged in, the login fragment is shown for the ROUTECHOOSE menu, a toast
	 * asks the user to log in, actLogin is called and false is returned, so taps stop there.
	 */
	private boolean checkLogin() {
		boolean flag = true;
		if (!KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			((MainFragmentActivity) getActivity())
					.showLoginFragment(AppInfo.MenuType.ROUTECHOOSE);
			Utils.toastKKShow("请先登录!",null);
			actLogin(AppInfo.MenuType.ROUTECHOOSE);
			flag = false;
		}
		return flag;
	}

	private void updateRelocationButtonByOrderView(final boolean visiable) {
		Handler handler = new Handler();
		// The 100 ms delay lets the order view finish laying out, so getHeight() reflects its new
		// visibility.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				View v = btn_loc_layout.findViewById(R.id.loc_height_merge);
				RelativeLayout.LayoutParams loactionLayout = (RelativeLayout.LayoutParams) v
						.getLayoutParams();

				/**
				 * 上面有订单页时，下面的订单布局为0
				 */
				if (!visiable) {
					// With the panel hidden the spacer collapses to 0 and the destination bar
					// returns. With it shown, the spacer is the panel height plus dip2px(-32): a
					// 400 px panel at density 1.5 gives 400 - 48 = 352.
					loactionLayout.height = 0;
					map_destination.setVisibility(View.VISIBLE);
				} else {
					/**
					 * 这里有调整不能，不能盖住
					 */
					map_destination.setVisibility(View.GONE);
					loactionLayout.height = mOrderView.getHeight()
							+ Utils.dip2px(-32);
				}
				v.setLayoutParams(loactionLayout);
			}
		}, 100);
	}
	
	@Override
	public void onSwitchToShow() {
		LogUtil.d("mapmap", "onSwitchToShow");
		super.onSwitchToShow();
		// Showing again resumes the map view and visibility but does not re-add the location
		// observer, which onResume handles.
		isNowCanSee = true;
		if (mMapView != null) {
			mMapView.onResume();
		}
	}
	
	@Override
	public void onSwitchToHide() {
		LogUtil.d("mapmap", "onSwitchToHide");
		super.onSwitchToHide();
		isNowCanSee = false;
	}

	private BroadcastReceiver netReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager conn = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A non-null active network counts as connected: the address is shown again and
			// unfinished orders are requested; otherwise the error message replaces the address.
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null) {
				// Connected
				showAddressOrNetStatus(true);
				OrderStatusManager.reqUnfinishOrder();
			} else {
				// No Network
				showAddressOrNetStatus(false);
			}
		}
	};

	@Override
	public void onRouteWrong() {
		Location location = KKApplication.getInstance().getLastKownLocation();
		if ((location != null)) {
				reqNearByAuto(location);
			
		}
	}

	@Override
	protected void onTimeCountDown(int minute) {
		super.onTimeCountDown(minute);
		LogUtil.d("TimeTick", "tick " + minute);
	}

	@Override
	protected void onTimeFinish() {
		super.onTimeFinish();
		// The countdown end is forwarded to the order panel, which owns the timed order UI.
		mOrderView.onTimeFinish();
	}

	public boolean onBackPressed() {

		// Back first closes an open customer popup and consumes the press; otherwise the order
		// panel decides, and false lets the host activity handle it.
		if (kkOverlays.getCustomerPopItem() != null) {
			kkOverlays.hideCustomerPop();
			return true;
		}
		
		boolean result = false;
		if (mOrderView != null) {
			result = mOrderView.onBackPressed();

		}
		return result;
	}

	@Override
	public void onUserStatusChanged() {
		// This no-argument callback comes from OrderStatusManager.UserStatusChangeListener,
		// separate from the int overload, and refreshes nearby drivers from the last known
		// location.
		reqNearByAuto(KKApplication.getInstance().getLastKownLocation());
	}
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADDRESS_CHOOSE_CODE && Activity.RESULT_OK == resultCode) {
			// The picked place is rebuilt from the result extras, shown in the destination bar
			// with an icon, then sent to the server as JSON with a blocking dialog.
			Address destinationAddress = new Address();
			destinationAddress.setName(data.getStringExtra("name"));
			destinationAddress.getLocation().lat = data.getStringExtra("lat");
			destinationAddress.getLocation().lng = data.getStringExtra("lng");
			destinationAddress.setAddress(data.getStringExtra("address"));
			assert destinationAddress != null;

			map_input_destination
					.setText(" 目的地：" + destinationAddress.getName());
			Drawable drawable = getResources().getDrawable(R.drawable.loc_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight()); // 必须设置图片大小，否则不显示
			map_input_destination.setCompoundDrawables(drawable, null, null,
					null);

			// 调用上传目的地接口
			Gson gson = new Gson();
			createDestionationRequest(gson.toJson(destinationAddress), true);

		}
	}

	/**
	 * The dialog flag also controls error reporting: silent requests show neither dialog nor
	 * toasts. When the destination passed is null or empty, a successful reply resets the label to
	 * the input prompt without an icon; a non-empty one keeps the label set by onActivityResult.
	 */
	public void createDestionationRequest(final String destionation,
			final boolean isShowDialog) {
		if (isShowDialog) {
			showLoadingDialog(false);
		}
		ApiRequest apiRequest = RequestFactory
				.createDestinationRequest(destionation);
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {
			@Override
			public void onRequestSuccess(Object response, int error_code,
					String msg) {
				if (isShowDialog) {
					hideLoadingDialog();
				}
				if (error_code == 2000) {

					if (destionation == null || destionation.length() == 0) {
						map_input_destination.setText("输入目的地");
						map_input_destination.setCompoundDrawables(null, null,
								null, null);
					}
				} else {
					if (isShowDialog) {
						Utils.toastKKShow(msg);
					}
				}

			}

			@Override
			public void onRequestError(EDJError error) {
				if (isShowDialog) {
					hideLoadingDialog();
					// 出现异常
					Utils.toastKKShowNetError();
				}
			}
		});

		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	private interface onPopTapListener{
		public void onPopTaped();
	}
	
	private final boolean simLocation = false;
	private boolean isSimLocation(){
		 return simLocation;
	}
	private Handler simLocHandler = new Handler(); 
	private void startEmulation() {

	    new Thread(new Runnable() {

	      public void run() {

	        while (isSimLocation()) {
	          //模拟从当前位置开始，不断的向目标点移动
	          final Location loc = new Location(LocationManager.GPS_PROVIDER);
	          loc.setTime(System.currentTimeMillis());
	          loc.setSpeed(5);
	          
	          final float INCREASE = 0.001f;
	  
	          Location last = KKApplication.getInstance().getLastKownLocation();

	          if(last == null){
	        	  last = new Location(loc);
	          }
		 
	          loc.setLatitude(last.getLatitude() + INCREASE);
	          loc.setLongitude(last.getLongitude() + INCREASE);
	  
	          simLocHandler.post(new Runnable() {
	            public void run() {		
	            	KKApplication.getInstance().setLastKownLocation(loc);
	            }
	          });
	          
	          try {
	            Thread.sleep(3000);
	          } catch (InterruptedException e) {
	            e.printStackTrace();
	          }
	        }
	      }
	    }).start();
	  }


}
