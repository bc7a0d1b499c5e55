/*
 * Each public method builds its request in two steps: params() turns key-value pairs into a
 * Hashtable, then object() or json() makes the request and configRequest from BaseRequestFactory
 * fills in the operation name and parameters. object() always makes a GET whose reply becomes the
 * given bean class; json() takes the HTTP method and leaves the reply as JSON. The nested classes
 * only group the methods by the operation prefix they send.
 */
package com.valrelia.client.app.network.api;

import com.valrelia.client.app.beans.array.CouponList;
import com.valrelia.client.app.beans.array.CurrentOrderList;
import com.valrelia.client.app.beans.array.NoticeList;
import com.valrelia.client.app.beans.array.ParameterList;
import com.valrelia.client.app.beans.array.RouteList;
import com.valrelia.client.app.beans.array.StationList;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.beans.shuttlebus.array.DriverList;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.BaseRequestFactory;

import java.util.Hashtable;

/**
 * The shuttle service's requests, by group. Each goes to the one API host; its "method" parameter
 * names the operation, and the reply's payload keys map onto the beans.
 */
public class RequestFactory extends BaseRequestFactory {

	/**
	 * Reads the arguments as key, value pairs and skips any pair whose value is null, so optional
	 * arguments are left out; example: params("a", 1, "b", null) gives {a="1"}. The loop bound
	 * drops a trailing key without a value, and a key that is not a String fails the cast.
	 */
	private static Hashtable<String, String> params(Object... keysAndValues) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				// String.valueOf writes numbers in Java's own text form; for example, the double
				// 116.4 becomes "116.4".
				params.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
			}
		}
		return params;
	}

	private static <T> ApiObjectRequest<T> object(Class<T> type, String method,
			Hashtable<String, String> params) {
		// Always GET, so every object request carries its parameters in the query.
		ApiObjectRequest<T> request = new ApiObjectRequest<T>(type, ApiRequest.Method.GET);
		configRequest(request, method, params);
		return request;
	}

	private static ApiJsonRequest json(ApiRequest.Method httpMethod, String method,
			Hashtable<String, String> params) {
		ApiJsonRequest request = new ApiJsonRequest(httpMethod);
		configRequest(request, method, params);
		return request;
	}

	public static class system {
		/** Null arguments ask for every parameter. */
		public static ApiObjectRequest<ParameterList> createQueryParameterRequest(
				String parameterId, Integer startIndex, Integer pageSize) {
			// Integer rather than int, so a null leaves that key out of the query entirely.
			return object(ParameterList.class, "system.queryParameter", params("parameter_id",
					parameterId, "start_index", startIndex, "page_size", pageSize));
		}

		/** Reply: "count", the rider's unread notices. */
		public static ApiJsonRequest createQueryUnreadNoticeCountRequest() {
			return json(ApiRequest.Method.GET, "system.unreadNoticeCount", null);
		}

		/** The rider's notices, newest first; those sent are read from then on. */
		public static ApiObjectRequest<NoticeList> createQueryNoticeListRequest(int startIndex,
				int pageSize) {
			return object(NoticeList.class, "system.queryNotice", params("start_index",
					startIndex, "page_size", pageSize));
		}

		/** A start of the app by a rider who is not logged in. */
		public static ApiJsonRequest createReportLaunchRequest() {
			return json(ApiRequest.Method.POST, "system.reportLaunch", null);
		}
	}

	public static class route {
		public static ApiObjectRequest<DriverList> createQueryRouteDriverRequest(int routeId,
				int startIndex, int pageSize) {
			// The three ints are primitives, so they can never be null and are always sent.
			return object(DriverList.class, "route.queryRouteDriver", params("route_id", routeId,
					"start_index", startIndex, "page_size", pageSize));
		}

		public static ApiObjectRequest<StationList> createQueryRouteStationRequest(int routeId) {
			return object(StationList.class, "route.queryRouteStation", params("route_id",
					routeId));
		}

		public static ApiObjectRequest<DriverList> createQueryNearbyDriverRequest(double lng,
				double lat) {
			// Longitude comes first in both the signature and the parameters, so callers must pass
			// lng before lat.
			return object(DriverList.class, "route.queryNearbyDriver", params("lng", lng, "lat",
					lat));
		}

		/** Every route. */
		public static ApiObjectRequest<RouteList> createQueryAllRouteRequest(int startIndex,
				int pageSize) {
			return object(RouteList.class, "route.queryAll", params("start_index", startIndex,
					"page_size", pageSize));
		}

		/** The routes of the rider's earlier orders. */
		public static ApiObjectRequest<RouteList> createQueryCustomerRouteRequest() {
			return object(RouteList.class, "route.queryCustomerRoute", null);
		}
	}

	public static class order {
		/** A null driver sends the order to the route's drivers with a free seat. Reply: "orderId". */
		public static ApiJsonRequest createCreateOrderRequest(int routeId, Integer driverId,
				double lng, double lat) {
			// A null driverId drops "driver_id" from the form body through params().
			return json(ApiRequest.Method.POST, "order.createOrder", params("route_id", routeId,
					"driver_id", driverId, "lng", lng, "lat", lat));
		}

		public static ApiObjectRequest<Order> creatGetPassengerOrderRequest(Long orderId) {
			// A null orderId leaves "order_id" out of the query rather than sending it empty.
			return object(Order.class, "order.getPassengerOrder", params("order_id", orderId));
		}

		/** The rider's unfinished orders. */
		public static ApiObjectRequest<CurrentOrderList> createQueryCurrentOrderRequest() {
			return object(CurrentOrderList.class, "order.queryCurrentOrder", null);
		}

		/** All the rider's orders, newest first. */
		public static ApiObjectRequest<CurrentOrderList> createQueryPassengerOrderListRequest(
				int startIndex, int pageSize) {
			return object(CurrentOrderList.class, "order.queryPassengerOrder", params(
					"start_index", startIndex, "page_size", pageSize));
		}

		public static ApiJsonRequest creatCancelOrderRequest(Long orderId, String reason,
				double lng, double lat) {
			// A null reason is left out of the body, not sent as an empty string.
			return json(ApiRequest.Method.POST, "order.cancelOrder", params("order_id", orderId,
					"reason", reason, "lng", lng, "lat", lat));
		}

		public static ApiJsonRequest creatConfirmAboardRequest(Long orderId, double lng,
				double lat) {
			return json(ApiRequest.Method.POST, "order.confirmAboard", params("order_id",
					orderId, "lng", lng, "lat", lat));
		}

		/** Paid in cash to the driver. */
		public static ApiJsonRequest createPayOrderOfflineRequest(Long orderId, double lng,
				double lat) {
			return json(ApiRequest.Method.POST, "order.payOffline", params("order_id", orderId,
					"lng", lng, "lat", lat));
		}

		/**
		 * payType 3 from the balance, 2 through Alipay. Reply: "payType", and with 2 the Alipay
		 * order string "screctKey".
		 */
		public static ApiJsonRequest createPayOrderOnlineRequest(Long orderId, double lng,
				double lat, String couponCode, Short payType) {
			// A null couponCode or payType drops that field; payType is a Short so that it can be
			// null, and it is sent as decimal text, for example "3".
			return json(ApiRequest.Method.POST, "order.payOnline", params("order_id", orderId,
					"lng", lng, "lat", lat, "coupon_code", couponCode, "pay_type", payType));
		}
	}

	public static class promotion {
		public static ApiObjectRequest<CouponList> creatQueryCouponListRequest(int startIndex,
				int pageSize) {
			return object(CouponList.class, "promotion.queryCoupon", params("start_index",
					startIndex, "page_size", pageSize));
		}
	}

	public static class location {
		/** Reply: "address", the place's name. */
		public static ApiJsonRequest createGetGpsLocationRequest(double lng, double lat) {
			// GET, so the coordinates travel in the query, in the same lng-then-lat order as the
			// other location calls.
			return json(ApiRequest.Method.GET, "location.getGpsLocation", params("lng", lng,
					"lat", lat));
		}

		/** Reply: "cityId". */
		public static ApiJsonRequest createGetCityIdRequest(double lng, double lat) {
			return json(ApiRequest.Method.GET, "location.getCityId", params("lng", lng, "lat",
					lat));
		}
	}
}
