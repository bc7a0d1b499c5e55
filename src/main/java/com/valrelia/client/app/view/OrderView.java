/*
 * Bottom panel for the current ride order, showing the driver name, car number and car photo, with
 * buttons to call the driver, confirm boarding, open the arrival screen and cancel.
 * OrderStatusManager pushes changes into onStatusChanged, which rereads route, driver and order
 * from the manager and then lets updateViewByOrder map the order status to which buttons show and
 * whether the panel slides in or out. Boarding and cancelling send order-update requests through
 * the network manager, and on errno 2000 they write the new status back to OrderStatusManager.
 * Dialogs are kept per order id so a later status can close them. The host wires in the activity,
 * the loading, car-photo and order listeners, and the external cancel button through setters
 * before those paths run.
 */
package com.valrelia.client.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.ArriveActivity;
import com.valrelia.client.app.activitys.CommentDriverActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusChangedListener;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Car;
import com.valrelia.client.app.parser.bean.Common;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.TipOkListener;
import com.valrelia.client.app.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;

public class OrderView extends RelativeLayout implements
		OrderStatusChangedListener {
	
	private OrderViewListener listener;
	private Activity mActivity;
	/**
	 * Open dialogs keyed by order id, so a later status for the same order (driver cancel, force
	 * checkout, arrival) can close the one still showing; a new put for the same id replaces the
	 * earlier entry.
	 */
	private HashMap<String, Dialog> dialogMap = new HashMap<String, Dialog>();
	/**
	 * Order last seen in driver-accept state; null means the accept step has not yet been shown
	 * for the current order, and hideSelf resets it so the next accept is treated as new.
	 */
	private OrderInfo m_Order;
	private RoundImageView car_pic;
	private Button call2Btn, arriveBtn, onCarBtn;

	private TextView driverNameTx;

	private TextView carnumTx1;

	private View layout_going;

	/**
	 * Default no-op listener, so updateViewByOrder and onBackPressed can call it unconditionally
	 * until setOnCreatOrderListener replaces it.
	 */
	private OnCreatOrderListener onCreatOrderListener = new OnCreatOrderListener() {

		@Override
		public void onCreatedOrder() {
		}

		@Override
		public void onOrderAccept() {
		}

		@Override
		public void onOrderFinish() {
		}

		@Override
		public void onBorded() {
		}
	};

	private OnLoadingListener onLoadingListener;

	private TextView cancelOrder2Btn;

	private MsgRoute route;

	private boolean watingBySQL = true;

	/**
	 * When true, a driver drop-off status only hides the panel instead of opening the arrival
	 * dialog.
	 */
	public static boolean isArriveActivityShowing = false;

	private CarPicClickListener carPicClickListener;

	public void setOnLoadingListener(OnLoadingListener listener) {
		onLoadingListener = listener;
	}

	/**
	 * The cancel button lives outside this view's layout; it must be set before a status reaches
	 * updateViewByOrder, whose branches change its visibility.
	 */
	public void setCancelOrder2Btn(TextView cancelOrder2Btn) {
		this.cancelOrder2Btn = cancelOrder2Btn;
		cancelOrder2Btn.setOnClickListener(cancelListener);
	}

	public void setCarPicClickListener(CarPicClickListener listener) {
		carPicClickListener = listener;
	}

	/**
	 * The inflated layout is added as a full-width child before initView, because findViewById
	 * only finds views already attached; initEvent runs last since it uses the buttons initView
	 * bound.
	 */
	public OrderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(
				R.layout.orderview, null);
		addView(view, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		initView();
		initEvent();
	}

	public void setMActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public OrderView(Context context) {
		this(context, null);
	}

	/**
	 * Route and driver are applied before the order, so the text and photo are filled in before
	 * updateViewByOrder decides whether to show the panel; status polling starts after that.
	 */
	public void restore(Driver driver, OrderInfo order, MsgRoute route) {
		updateViewByRoute(route);
		updateViewByDriver(driver);
		updateViewByOrder(order);
		OrderStatusManager.startPolling();
	}

	public void setListener(OrderViewListener listener) {
		this.listener = listener;
	}

	private void initView() {
		layout_going = findViewById(R.id.layout_going);

		driverNameTx = (TextView) findViewById(R.id.drivername);
		carnumTx1 = (TextView) findViewById(R.id.carnum1);
		car_pic = (RoundImageView) findViewById(R.id.car_img);
		call2Btn = (Button) findViewById(R.id.call2);
		call2Btn.setBackgroundResource(R.drawable.btn_order_blue);
		arriveBtn = (Button) findViewById(R.id.arrive);
		arriveBtn.setBackgroundResource(R.drawable.btn_order_green);
		onCarBtn = (Button) findViewById(R.id.oncar);
		onCarBtn.setBackgroundResource(R.drawable.btn_order_green);
	}

	private void initEvent() {
		OnClickListener callListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The driver is read at click time rather than cached, so the call always targets
				// the current order's driver; without one the click does nothing.
				Driver driver = OrderStatusManager.getCurrentOrderDriver();
				if (driver == null) {
					return;
				}
				Utils.callPhoneDialog(getContext(), driver.getPhone(), "司机"
						+ driver.getName());
			}
		};
		call2Btn.setOnClickListener(callListener);
		car_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				carPicClickListener.onCarPicClick();
			}
		});

		onCarBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reqGetOnCar();
			}
		});
		arriveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before starting ArriveActivity so a second tap cannot open it twice.
				arriveBtn.setEnabled(false);
				Intent intent = new Intent(getContext(), ArriveActivity.class);
				intent.putExtra("com.valrelia.client.app.EXTRA_DRIVER_IN_ROUTE",
						OrderStatusManager.getDriverInRoute());
				getContext().startActivity(intent);
				if (mActivity != null) {
					// The slide-in transition is only applied when the host activity was given
					// through setMActivity.
					mActivity.overridePendingTransition(R.anim.push_bottom_in,
							R.anim.activity_stick);
				}

				// re-enable the button after a short delay to block double taps
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						arriveBtn.setEnabled(true);
					}
				}, 1000);
			}
		});
		// swallow clicks so they don't reach views underneath
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Slides up from one own-height below its place (Y offset 1 to 0) over 300 ms, only when not
	 * already visible; the listener is told on every call anyway.
	 */
	private void show() {
		if (getVisibility() != View.VISIBLE) {
			Animation showAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					0f, Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0f);
			showAnimation.setDuration(300);
			startAnimation(showAnimation);
			setVisibility(View.VISIBLE);
		}
		onVisibleChanged(true);
	}

	/**
	 * Reverse slide, Y offset 0 to 1. m_Order is cleared on every call, so the next driver-accept
	 * status goes through the first-sight path again.
	 */
	public void hideSelf() {
		if (getVisibility() != View.GONE) {
			Animation hideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 1f);
			hideAnimation.setDuration(300);
			startAnimation(hideAnimation);
			setVisibility(View.GONE);
		}

		onVisibleChanged(false);
		m_Order = null;
	}

	private void onVisibleChanged(boolean visible) {
		if (listener != null) {
			listener.onVisibleChanged(visible);
		}
	}
	
	@Override
	public void onStatusChanged(OrderInfo order) {		

		updateViewByRoute(OrderStatusManager.getCurrentOrderRoute());
		updateViewByDriver(OrderStatusManager.getCurrentOrderDriver());
		updateViewByOrder(OrderStatusManager.getCurrentOrder());
		if (order.getStatus() == OrderStatusManager.STATUS_DRIVER_FORCE_CHECKOUT) {
			dismissDialog(order);
		}
	}

	private OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			cancelOrder();
		}
	};

	/**
	 * The dialog is stored under the current order id so dismissDialog can close it if the order
	 * changes first; only confirming it sends the cancel request.
	 */
	private void cancelOrder() {
		Dialog dialog = Utils.showKKTipDialog(getContext(), "取消订单",
				"司机正在接您的路上，确定取消吗", new TipOkListener() {

					@Override
					public void onConfirm() {
						reqCancelOrder();
					}
				});
		dialogMap.put(OrderStatusManager.getCurrentOrder().getOrder_id(),
				dialog);
	}

	/**
	 * Sends a customer-cancel status with the last known location and address. The loading
	 * indicator is shown before enqueueing and hidden in both callbacks. On errno 2000 the current
	 * order gets the cancel status, is stored back with ORDER_STATUS_FROM_OTHER, and the panel
	 * hides; any other errno shows the server's message.
	 */
	private void reqCancelOrder() {
		Location location = KKApplication.getInstance().getLastKownLocation();
		ApiRequest apiRequest = RequestFactory
				.createOrderUpdateRequest(
						OrderStatusManager.getCurrentOrder().getOrder_id(),
						String.valueOf(location.getLongitude()),
						String.valueOf(location.getLatitude()),
						String.valueOf(OrderStatusManager.STATUS_CUSTOMER_CANCEL), KKApplication.getInstance()
								.getAddress());
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int errno, String errstr) {
				onLoadingListener.hideLoading();
				// Parsed before the errno check, but its message is only used on the failure
				// branch.
				Common common = AndroidJsonParser.commonParser(response.toString());
				if (errno == 2000) {
					Utils.toastKKShow("订单取消成功", "");
					OrderInfo order = OrderStatusManager.getCurrentOrder();
					order.setStatus(OrderStatusManager.STATUS_CUSTOMER_CANCEL);
					OrderStatusManager.setCurrentOrder(order, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
					hideSelf();
				} else {
					Utils.toastKKShow(common.getMsg());
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				onLoadingListener.hideLoading();
				Utils.toastKKShowNetError();
				
			}
		});
		onLoadingListener.showLoading(false);
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	private void reqGetOnCar() {
		// Stays disabled until either callback runs, so repeated taps cannot queue duplicate
		// boarding requests.
		onCarBtn.setEnabled(false);
		Location location = KKApplication.getInstance().getLastKownLocation();
		ApiRequest apiRequest = RequestFactory
				.createOrderUpdateRequest(
						OrderStatusManager.getCurrentOrder().getOrder_id(),
						String.valueOf(location.getLongitude()),
						String.valueOf(location.getLatitude()),
						String.valueOf(OrderStatusManager.STATUS_CUSTOMER_BOARDED), KKApplication.getInstance()
								.getAddress());
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object response, int errno, String errstr) {
				onLoadingListener.hideLoading();
				onCarBtn.setEnabled(true);
				// On success the boarded status is written back to the manager; unlike cancel, a
				// non-2000 errno shows the generic network error rather than the server message.
				if (errno == 2000) {
					Utils.toastKKShow("您已上车", "");
					OrderInfo order = OrderStatusManager.getCurrentOrder();
					order.setStatus(OrderStatusManager.STATUS_CUSTOMER_BOARDED);
					OrderStatusManager.setCurrentOrder(order, OrderStatusManager.ORDER_STATUS_FROM_OTHER);
				} else {
					Utils.toastKKShowNetError();
				}
			}

			@Override
			public void onRequestError(EDJError error) {
				onCarBtn.setEnabled(true);
				onLoadingListener.hideLoading();
				Utils.toastKKShowNetError();
			}
		});
		onLoadingListener.showLoading(false);
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	public void updateViewByRoute(MsgRoute route) {
	}

	/**
	 * Does nothing until OrderStatusManager.pollinit is set. After that, creating and created hide
	 * the panel, accept and confirm show the boarding layout, boarded shows the arrive button, and
	 * drop-off, cancel, any other status or a null order hide it along with the cancel button.
	 */
	private void updateViewByOrder(OrderInfo order) {
		if (OrderStatusManager.pollinit) {
			if (order != null) {
				int status = order.getStatus();
				if (status == OrderStatusManager.STATUS_CUSTOMER_CREATING) {
					hideSelf();
				} else if (status == OrderStatusManager.STATUS_CUSTOMER_CREATED) {
					hideSelf();
				} else if (status == OrderStatusManager.STATUS_DRIVER_ACCEPT) {
					// a newly created order is shown as accepted the first time it is seen
					if (m_Order == null) {
						// For example, the first accept for an order has m_Order null: the status
						// is rewritten to confirm, the recursive call runs the confirm branch
						// (toast, boarding button, cancel button), and m_Order is set. Later
						// accepts skip this and only call show, so the toast appears once per
						// order until hideSelf.
						order.setStatus(OrderStatusManager.STATUS_CUSTOMER_CONFIRM);
						updateViewByOrder(order);
						m_Order = order;
					}
					show();
				} else if (status == OrderStatusManager.STATUS_CUSTOMER_CONFIRM) {
					layout_going.setVisibility(View.VISIBLE);
					Utils.toastKKShow("下单成功", "司机正在接您的路上",
							Utils.ToastType.SUCCESS);
					arriveBtn.setVisibility(View.GONE);
					// While waiting for pickup only the boarding button shows; the arrive button
					// replaces it once boarded.
					onCarBtn.setVisibility(View.VISIBLE);

					onCreatOrderListener.onOrderAccept();
					cancelOrder2Btn.setVisibility(View.VISIBLE);
					show();
				} else if (status == OrderStatusManager.STATUS_CUSTOMER_BOARDED) {
					layout_going.setVisibility(View.VISIBLE);
					arriveBtn.setVisibility(View.VISIBLE);
					onCarBtn.setVisibility(View.GONE);
					cancelOrder2Btn.setVisibility(View.GONE);
					show();
				} else if (status == OrderStatusManager.STATUS_CUSTOMER_GETOFF_BYDRIVER) {
					if (isArriveActivityShowing) {
						hideSelf();
					} else {
						// Drop-off by the driver opens an arrival dialog offering to close it or
						// open the rating screen for this order id.
						final KKDialog dialog = new KKDialog(getContext(),
								R.style.KKDialog);
						dialog.show();
						dialog.setTitle("您已到达目的地");

						dialog.setPositiveButton("关闭", new OnClickListener() {

							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButton("去评价", new OnClickListener() {

							@Override
							public void onClick(View view) {
								Intent intent = new Intent(getContext(),
										CommentDriverActivity.class);
								intent.putExtra("id", order.getOrder_id());
								getContext().startActivity(intent);
								dialog.dismiss();
							}
						});
						// Any earlier dialog for this order, such as a cancel confirmation, is
						// closed before the arrival dialog takes its slot in the map.
						dismissDialog(order);
						dialogMap.put(order.getOrder_id(), dialog);
						hideSelf();
						onCreatOrderListener.onOrderFinish();
						cancelOrder2Btn.setVisibility(View.GONE);
					}
				} else if (status == OrderStatusManager.STATUS_CUSTOMER_GETOFF) {
					hideSelf();
					cancelOrder2Btn.setVisibility(View.GONE);
				} else if (status == OrderStatusManager.STATUS_DRIVER_CANCEL) {
					dismissDialog(order);
					hideSelf();
					cancelOrder2Btn.setVisibility(View.GONE);
				} else {
					hideSelf();
					cancelOrder2Btn.setVisibility(View.GONE);
				}
			} else {
				hideSelf();
				cancelOrder2Btn.setVisibility(View.GONE);
			}
		}
	}

	private void updateViewByDriver(final Driver driver) {
		// Name and car number are only overwritten when non-empty, so blank values keep the
		// previous text. The car comes from the manager, not from the driver. Exceptions are
		// printed and swallowed so updateViewByOrder, which runs next, still runs.
		if (driver != null) {
			try {
				if (!TextUtils.isEmpty(driver.getName())) {
					driverNameTx.setText(driver.getName());
				}
				Car mCar = OrderStatusManager.getCurrentOrderCar();
				if (mCar != null) {
					if (!TextUtils.isEmpty(mCar.getCar_number())) {
						carnumTx1.setText(mCar.getCar_number());
					}
					DisplayImageOptions option = new DisplayImageOptions.Builder()
							.cacheOnDisc().build();
					// Cached on disc. When loading completes, a null bitmap falls back to the
					// default car drawable; otherwise the image is converted by
					// Utils.convertHeadPicture. Failed or cancelled loads leave the current image.
					ImageLoader.getInstance().displayImage(mCar.getPic(),
							car_pic, option, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (loadedImage == null) {
										car_pic.setImageResource(R.drawable.car_default);
									} else {
										car_pic.setImageBitmap(Utils.convertHeadPicture(loadedImage));
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissDialog(OrderInfo order) {
		// Cancels only when a dialog is stored for this id and is showing; the map entry itself is
		// left in place.
		if (dialogMap != null && order != null
				&& !TextUtils.isEmpty(order.getOrder_id())
				&& dialogMap.get(order.getOrder_id()) != null
				&& dialogMap.get(order.getOrder_id()).isShowing()) {
			dialogMap.get(order.getOrder_id()).cancel();
		}
	}

	public void setOnCreatOrderListener(OnCreatOrderListener listener) {
		this.onCreatOrderListener = listener;
	}

	public static interface OnCreatOrderListener {
		
		void onCreatedOrder();
		
		void onOrderAccept();

		void onOrderFinish();

		void onBorded();
	}

	public static interface OnLoadingListener {

		void showLoading(boolean cancelable);

		void hideLoading();
	}

	public static interface CarPicClickListener {

		void onCarPicClick();
	}

	/**
	 * Timeout path: toasts, then sends the same cancel request as a confirmed cancel, without
	 * asking the user.
	 */
	public void onTimeFinish() {
		Utils.toastKKShow("等待超时", null);
		this.reqCancelOrder();
	}

	/**
	 * Returns true when the press is consumed. With no order, a visible panel hides itself. Accept
	 * or confirm opens the cancel confirmation. Boarded notifies onBorded. Every other case
	 * returns false so the host handles it.
	 */
	public boolean onBackPressed() {
		if (OrderStatusManager.getCurrentOrder() == null) {
			if (getVisibility() == View.VISIBLE) {
				hideSelf();
				return true;
			}
		} else {
			OrderInfo orderInfo = OrderStatusManager.getCurrentOrder();
			if (orderInfo.getStatus() == OrderStatusManager.STATUS_DRIVER_ACCEPT
					|| orderInfo.getStatus() == OrderStatusManager.STATUS_CUSTOMER_CONFIRM) {
				cancelOrder();
				return true;
			} else if (orderInfo.getStatus() == OrderStatusManager.STATUS_CUSTOMER_BOARDED) {
				onCreatOrderListener.onBorded();
				return true;
			}

		}
		return false;
	}

}
