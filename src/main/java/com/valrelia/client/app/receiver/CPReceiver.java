/*
 * Turns push SDK broadcasts into app actions. onReceive keeps only actions with the push SDK
 * prefix and hands the extras to onGetuiMsgReceived, which switches on the integer action.
 * Payloads are parsed as JSON and dispatched on their type field, and an assigned client id is
 * reported to UserStatusManager. Order-status pushes go through a dedup and ordering check against
 * state held in KKApplication before OrderStatusManager is updated. Passenger pushes are re-sent
 * as local broadcasts carrying a PushOrderStatus, and every payload that has a type is
 * acknowledged by posting its push_msg_id back through RequestFactory.
 */
package com.valrelia.client.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.Common;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.receiver.push.PushOrderStatus;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CPReceiver extends BroadcastReceiver {

	/**
	 * Values of the payload's type field, each of which onGetuiMsgReceived matches to one handler.
	 */
	private static final String PUSH_MESSAGE_CUSTOMER_ORDER_DETAIL = "driver_order_detail";
	
	private static final String PUSH_MESSAGE_DRIVER_ORDER_STATUS = "driver_order_status";

	private static final String PUSH_MESSAGE_DRIVER_GETTO_START_LOCATION = "driver_getto_start_location";

	private static final String PUSH_MESSAGE_DRIVER_GETTO_END_LOCATION = "driver_getto_end_location";

	private static final String PUSH_MESSAGE_DRIVER_ROUTE_MATRIX = "driver_routematrix";

	private static final String PUSH_MESSAGE_DRIVER_CAR_NUMBER_FULL = "customer_driver_car_number_full";

	// the second version's pushes: "order_id", "route_id" and the text to show, "content"
	private static final String PUSH_MESSAGE_PASSENGER_ORDER_STATUS = "passenger_order_status";

	private static final String PUSH_MESSAGE_PASSENGER_ROUTE_STATUS = "passenger_route_status";

	private static final String PUSH_MESSAGE_PASSENGER_NOTICE = "passenger_notice";

	/**
	 * Prefixed to the short action names given to sendPushOrderStatus and send, so the notice
	 * action becomes com.valrelia.client.app.BROADCAST_ACTION_NOTICE.
	 */
	private static final String ACTION_PREFIX = "com.valrelia.client.app.";


	/**
	 * Holds the context from the most recent onReceive call.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents that have no action are dropped before the context is stored.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		this.context = context;

		String action = intent.getAction();
		// Only push SDK actions are handled, and any other action that reaches this receiver is
		// ignored.
		if (action.startsWith("com.igexin.sdk.action")) {
			onGetuiMsgReceived(context, intent);
		}
	}
	private void onGetuiMsgReceived(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		// push payload
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// This String constructor decodes the bytes with the platform default charset.
				String data = new String(payload, 0, payload.length);
				LogUtil.d("getuiMsg", "" + data);

				try {
					JSONObject object = new JSONObject(data);
					// A payload without a type is neither dispatched nor acknowledged.
					if (object != null && object.has("type")) {
						String type = object.optString("type");
						// Both order types share one handler, and the type is passed along so the
						// customer-detail case can force the accepted status.
						if (PUSH_MESSAGE_CUSTOMER_ORDER_DETAIL.equals(type)) {
							processPushOrderStatusChanged(context, data, type);
						} else if (PUSH_MESSAGE_DRIVER_ORDER_STATUS.equals(type)) {
							processPushOrderStatusChanged(context, data, type);
						} else if (PUSH_MESSAGE_DRIVER_GETTO_START_LOCATION.equals(type)) {
							processPushDriverGettoStart(context, data);
						}else if (PUSH_MESSAGE_DRIVER_GETTO_END_LOCATION.equals(type)) {
							processPushDriverGetToEnd(context, data);
						}else if (PUSH_MESSAGE_DRIVER_ROUTE_MATRIX.equals(type)) {
							processPushDriverRouteMatrix(context, data);
						}else if (PUSH_MESSAGE_DRIVER_CAR_NUMBER_FULL.equals(type)) {
							processPushDriverCarFull(context ,data);
						} else if (PUSH_MESSAGE_PASSENGER_ORDER_STATUS.equals(type)) {
							// Passenger pushes skip the dedup checks and go straight out as a
							// local broadcast with the order id, route id and content.
							sendPushOrderStatus(context, object, "BROADCAST_ACTION_PUSH_ORDER_STATUS_CHANGED");
						} else if (PUSH_MESSAGE_PASSENGER_ROUTE_STATUS.equals(type)) {
							sendPushOrderStatus(context, object, "BROADCAST_ACTION_PUSH_ROUTE_STATUS_CHANGED");
						} else if (PUSH_MESSAGE_PASSENGER_NOTICE.equals(type)) {
							send(context, new Intent(ACTION_PREFIX + "BROADCAST_ACTION_NOTICE"));
						}

						// The acknowledgement runs for every typed payload, whether or not its
						// type matched. If push_msg_id is missing, getString throws and the catch
						// below only logs the error. An exception thrown by any handler above also
						// skips the acknowledgement.
						String msgId = object.getString("push_msg_id");
						reqMsgCallback(msgId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// client id assigned
		case 10002:
			String cid = bundle.getString("clientid");
			LogUtil.d("getuiMsg", "get clientId" + cid);
			// The client id goes to UserStatusManager.reportClientId as soon as the SDK assigns
			// it.
			UserStatusManager.reportClientId(cid);

			break;

		case 10004:
				String cell = bundle.getString("cell");
				Utils.println("cell == ", cell);
			break;

		default:
			break;
		}
	}

	/**
	 * Missing keys fall back to the opt defaults (0 for both ids), so receivers always get a
	 * PushOrderStatus object.
	 */
	private void sendPushOrderStatus(Context context, JSONObject object, String action) {
		PushOrderStatus status = new PushOrderStatus();
		status.orderId = object.optLong("order_id");
		status.routeId = object.optInt("route_id");
		status.content = object.optString("content");
		Intent intent = new Intent(ACTION_PREFIX + action);
		intent.putExtra("push_message", status);
		send(context, intent);
	}

	private void send(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		// LocalBroadcastManager delivers only to receivers registered inside this app process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Reads content.driver_id and, when it is non-empty, sends a global broadcast through
	 * context.sendBroadcast rather than the local manager. If content or driver_id is missing, a
	 * JSONException is thrown, logged and the message is dropped.
	 */
	private void processPushDriverCarFull(Context context, String data) {
		if (TextUtils.isEmpty(data) || context == null) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONObject contentObject = jsonObject.getJSONObject("content");
			String driverId = contentObject.getString("driver_id");
			if (!TextUtils.isEmpty(driverId)) {
                Intent intent = new Intent("com.valrelia.client.app.BROADCAST_ACTION_DRIVER_CAR_FULL");
                intent.putExtra("com.valrelia.client.app.EXTAR_DRIVER_ID_BROADCAST", driverId);
                context.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void processPushDriverRouteMatrix(Context context, String data) {


	}

	private void processPushDriverGetToEnd(Context context, String data) {

	}

	private void processPushDriverGettoStart(Context context, String data) {

	}

	/**
	 * Runs two gates before applying a status. A status already recorded for this order is
	 * ignored. A status whose OrderStatusManager index is below the order's last saved value is
	 * also ignored, so late pushes cannot move an order backwards. For example, with a last saved
	 * value of 3, a push with index 2 is dropped, while one with index 3 or 4 passes.
	 */
	private void processPushOrderStatusChanged(Context context, String data, String type) {
		if (TextUtils.isEmpty(data) || context == null) {
			return;
		}

		OrderInfo orderInfo = AndroidJsonParser.orderInfoParser(data);
		LogUtil.d("getuiMsg", "getuiMsg订单状态" + orderInfo.getStatus());

		// skip statuses already handled
		if (KKApplication.getInstance().getOrderStatus(orderInfo.getOrder_id(), orderInfo.getStatus())) {
			return;
		}

		// skip statuses older than the last one seen
		if (OrderStatusManager.getStatusIndex(orderInfo.getStatus()) 
				< KKApplication.getInstance().getOrderLastStatus(orderInfo.getOrder_id())) {
			return;
		}
		// The raw pushed status is recorded before the customer-detail override below, so the
		// dedup check keys on what the push actually said.
		KKApplication.getInstance().saveOrderStatus(orderInfo.getOrder_id(), orderInfo.getStatus());

		if (PUSH_MESSAGE_CUSTOMER_ORDER_DETAIL.equals(type)) {
			// A driver_order_detail push always reaches OrderStatusManager as driver-accepted,
			// whatever status it carried.
			orderInfo.setStatus(OrderStatusManager.STATUS_DRIVER_ACCEPT);
		} 
		LogUtil.d("getuiMsg", "getuiMsg订单状态" + orderInfo.getStatus());
		OrderStatusManager.setCurrentOrder(orderInfo, OrderStatusManager.ORDER_STATUS_FROM_PUSH);

		// Saved after setCurrentOrder, so it stores the possibly overridden status.
		KKApplication.getInstance().saveOrderLastStatus(orderInfo);
	}

	/**
	 * Queues the acknowledgement on the shared network manager. Only responses with errno 2000 are
	 * parsed and printed, and errors are ignored.
	 */
	private void reqMsgCallback(String msgId) {
		ApiRequest request = RequestFactory.createMsgCallBack(msgId);
		request.setListener(new ApiRequest.ApiRequestListener() {

			@Override
			public void onRequestSuccess(Object resultObj, int errno, String error) {
				if (errno == 2000) {
					Common common = AndroidJsonParser.commonParser(resultObj.toString());
					Utils.println(common.toString());
				}
			}

			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}

}
