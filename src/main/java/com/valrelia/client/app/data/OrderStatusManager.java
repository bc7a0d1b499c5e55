/*
 * Keeps the client's current order in ObjectCache, accepts order updates from push, polling or
 * other sources, and passes the accepted ones to registered listeners. setCurrentOrder lets an
 * update through only when getStatusIndex ranks its status at or above the cached one. It then
 * stores the order, notifies each OrderStatusChangedListener and, for an ended order, stops
 * polling and clears the cache. Storing an order also maps its status onto the application's user
 * status. Polling is a chain of one-shot Timer tasks 18 seconds apart, each rescheduled from the
 * reply handler of reqPolling while the timer exists; one-shot queries never reschedule.
 */
package com.valrelia.client.app.data;

import android.text.TextUtils;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Car;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.DriverInRoute;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.ObjectCache;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderStatusManager {
	public static final int STATUS_CUSTOMER_CREATING = -1;// 订单正在创建的过程中
	public static final int STATUS_CUSTOMER_CREATED = 0;// 订单已经生成,正在等待司机响应
	public static final int STATUS_DRIVER_ACCEPT = 1;// 司机接单
	public static final int STATUS_CUSTOMER_BOARDED = 2;// 客户已上车
	public static final int STATUS_CUSTOMER_GETOFF_BYDRIVER = 3;// 行程结束,等待支付/评价
	public static final int STATUS_CUSTOMER_COMMENT = 4;// 已评论,等待支付
	public static final int STATUS_DRIVER_REJECT = 5;// 订单被司机拒绝
	public static final int STATUS_CUSTOMER_CANCEL = 8;// 乘客取消订单
	public static final int STATUS_DRIVER_CANCEL = 9;// 司机取消订单
	public static final int STATUS_DRIVER_FORCE_CHECKOUT = 10;// 司机提前收款
	public static final int STATUS_CUSTOMER_CONFIRM = 12;// 确认叫车
	public static final int STATUS_CUSTOMER_GETOFF = 13;// 乘客下车

	/**
	 * Origin tags passed to setCurrentOrder; tcEvent records an analytics event only for PUSH and
	 * POLLING.
	 */
	public static final int ORDER_STATUS_FROM_PUSH = 1;
	public static final int ORDER_STATUS_FROM_POLLING = 2;
	public static final int ORDER_STATUS_FROM_OTHER = 3;

	/**
	 * Non-null only while polling is active; each poll is a separate task scheduled on it.
	 */
	private static Timer pollingTimer;
	private static List<OrderStatusChangedListener> listeners;
	/**
	 * In-memory route for the current order, filled by polling, by setCurrentOrderRoute, or lazily
	 * from ObjectCache.
	 */
	private static MsgRoute currentRoute;
	/**
	 * Set to true by reqPolling each time a polled status is applied.
	 */
	public static boolean pollinit = true;

	static {
		listeners = new ArrayList<OrderStatusChangedListener>();
	}

	/**
	 * Synchronized on the class, so it serializes with startPolling, stopPolling and the listener
	 * methods. Steps run in order: rank check, saving, listener notification, then polling
	 * shutdown for ended orders, so the order is still cached while listeners run.
	 */
	public synchronized static void setCurrentOrder(OrderInfo order, int from) {

		if (checkIsNew(order, from)) {
			// CONFIRM orders reach listeners but are not written to the cache, so the cached
			// status keeps its previous rank.
			if (order != null
					&& order.getStatus() != STATUS_CUSTOMER_CONFIRM) {// 保存状态到本地保存
				OrderStatusManager.saveCurrentOrder(order);
			}
			onOrderStatusChanged(order, from);
			if (order != null) {// stop order status polling once the order has ended

				// Ended states: each stops the polling chain and empties last_order, which through
				// checkoutCustomerStatus(null) also sets the user status to STATUS_LOGEDIN.
				if (order.getStatus() == STATUS_CUSTOMER_CANCEL
						|| order.getStatus() == STATUS_DRIVER_CANCEL
						|| order.getStatus() == STATUS_CUSTOMER_GETOFF
						|| order.getStatus() == STATUS_DRIVER_REJECT
						|| order.getStatus() == STATUS_DRIVER_FORCE_CHECKOUT
						|| order.getStatus() == STATUS_CUSTOMER_GETOFF_BYDRIVER
						|| order.getStatus() == STATUS_CUSTOMER_COMMENT) {
					stopPolling();
					LogUtil.d(
							"ORDER",
							"setCurrentOrder null");

					if (order.getStatus() != STATUS_CUSTOMER_CONFIRM) {
						OrderStatusManager.saveCurrentOrder(null);
					}
				}
			} else {
				stopPolling();
			}
		}

	}

	/**
	 * Maps an order's status onto the application's user status: an active trip or confirmation
	 * sets STATUS_LOGEDOUT, a waiting or ended order sets STATUS_LOGEDIN. startUpLoad runs only
	 * when the stored value actually changes, while a null order always notifies.
	 */
	private static void checkoutCustomerStatus(OrderInfo order) {

		if (order == null) {
			KKApplication.getInstance().setUserStatus(
					UserStatusManager.STATUS_LOGEDIN);
			notifyUserStatusChange();
			return;
		}
		// Every status constant has a case; any other value matches none and changes nothing.
		switch (order.getStatus()) {
		case STATUS_DRIVER_ACCEPT:// 司机接单
		case STATUS_CUSTOMER_BOARDED:// 客户已上车
			// No break: ACCEPT and BOARDED notify once here and fall into the CONFIRM case, which
			// may notify a second time.
			notifyUserStatusChange();
		case STATUS_CUSTOMER_CONFIRM:
			if (KKApplication.getInstance().getUserStatus() != UserStatusManager.STATUS_LOGEDOUT) {
				KKApplication.getInstance().setUserStatus(
						UserStatusManager.STATUS_LOGEDOUT);
				KKApplication.getInstance().startUpLoad();
				notifyUserStatusChange();
			}
			break;
		case STATUS_CUSTOMER_CREATING:
		case STATUS_CUSTOMER_CREATED:// 订单已经生成,正在等待司机响应
		case STATUS_CUSTOMER_CANCEL:// 乘客取消订单
		case STATUS_DRIVER_CANCEL:// 司机取消订单
		case STATUS_DRIVER_FORCE_CHECKOUT:// 司机提前收款
		case STATUS_DRIVER_REJECT:// 订单被司机拒绝
		case STATUS_CUSTOMER_COMMENT:// 行程结束,已评论
		case STATUS_CUSTOMER_GETOFF_BYDRIVER:// 行程结束,等待支付/评价
		case STATUS_CUSTOMER_GETOFF:
			if (KKApplication.getInstance().getUserStatus() != UserStatusManager.STATUS_LOGEDIN) {
				KKApplication.getInstance().setUserStatus(
						UserStatusManager.STATUS_LOGEDIN);
				KKApplication.getInstance().startUpLoad();
				notifyUserStatusChange();
			}
			break;
		}
	}

	/**
	 * Updates the user status first, then caches the order under last_order; passing null clears
	 * that entry.
	 */
	public static void saveCurrentOrder(OrderInfo order) {
		checkoutCustomerStatus(order);
		ObjectCache.setObject("last_order", order);
	}

	public static OrderInfo getCurrentOrder() {
		return ObjectCache.getObject("last_order");
	}

	/**
	 * A single slot, not a list; addUserStatusChangeListener replaces any previous holder.
	 */
	private static UserStatusChangeListener statusChangeListener;

	private static void notifyUserStatusChange() {
		if (statusChangeListener != null) {
			statusChangeListener.onUserStatusChanged();
		}
	}

	public interface UserStatusChangeListener {
		public void onUserStatusChanged();
	}

	/**
	 * Stored under a fixed key, not per order id.
	 */
	public synchronized static void setCurrentOrderDriver(Driver driver) {
		ObjectCache.setObject("last_driver", driver);
	}

	public static Driver getCurrentOrderDriver() {
		return ObjectCache.getObject("last_driver");
	}

	/**
	 * Precondition: a current order must be cached, since its id forms the cache key; with none,
	 * getCurrentOrder() returns null and this throws NullPointerException.
	 */
	public static MsgRoute getCurrentOrderRoute() {
		if (currentRoute == null) {
			currentRoute = ObjectCache.getObject("current_order_route"
					+ getCurrentOrder().getOrder_id());
		}
		return currentRoute;
	}

	/**
	 * Writes the same per-order key that getCurrentOrderRoute reads, and the in-memory copy, so
	 * both stay in step.
	 */
	public static void setCurrentOrderRoute(MsgRoute route) {
		ObjectCache.setObject(
				"current_order_route" + getCurrentOrder().getOrder_id(), route);
		currentRoute = route;
	}

	public static DriverInRoute getDriverInRoute() {
		// Uses the first driver entry of the route; throws if the route is missing or its driver
		// list is empty.
		return getCurrentOrderRoute().getDriver().get(0);
	}

	public static void setCurrentOrderCar(Car car) {
		ObjectCache.setObject("current_order_car", car);
	}

	public static Car getCurrentOrderCar() {
		return ObjectCache.getObject("current_order_car");
	}

	/**
	 * Duplicate registrations are ignored, so a listener is called once per update.
	 */
	public synchronized static void addListener(OrderStatusChangedListener l) {
		if (listeners.contains(l))
			return;
		listeners.add(l);
	}

	public synchronized static void removeListener(OrderStatusChangedListener l) {
		if (!listeners.contains(l))
			return;
		listeners.remove(l);
	}

	/**
	 * Cancels any running timer first, because a cancelled java.util.Timer cannot schedule again;
	 * a fresh one is created and the first poll runs 18 seconds later.
	 */
	public synchronized static void startPolling() {
		if (OrderStatusManager.pollingTimer != null) {
			stopPolling();
		}
		if (OrderStatusManager.pollingTimer == null) {
			OrderStatusManager.pollingTimer = new Timer("POLLING");
			polling();
			LogUtil.d(
					"POLLING",
					"startPolling");
		}
	}

	/**
	 * Nulling the field ends the chain: polling() schedules nothing once pollingTimer is null.
	 */
	public synchronized static void stopPolling() {
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
			LogUtil.d(
					"POLLING",
					"stopPolling");
		}
	}

	/**
	 * The from argument is not passed on; listeners receive only the order.
	 */
	private synchronized static void onOrderStatusChanged(OrderInfo order,
			int from) {
		for (OrderStatusChangedListener listener : listeners) {
			listener.onStatusChanged(order);
		}
	}

	/**
	 * Built lazily on first use; ranks statuses by trip progress, independent of their numeric
	 * codes.
	 */
	private static Hashtable<Integer, Integer> statusIndex;

	/**
	 * Returns the progress rank of a status, or -1 for one not in the table, such as
	 * STATUS_CUSTOMER_CREATING. Example: STATUS_CUSTOMER_CONFIRM (code 12) ranks 4, below
	 * STATUS_CUSTOMER_BOARDED (code 2) at 7.
	 */
	public static int getStatusIndex(int status) {
		if (statusIndex == null) {
			statusIndex = new Hashtable<Integer, Integer>();
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_CREATED, 1);
			statusIndex.put(OrderStatusManager.STATUS_DRIVER_REJECT, 2);
			statusIndex.put(OrderStatusManager.STATUS_DRIVER_ACCEPT, 3);
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_CONFIRM, 4);
			statusIndex.put(OrderStatusManager.STATUS_DRIVER_CANCEL, 5);
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_CANCEL, 6);
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_BOARDED, 7);
			statusIndex.put(OrderStatusManager.STATUS_DRIVER_FORCE_CHECKOUT, 8);
			statusIndex.put(
					OrderStatusManager.STATUS_CUSTOMER_GETOFF_BYDRIVER, 9);
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_GETOFF, 10);
			statusIndex.put(OrderStatusManager.STATUS_CUSTOMER_COMMENT, 11);
		}
		if (!statusIndex.containsKey(status)) {
			return -1;
		}
		return statusIndex.get(status);
	}

	/**
	 * Compares the cached order with the incoming one by rank: a first order or an equal or higher
	 * rank is accepted, a lower rank or a null incoming order is rejected. Example: cached BOARDED
	 * (7) against incoming DRIVER_ACCEPT (3) gives false; incoming DRIVER_FORCE_CHECKOUT (8) gives
	 * true and logs an event.
	 */
	private static boolean checkIsNew(OrderInfo netOrder, int from) {
		OrderInfo localOrder = OrderStatusManager.getCurrentOrder();
		if (localOrder == null && netOrder == null) {
			return false;
		}
		boolean hasNew = false;
		if (localOrder == null && netOrder != null) {
			hasNew = true;
			LogUtil.d(
					"ORDER",
					"has new");
			tcEvent(from);
		} else if (localOrder != null && netOrder != null) {
			int localIndex = getStatusIndex(localOrder.getStatus());
			int netIndex = getStatusIndex(netOrder.getStatus());
			if (localIndex <= netIndex) {
				LogUtil.d(
						"ORDER",
						"has new");
				hasNew = true;
				// Equal ranks still count as new so listeners are notified again, but only a real
				// advance is recorded as an event.
				if (localIndex < netIndex) {
					tcEvent(from);
				}
			}
		}

		return hasNew;
	}

	/**
	 * ORDER_STATUS_FROM_OTHER records nothing.
	 */
	private static void tcEvent(int from) {
		if (from == ORDER_STATUS_FROM_POLLING) {
			TCAgent.onEvent(KKApplication.getInstance(), "订单状态获取方式", "拉取");
		} else if (from == ORDER_STATUS_FROM_PUSH) {
			TCAgent.onEvent(KKApplication.getInstance(), "订单状态获取方式", "推送");
		}
	}

	/**
	 * Schedules a single poll 18000 ms ahead; each reply handled in reqPolling calls this again,
	 * which forms the polling chain.
	 */
	private static void polling() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Reads the cached order when the task runs, not when it was scheduled.
				OrderStatusManager.reqPolling(getCurrentOrder(), false);
			}
		};
		if (pollingTimer != null) {
			pollingTimer.schedule(task, 18000);
		}
	}

	/**
	 * once marks a one-shot query that never reschedules and that re-applies statuses already
	 * recorded as seen. Without a login token, or without an order id, nothing is sent, so a
	 * running chain stops here.
	 */
	private static void reqPolling(final OrderInfo order, final boolean once) {
		LogUtil.d("ORDER", "reqPolling begin");
		if (TextUtils
				.isEmpty(KKAppProxy.getProxy().getAccountManager().getToken())) {
		} else if (order != null&& !TextUtils.isEmpty(order.getOrder_id())) {
			ApiRequest apiRequest = RequestFactory
					.createOrderQueryRequeset(order.getOrder_id());
			apiRequest
					.setListener(new ApiRequest.ApiRequestListener() {
						@Override
						public void onRequestSuccess(Object response,
								int errorCode, String errorMessage) {
							OrderInfo orderInfo = AndroidJsonParser
									.orderInfoParser(response.toString());
							// Non-2000 replies and unparsable bodies skip the update but still
							// reschedule below.
							if (errorCode == 2000
									&& orderInfo != null) {
								
								// ignore orders still waiting, already known states (except for a
								// one-shot query, which shows them again after a start) and older
								// states; the chain goes on
								if (orderInfo.getStatus() == STATUS_CUSTOMER_CREATED
										|| (!once && KKApplication.getInstance()
												.getOrderStatus(
														orderInfo.getOrder_id(),
														orderInfo.getStatus()))
										|| getStatusIndex(orderInfo.getStatus()) < KKApplication
												.getInstance()
												.getOrderLastStatus(
														order.getOrder_id())) {
									// Returns early here, so the reschedule below is not reached a
									// second time.
									if (!once) {
										polling();
									}
									return;
								}
								// Records the order's previous status before it is overwritten
								// with the polled one.
								KKApplication.getInstance()
										.saveOrderStatus(
												order.getOrder_id(),
												order.getStatus());
								// The order object is updated in place and passed through
								// setCurrentOrder, which applies the rank check again.
								order.setStatus(orderInfo.getStatus());
								pollinit=true;
								
								OrderStatusManager.setCurrentOrder(order,
										ORDER_STATUS_FROM_POLLING);
								KKApplication.getInstance().saveOrderLastStatus(
										orderInfo);
								// Route parsing errors are caught so the chain still reschedules;
								// car and driver come from the first driver entry.
								try {
									MsgRoute route = AndroidJsonParser
											.pollRouteParse(response.toString());
									if (route != null) {
										currentRoute = route;
										setCurrentOrderCar(route.getDriver()
												.get(0).getCar_info());
										Driver driver = Driver.parsePoll(route
												.getDriver().get(0));
										if (driver != null) {
											setCurrentOrderDriver(driver);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (!once) {
								polling();
							}
						}

						@Override
						public void onRequestError(EDJError error) {
							if (!once) {
								polling();
							}
						}
					});
			KKAppProxy.getProxy().getNetworkManager().enqueueRequest(apiRequest);
		}
	}

	/**
	 * Asks the server for the user's unfinished order, only while an account is logged in, and
	 * turns the answer into a one-shot status query.
	 */
	public static void reqUnfinishOrder() {
		if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			LogUtil.d("ORDER", "reqUnfinishOrder begin");
			ApiRequest apiRequest = RequestFactory.createOrderUnfinishRequest();
			apiRequest.setListener(new ApiRequest.ApiRequestListener() {

				@Override
				public void onRequestSuccess(Object response, int errorCode,
						String errorMessage) {
					try {
						OrderInfo orderInfo = AndroidJsonParser
								.orderInfoParser(response.toString());
						// A null parse result throws at getCode and is caught below, so the reply
						// is dropped.
						if (orderInfo.getCode() == 2000) {
							if (orderInfo != null
									&& !TextUtils.isEmpty(orderInfo
											.getOrder_id())) {
								OrderStatusManager.reqPolling(orderInfo, true);
							}
						} else if (orderInfo.getCode() == 5006) {
							OrderInfo orderSave = OrderStatusManager
									.getCurrentOrder();
							if (orderSave != null) {
								OrderStatusManager.reqPolling(orderSave, true);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Network errors are ignored; there is no retry.
				@Override
				public void onRequestError(EDJError error) {
				}
			});
			AppProxyFactory.getProxy().getNetworkManager()
					.enqueueRequest(apiRequest);
		}

	}

	/**
	 * Replaces any previously registered listener.
	 */
	public static void addUserStatusChangeListener(
			UserStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	/** Empties the slot if this listener still holds it. */
	public static void removeUserStatusChangeListener(
			UserStatusChangeListener listener) {
		if (statusChangeListener == listener) {
			statusChangeListener = null;
		}
	}
}
