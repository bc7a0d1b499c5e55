/*
 * Shows one carpool route on a Baidu map with the car and details of the route's first driver, and
 * runs the booking countdown for the driver passed in the intent. onCreate reads the route and
 * driver from intent extras, fills the views, sends a driving search through the route's stations,
 * and starts listening for order status changes and a car-full broadcast. Location updates arrive
 * only between onResume and onPause, and each one requests the driver's position and redraws the
 * driver marker. The order button starts a countdown whose ticks send the create-order request and
 * whose end cancels the order. timeCountingStatus decides what back presses and cancels do, and
 * some order statuses or the broadcast close the page.
 */
package com.valrelia.client.app.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.search.MKWpNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusChangedListener;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.location.KKLocation;
import com.valrelia.client.app.location.KKLocationManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Car;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.DriverInRoute;
import com.valrelia.client.app.parser.bean.DriverPosition;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.parser.bean.Positon;
import com.valrelia.client.app.parser.bean.Station;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.MapViewUtils;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.utils.UtilsView;
import com.valrelia.client.app.view.LocationOverlayItem;
import com.valrelia.client.app.view.OverlayItemManager;
import com.valrelia.client.app.view.RoundImageView;
import com.valrelia.client.app.view.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路线选择页面
 */
public class RouteShowActivity extends BaseActivity implements Observer, View.OnClickListener, OrderStatusChangedListener {
	/**
	 * Intent keys: onCreate reads the route and driver as Serializable extras, and the car-full
	 * receiver compares the broadcast key's value with the driver id.
	 */
	public static final String EXTAR_ROUTE = "com.valrelia.client.app.EXTAR_ROUTE";
	public static final String EXTAR_DRIVER = "com.valrelia.client.app.EXTAR_DRIVER";
	public static final String EXTAR_DRIVER_ID_BROADCAST = "com.valrelia.client.app.EXTAR_DRIVER_ID_BROADCAST";
	/**
	 * Holds the driver marker, which drawOverLay updates from mDriver's coordinates.
	 */
	private OverlayItemManager kkOverlays;
	/**
	 * Draws the start and end station markers once the driving search has returned.
	 */
	private LocationOverlayItem locationOverlayItem;
	private MyLocationOverlay myLocationOverlay = null;
	/**
	 * A single instance is reused: setMapCenter overwrites its fields and hands it back to
	 * myLocationOverlay.
	 */
	private LocationData myLocData;
	private MapView mMapView;
	private RoundImageView car_pic;
	private RoundProgressBar car_back;
	private FrameLayout car_back_layout;
	private TextView car_number;
	private TextView driver_name;
	private TextView order_done;
	private TextView order_wait_time;
	private TextView order_accept_rate;
	private TextView rest_seat;
	private TextView route_price;
	private TextView titleTx;
	private ImageButton menuBtn;
	private Button call_driver, creat_order, cancel_order_btn;

	private MKSearch mSearch = null;
	/**
	 * Kept in fields so the delayed marker placement in the search callback can use the nodes the
	 * search was sent with.
	 */
	private MKPlanNode startPlanNode;
	private MKPlanNode endPlanNode;

	private MsgRoute mRoute;
	private Driver mDriver;
	private RouteOverlay routeOverlay;
	/**
	 * Booking state: NORMAL is idle, READY means the countdown runs but no order exists,
	 * REQUESTING means the create request is in flight, and START means the server returned an
	 * order id.
	 */
	private int timeCountingStatus = TIME_COUNTING_STATUS_NORMAL;
	private static final int TIME_COUNTING_STATUS_NORMAL = 0;
	private static final int TIME_COUNTING_STATUS_READY = 1;
	private static final int TIME_COUNTING_STATUS_REQUESTING = 2;
	private static final int TIME_COUNTING_STATUS_START = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRoute = (MsgRoute) this.getIntent().getSerializableExtra(EXTAR_ROUTE);
		mDriver = (Driver) getIntent().getSerializableExtra(EXTAR_DRIVER);
		setContentView(R.layout.route_show);
		// initViews must run first because it looks up mMapView. initOverLays must run before
		// initLocOverLay because that uses myLocationOverlay.
		initViews();
		initOverLays();

		initLocOverLay();
		// showDriverMsg needs both the views and mRoute's first driver. routePlan only sends the
		// search, and the path is drawn later in its callback.
		showDriverMsg();
		routePlan();
		drawOverLay();
		// The order listener and the receiver registered here are removed again in onDestroy.
		OrderStatusManager.addListener(this);
		KKLocationManager.getInstance().requestLocAddr();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valrelia.client.app.BROADCAST_ACTION_DRIVER_CAR_FULL");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates reach update() only while the page is visible, so driver position
		// requests stop in the background.
		KKApplication.getInstance().addLocObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KKApplication.getInstance().removeLocObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations from onCreate and stops any countdown still running before the
		// map view is destroyed.
		OrderStatusManager.removeListener(this);
		stopTimeCountDown();
		unregisterReceiver(receiver);
		mMapView.destroy();
	}

	/**
	 * Creates the route path, driver marker, station marker and user position overlays, all
	 * attached to the same mMapView.
	 */
	private void initOverLays() {
		// initRoute
		routeOverlay = new RouteOverlay(getActivity(), mMapView);
		mMapView.getOverlays().add(routeOverlay);
		kkOverlays = new OverlayItemManager(getResources().getDrawable(R.drawable.icon), mMapView);
		mMapView.getOverlays().add(kkOverlays);
		locationOverlayItem = new LocationOverlayItem(getResources().getDrawable(R.drawable.icon), mMapView);
		mMapView.getOverlays().add(locationOverlayItem);
		myLocationOverlay = new MyLocationOverlay(mMapView);
		mMapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * Sends one driving search from the first station to the last station, with the stations in
	 * between passed as waypoints. Only the driving-route callback does any work.
	 */
	private void routePlan() {
		mSearch = new MKSearch();
		mSearch.init(KKApplication.getInstance().getBmapManager(), new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult transitRouteResult, int iError) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult suggestionResult, int iError) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult busLineResult, int iError) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int iError) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult poiResult, int flag, int iError) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				// error 4 is ignored without a message
				if (error == 4) {
					return;
				}
				// Any other nonzero code, or a null result, shows a failure toast and leaves the
				// map without a path.
				if (error != 0 || res == null) {
					Utils.toastKKShow("抱歉，路线规划失败");
					return;
				}
				// Only the first route of the first plan is drawn.
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				mMapView.refresh();
				// The station markers and the zoom that fits all stations run 500 ms after the
				// refresh. They use startPlanNode and endPlanNode, which are set before the search
				// is sent.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						locationOverlayItem.updateLocaiton(startPlanNode, mRoute.getStart_station_name(), endPlanNode, mRoute.getEnd_station_name());
						MapViewUtils.scaleByPoints(mMapView, mRoute.getStations());
					}
				}, 500);
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult shareUrlResult, int type, int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult walkingRouteResult, int iError) {
			}
		});
		ArrayList<Station> stations = mRoute.getStations();
		MKPlanNode start = null;
		MKPlanNode stop = null;
		List<MKWpNode> planNodes = new ArrayList<MKWpNode>();
		// Coordinates become integer microdegrees by truncation. For example, lat 39.9151237 times
		// 1E6 gives 39915123.
		for (int i = 0; i < stations.size(); i++) {
			MKWpNode node = new MKWpNode();
			double lat = Double.parseDouble(stations.get(i).getLat());
			double lng = Double.parseDouble(stations.get(i).getLng());
			node.pt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			if (i == 0) {
				MKPlanNode nodeStart = new MKPlanNode();
				nodeStart.pt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				start = nodeStart;
			}
			// Every station except the last is added as a waypoint, so the first station is both
			// the start node and the first waypoint. With one station, start and stop are the same
			// point and there are no waypoints.
			if (i == stations.size() - 1) {
				MKPlanNode nodeStop = new MKPlanNode();
				nodeStop.pt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				stop = nodeStop;
			} else
				planNodes.add(node);
		}
		startPlanNode = start;
		endPlanNode = stop;
		// Both names are passed empty, so the search works from the points alone.
		mSearch.drivingSearch("", start, "", stop, planNodes);
	}

	/**
	 * Places the user marker at the last saved map center, if there is one. setMapCenter does
	 * nothing on null.
	 */
	private void initLocOverLay() {
		myLocData = new LocationData();
		myLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		myLocationOverlay.setData(myLocData);
		Location location = KKApplication.getInstance().getLastMapCenter();
		setMapCenter(location);
	}

	private void showRoute() {
		ArrayList<Station> stations = mRoute.getStations();
		GeoPoint start = null;
		GeoPoint stop = null;
		GeoPoint[][] routeData = new GeoPoint[stations.size()][];
		for (int i = 0; i < stations.size(); i++) {
			double lat = Double.parseDouble(stations.get(i).getLat());
			double lng = Double.parseDouble(stations.get(i).getLng());
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			if (i == 0) {
				start = point;
			} else if (i == stations.size() - 1) {
				stop = point;
			} else
				routeData[i] = new GeoPoint[] { point };
		}
		MKRoute route = new MKRoute();
		route.customizeRoute(start, stop, routeData);
		RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
		routeOverlay.setData(route);
		mMapView.getOverlays().add(routeOverlay);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 500);
	}

	/**
	 * Binds the route_show layout views. The price, seat count and countdown text use the bundled
	 * IMPACT font, and all three buttons send their clicks to onClick.
	 */
	private void initViews() {
		titleTx = (TextView) findViewById(R.id.title);
		titleTx.setText("KK拼车");
		menuBtn = (ImageButton) findViewById(R.id.leftBtn);
		menuBtn.setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.omapview);
		car_pic = (RoundImageView) findViewById(R.id.car_pic);
		car_back = (RoundProgressBar) findViewById(R.id.car_back);
		car_back_layout = (FrameLayout) findViewById(R.id.car_back_layout);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/IMPACT.ttf");
		route_price = (TextView) findViewById(R.id.route_price);
		route_price.setTypeface(typeFace);
		rest_seat = (TextView) findViewById(R.id.rest_seat);
		rest_seat.setTypeface(typeFace);
		car_number = (TextView) findViewById(R.id.car_number);
		driver_name = (TextView) findViewById(R.id.driver_name);
		order_done = (TextView) findViewById(R.id.order_done);
		order_wait_time = (TextView) findViewById(R.id.order_wait_time);
		order_wait_time.setTypeface(typeFace);
		order_accept_rate = (TextView) findViewById(R.id.order_accept_rate);
		call_driver = (Button) findViewById(R.id.call_driver);
		call_driver.setBackgroundResource(R.drawable.btn_order_blue);
		creat_order = (Button) findViewById(R.id.creat_order);
		creat_order.setBackgroundResource(R.drawable.btn_order_green);
		cancel_order_btn = (Button) findViewById(R.id.cancel_order_btn);
		cancel_order_btn.setBackgroundResource(R.drawable.btn_order_green_line);
		call_driver.setOnClickListener(this);
		creat_order.setOnClickListener(this);
		cancel_order_btn.setOnClickListener(this);

	}

	/**
	 * Fills the driver panel from the first entry of mRoute.getDriver(), not from mDriver, and
	 * blocks ordering when that car has no free seats.
	 */
	private void showDriverMsg() {
		Car car = mRoute.getDriver().get(0).getCar_info();
		String price = mRoute.getRef_price();
		// The price is parsed as a float and truncated, so "25.8" is shown as 25.
		int nPrice = (int) Float.parseFloat(price);
		route_price.setText(String.valueOf(nPrice));
		// Free seats are the seat count minus the used count. For example, "4" and "1" give 3.
		int seatLast = Integer.parseInt(car.getSite_count()) - Integer.parseInt(car.getSite_count_used());
		rest_seat.setText("" + seatLast);
		car_number.setText(car.getCar_number());
		driver_name.setText(mRoute.getDriver().get(0).getName());
		// Labels are drawn in white and the numbers in orange, using inline HTML font tags.
		order_done.setText(Html.fromHtml("<font color=#FFFFFF>已完成 </font> <font color=#FF6600>" + mRoute.getDriver().get(0).getAll_count() + "</font><font color=#FFFFFF> 单</font>"));
		order_accept_rate.setText(Html.fromHtml("<font color=#FFFFFF>接单率 </font> <font color=#FF6600>" + mRoute.getDriver().get(0).getOrder_accept_rate() + "</font>"));
		// The picture is loaded only when a URL is present and is cached on disc. Otherwise
		// car_pic keeps its layout image.
		if (car.getPic() != null) {
			DisplayImageOptions option = new DisplayImageOptions.Builder().cacheOnDisc().build();
			ImageLoader.getInstance().displayImage(car.getPic(), car_pic, option, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// A null bitmap, or a null result from convertHeadPicture, falls back to the
					// default car image. Any exception is only printed.
					if (loadedImage == null) {
						car_pic.setImageResource(R.drawable.car_default);
						return;
					}
					try {
						Bitmap bmp = Utils.convertHeadPicture(loadedImage);
						if (bmp == null)
							car_pic.setImageResource(R.drawable.car_default);
						else {
							car_pic.setImageBitmap(bmp);
							UtilsView.zoomUpPic(car_pic, loadedImage, getActivity());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
		// With used seats at or above capacity, the order button is disabled and dimmed and a tip
		// dialog is shown, but the route stays on screen.
		if (Integer.parseInt(car.getSite_count()) <= (Integer.parseInt(car.getSite_count_used()))) {
			creat_order.setText("车已满员");
			creat_order.setEnabled(false);
			creat_order.setTextColor(getResources().getColor(R.color.white_0_3));
			Utils.showKKTipDialog(getActivity(), "车已满员:(", "请选择其他车辆", null, true);
		}
	}

	// 更新位置
	private void updateLocation(Location location) {
		// The user marker moves only while no map center has been saved. Every non-null location
		// triggers a driver position request.
		if (location != null) {
			if (KKApplication.getInstance().getLastMapCenter() == null)
				setMapCenter(location);
			reqDriverPosition();
		}
	}

	/**
	 * Asks the server for mDriver's position. On code 2000 it copies the parsed lat and lng into
	 * mDriver and redraws the marker. Other codes and errors change nothing.
	 */
	private void reqDriverPosition() {
		ApiRequest apiRequest = RequestFactory.createDriverPositionRequest(mDriver.getDriver_id());
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int errorCode, String errorMessage) {
				if (errorCode == 2000) {
					DriverPosition driver_positon = AndroidJsonParser.driverPosition(response.toString());
					Positon p = driver_positon.getPositon();
					mDriver.setLatitude(p.getLat());
					mDriver.setLongitude(p.getLng());
					drawOverLay();
				}
			}

			@Override
			public void onRequestError(EDJError error) {

			}

		});
		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	/**
	 * Pushes mDriver into the driver overlay. It does nothing until a driver was passed in.
	 */
	private void drawOverLay() {
		if (mDriver != null) {
			kkOverlays.updateDriver(mDriver);
		}
	}

	/**
	 * Moves only the user location marker, using the bearing, longitude and latitude. The map's
	 * center itself is not changed here.
	 */
	private void setMapCenter(Location loc) {
		if (loc != null) {
			myLocData.direction = loc.getBearing();
			myLocData.longitude = loc.getLongitude();
			myLocData.latitude = loc.getLatitude();
			myLocationOverlay.setData(myLocData);
			mMapView.refresh();
		}
	}

	/**
	 * Called from onTimeCountDown partway through the countdown. Its state moves through
	 * REQUESTING and then START on success, and every failure closes the page.
	 */
	private void reqCreatOrder() {
		timeCountingStatus = TIME_COUNTING_STATUS_REQUESTING;
		showLoadingDialog(false);
		Location location = KKApplication.getInstance().getLastKownLocation();
		// "0" is sent as the driver id when the route lists no drivers. Otherwise the first listed
		// driver's id is used.
		String driver_id = "0";
		if (!mRoute.getDriver().isEmpty()) {
			DriverInRoute driver = mRoute.getDriver().get(0);
			driver_id = driver.getId();
		}
		// The order carries the user's last known position, route and station ids and names,
		// current time and address.
		ApiRequest apiRequest = RequestFactory.creatCreatOrderRequest(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), mRoute.getId(), Utils.getCurrentTime2m(), mRoute.getStart_station_name(),
				mRoute.getStart_station_id(), mRoute.getEnd_station_name(), mRoute.getEnd_station_id(), driver_id, KKApplication.getInstance().getAddress());
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int errorCode, String errorMessage) {
				hideLoadingDialog();
				if (errorCode == 2000) {
					try {
						// Only order_id is read from the "order" object. A missing object throws,
						// and the page is closed.
						JSONObject object = new JSONObject(response.toString()).getJSONObject("order");
						OrderInfo order = new OrderInfo();
						order.setOrder_id(object.optString("order_id"));
						order.setStatus(OrderStatusManager.STATUS_CUSTOMER_CREATED);
						// START is what later lets reqCancelOrder send a server-side cancel for
						// this order id.
						timeCountingStatus = TIME_COUNTING_STATUS_START;
						OrderStatusManager.setCurrentOrder(order, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
						OrderStatusManager.setCurrentOrderDriver(mDriver);
						OrderStatusManager.setCurrentOrderCar(mRoute.getDriver().get(0).getCar_info());
						// Polling drives onStatusChanged, which closes the page on acceptance,
						// rejection or cancellation.
						OrderStatusManager.startPolling();
					} catch (JSONException e) {
						Utils.toastKKShowNetError();
						stopTimeCountDown();
						finish();
						showGoBackanimation();
					}
				} else {
					Utils.toastKKShowNetError();
					stopTimeCountDown();
					finish();
					showGoBackanimation();
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				hideLoadingDialog();
				Utils.toastKKShowNetError();
				stopTimeCountDown();
				finish();
				showGoBackanimation();
			}

		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	/**
	 * 取消订单
	 */
	private void reqCancelOrder(final boolean byTime) {// byTime true,超时自动取消
		// An order exists on the server, so an update request is sent for the current order id
		// with the user's position, the fixed code "8" and the address.
		if (timeCountingStatus == TIME_COUNTING_STATUS_START) {
			Location location = KKApplication.getInstance().getLastKownLocation();
			ApiRequest apiRequest = RequestFactory.createOrderUpdateRequest(OrderStatusManager.getCurrentOrder().getOrder_id(), String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), "8",
					KKApplication.getInstance().getAddress());
			apiRequest.setListener(new ApiRequest.ApiRequestListener() {

				@Override
				public void onRequestSuccess(Object response, int errorCode, String errorMessage) {
					hideLoadingDialog();
					AndroidJsonParser.commonParser(response.toString());
					if (errorCode == 2000) {
						// On success the local order is marked as cancelled by the customer before
						// the page closes.
						OrderInfo order = OrderStatusManager.getCurrentOrder();
						order.setStatus(OrderStatusManager.STATUS_CUSTOMER_CANCEL);
						OrderStatusManager.setCurrentOrder(order, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
						stopTimeCountDown();
						// A timeout cancel shows the timeout toast and closes 1000 ms later. A
						// user cancel closes at once.
						if (byTime) {
							Utils.toastKKShow("响应超时", "请稍后再试");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
									showGoBackanimation();
								}
							}, 1000);
						} else {
							Utils.toastKKShow("订单取消成功", "");
							finish();
							showGoBackanimation();
						}
						timeCountingStatus = TIME_COUNTING_STATUS_NORMAL;
					} else {
						// On a failed cancel, the saved current order is cleared and the page
						// still closes.
						OrderStatusManager.saveCurrentOrder(null);
						stopTimeCountDown();
						finish();
						showGoBackanimation();
					}
				}

				@Override
				public void onRequestError(EDJError error) {
					hideLoadingDialog();
					OrderStatusManager.saveCurrentOrder(null);
					stopTimeCountDown();
					finish();
					showGoBackanimation();
				}

			});
			showLoadingDialog(false);
			AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
		} else if (timeCountingStatus == TIME_COUNTING_STATUS_READY) {
			Utils.toastKKShow("订单取消成功", "");
			stopTimeCountDown();
			finish();
			showGoBackanimation();
		} else if (timeCountingStatus == TIME_COUNTING_STATUS_REQUESTING) {

		}
	}

	// 观察者回调，被观察者的数据发生改变时调用
	@Override
	public void update(final Observable observable, Object data) {
		if (observable instanceof KKLocation) {
			KKLocation kkLocation = (KKLocation) observable;
			Location location = kkLocation.getLocation();
			updateLocation(location);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftBtn:
		case R.id.cancel_order_btn:
		case R.id.top_right_textview:
			onBackPressed();
			break;
		case R.id.call_driver:
			Utils.callPhoneDialog(this, mDriver.getPhone(), mDriver.getName());
			break;
		case R.id.creat_order:
			showCallingDriver();
			timeCountingStatus = TIME_COUNTING_STATUS_READY;
			// onTimeCountDown reads the count in tenths of the 60 seconds shown, with 600 as the
			// full progress bar.
			startTimeCountDown(10 * 10, 10 * 60);
			break;
		}
	}

	/**
	 * Flips the car picture to the countdown ring and swaps the call and order buttons for the
	 * cancel button. It does nothing without a route driver.
	 */
	private void showCallingDriver() {
		if ((mRoute == null) || (mRoute.getDriver().isEmpty()))
			return;

		Animation aniback = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_back);
		aniback.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				car_pic.setVisibility(View.GONE);
				car_back_layout.setVisibility(View.VISIBLE);
				car_back_layout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_font));
			}
		});
		// Both views play rotate_back. When it ends, the picture is hidden and the ring layout is
		// shown and plays rotate_font.
		car_back_layout.setVisibility(View.INVISIBLE);
		car_pic.startAnimation(aniback);
		car_back_layout.startAnimation(aniback);
		call_driver.setVisibility(View.GONE);
		creat_order.setVisibility(View.GONE);
		cancel_order_btn.setVisibility(View.VISIBLE);

	}

	/**
	 * During any booking state other than NORMAL, back asks for confirmation and then cancels.
	 * Otherwise it stops the countdown and leaves as usual.
	 */
	@Override
	public void onBackPressed() {
		if (timeCountingStatus != TIME_COUNTING_STATUS_NORMAL)
			Utils.showKKTipDialog(getActivity(), "", "确定取消订单吗", new TipOkListener() {

				@Override
				public void onConfirm() {
					reqCancelOrder(false);
				}
			});
		else {
			stopTimeCountDown();
			super.onBackPressed();
			showGoBackanimation();
		}
	}

	private boolean isTimeCounting() {
		return timeCountingStatus == TIME_COUNTING_STATUS_START;
	}

	/**
	 * Each tick updates the progress bar, and every tenth count also updates the seconds shown.
	 */
	@Override
	protected void onTimeCountDown(int count) {
		super.onTimeCountDown(count);
		LogUtil.d("TimeTick", "去 " + count);
		if (count % 10 == 0) {
			int sec = count / 10;
			// The create request is sent when sec is 55, that is at count 550. For example, count
			// 120 gives sec 12 and shows "48".
			if (60 - sec == 5)
				reqCreatOrder();
			order_wait_time.setText(String.valueOf(60 - sec));
		}
		// The bar is 600 minus the count. For example, count 550 sets the progress to 50.
		car_back.setProgress(600 - count);
	}

	@Override
	protected void onTimeFinish() {
		super.onTimeFinish();
		reqCancelOrder(true);
		car_back.setProgress(600);
		order_wait_time.setText("60");
	}

	@Override
	protected void onTimeCanceled() {
		super.onTimeCanceled();
		timeCountingStatus = TIME_COUNTING_STATUS_NORMAL;
	}

	@Override
	public void onStatusChanged(OrderInfo order) {
		checkOrderIsCancelOrRejected();
		updateViewByOrder(OrderStatusManager.getCurrentOrder());
	}

	/**
	 * Status 5 is shown as a rejection, and statuses 9 and 10 as a cancellation. All three stop
	 * the countdown and close the page.
	 */
	private void checkOrderIsCancelOrRejected() {
		OrderInfo order = OrderStatusManager.getCurrentOrder();
		if (order != null
				&& (9 == order.getStatus() || 5 == order.getStatus() || 10 == order.getStatus())) {
			boolean isReject = 5 == order.getStatus();
			stopTimeCountDown();
			Utils.toastKKShow((isReject ? "拒绝" : "取消") + "订单", "该司机现在不能为您服务", Utils.ToastType.REJECTED);
			finish();
			showGoBackanimation();
		}
	}

	/**
	 * Statuses 1 and 12 attach this route to the current order and close the page. Every other
	 * status leaves the page as it is.
	 */
	private void updateViewByOrder(OrderInfo order) {
		if (order == null) {
			return;
		}
		switch (order.getStatus()) {
		// Status 1 stores this route on the current order before the page closes. The order panel,
		// told first, shows a newly accepted order as 12.
		case 1:
		case 12:
			OrderStatusManager.setCurrentOrderRoute(mRoute);
			stopTimeCountDown();
			finish();
			showGoBackanimation();
			break;
		}
	}

	// 车辆满员广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				String action = intent.getAction();
				if ("com.valrelia.client.app.BROADCAST_ACTION_DRIVER_CAR_FULL".equals(action)) {
					String driver_id = intent.getStringExtra(EXTAR_DRIVER_ID_BROADCAST);
					if (!TextUtils.isEmpty(driver_id)&&null!=mDriver) {
						if (mDriver.getDriver_id().equals(driver_id)) {
							Utils.toastKKShow("该车已满员，请重新选择车辆");
							stopTimeCountDown();
							showGoBackanimation();
							finish();
						}
					}
				}
			}
		}
	};

	/**
	 * Sets the close transition: the page slides out at the bottom while the page below it stays
	 * in place.
	 */
	private void showGoBackanimation() {
		overridePendingTransition(R.anim.activity_stick, R.anim.push_bottom_out);
	}

}
