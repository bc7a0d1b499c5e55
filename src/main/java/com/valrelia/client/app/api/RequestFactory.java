/*
 * Builds one ApiJsonRequest per server operation. Each factory method puts its arguments into a
 * Hashtable of string parameters and passes them, with the operation name, to build. build leaves
 * it to BaseRequestFactory.configRequest to attach them. Callers then set a listener and enqueue
 * the request on the NetworkManager; nothing here sends anything. Hashtable rejects null values,
 * so each optional argument is turned into "" before it is put, and required arguments must not be
 * null.
 */
package com.valrelia.client.app.api;

import com.google.gson.Gson;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.BaseRequestFactory;

import java.util.Hashtable;

/**
 * Builds the app's API requests. Every request goes to the one API host; the "method" parameter
 * names the operation and the other parameters are its arguments.
 */
public class RequestFactory extends BaseRequestFactory {

	/**
	 * Operations that take no arguments pass null params, and configRequest receives that null as
	 * is.
	 */
	private static ApiJsonRequest build(ApiRequest.Method httpMethod, String method,
			Hashtable<String, String> params) {
		ApiJsonRequest request = new ApiJsonRequest(httpMethod);
		configRequest(request, method, params);
		return request;
	}

	/** Asks the server to send a login code to the mobile. */
	public static ApiJsonRequest createMobileAuthCodeRequest(String mobile) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("mobile", mobile);
		return build(ApiRequest.Method.POST, "user.authCode", params);
	}

	/** loginType "1" logs in, "2" registers. */
	public static ApiJsonRequest createLoginRequest(String mobile, String authCode, String loginType) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("mobile", mobile);
		params.put("auth_code", authCode);
		params.put("login_type", loginType);
		return build(ApiRequest.Method.POST, "user.login", params);
	}

	/** A null address is sent as "" and clears the stored one. */
	public static ApiJsonRequest createProfileUpdateRequest(String name, int sex, int hasCar,
			Address home, Address office) {
		// A new Gson per call writes each Address with its field names, which is the shape new
		// Address(String) reads back.
		Gson gson = new Gson();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", name);
		params.put("sex", String.valueOf(sex));
		params.put("self_car", String.valueOf(hasCar));
		// Each address travels as its whole JSON text inside one form parameter.
		params.put("home_address", home == null ? "" : gson.toJson(home));
		params.put("office_address", office == null ? "" : gson.toJson(office));
		return build(ApiRequest.Method.POST, "user.updateProfile", params);
	}

	public static ApiJsonRequest createLogoutRequest() {
		return build(ApiRequest.Method.POST, "user.logout", null);
	}

	/** Goes offline but keeps the token for the next start. */
	public static ApiJsonRequest createExitRequest() {
		return build(ApiRequest.Method.POST, "user.exit", null);
	}

	/** A null id (none received yet) goes as "". */
	public static ApiJsonRequest createReportClientId(String clientId) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("client_id", clientId == null ? "" : clientId);
		return build(ApiRequest.Method.POST, "user.reportClientId", params);
	}

	public static ApiJsonRequest createUploadPositionRequest(String userStatus, String time,
			String lat, String lng) {
		// All four values are sent as given and must be non-null, since Hashtable rejects null.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("status", userStatus);
		params.put("time", time);
		params.put("lat", lat);
		params.put("lng", lng);
		return build(ApiRequest.Method.POST, "user.uploadPosition", params);
	}

	/**
	 * GET operations build their parameters the same way as the POST ones. Where they end up on
	 * the request is up to configRequest.
	 */
	public static ApiJsonRequest creatNearByRequest(String lat, String lng) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("lat", lat);
		params.put("lng", lng);
		return build(ApiRequest.Method.GET, "map.nearby", params);
	}

	public static ApiJsonRequest creatRouteRequest(String driverId) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("driver_id", driverId);
		return build(ApiRequest.Method.GET, "route.get", params);
	}

	public static ApiJsonRequest createDriverPositionRequest(String driverId) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("driver_id", driverId);
		return build(ApiRequest.Method.GET, "driver.position", params);
	}

	/** The destination is the Address JSON text, or "" to clear it. */
	public static ApiJsonRequest createDestinationRequest(String destination) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("destination", destination == null ? "" : destination);
		return build(ApiRequest.Method.POST, "user.destination", params);
	}

	public static ApiJsonRequest createAddressSuggestRequest(String keyword) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("keyword", keyword);
		return build(ApiRequest.Method.GET, "address.suggest", params);
	}

	/** driverId is "0" when the route has no driver. */
	public static ApiJsonRequest creatCreatOrderRequest(String lng, String lat, String routeId,
			String orderTime, String startStationName, String startStationId,
			String endStationName, String endStationId, String driverId, String address) {
		// Every value goes as text. Only address may be null; the other nine must be non-null.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("route_id", routeId);
		params.put("order_time", orderTime);
		params.put("start_station_name", startStationName);
		params.put("start_station_id", startStationId);
		params.put("end_station_name", endStationName);
		params.put("end_station_id", endStationId);
		params.put("driver_id", driverId);
		params.put("address", address == null ? "" : address);
		return build(ApiRequest.Method.POST, "order.create", params);
	}

	public static ApiJsonRequest createOrderQueryRequeset(String orderId) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("order_id", orderId);
		return build(ApiRequest.Method.GET, "order.query", params);
	}

	/** The newest order still under way (0, 1 or 2); code 5006 when there is none. */
	public static ApiJsonRequest createOrderUnfinishRequest() {
		return build(ApiRequest.Method.GET, "order.unfinished", null);
	}

	/** status "8" cancels, "2" boarded, "3" arrived. */
	public static ApiJsonRequest createOrderUpdateRequest(String orderId, String lng, String lat,
			String status, String address) {
		// order_id, the position and status must be non-null. Only address may be null.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("order_id", orderId);
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("status", status);
		params.put("address", address == null ? "" : address);
		return build(ApiRequest.Method.POST, "order.update", params);
	}

	public static ApiJsonRequest createOrderCommentRequest(String orderId, String level,
			String content, String lng, String lat, String address) {
		// level and content are sent without checks. content must be non-null, even for a rating
		// with no words.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("order_id", orderId);
		params.put("level", level);
		params.put("content", content);
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("address", address == null ? "" : address);
		return build(ApiRequest.Method.POST, "order.comment", params);
	}

	/** pageNo counts from "0". */
	public static ApiJsonRequest createOrderHistoryRequest(String pageNo, String pageSize) {
		// Both paging values travel as text, e.g. "0" and "10" for the first ten orders.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("page_no", pageNo);
		params.put("page_size", pageSize);
		return build(ApiRequest.Method.GET, "order.history", params);
	}

	public static ApiJsonRequest createFeedBackRequest(String message) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("content", message);
		return build(ApiRequest.Method.POST, "system.feedback", params);
	}

	/** Acknowledges a push message. */
	public static ApiJsonRequest createMsgCallBack(String msgId) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("push_msg_id", msgId);
		return build(ApiRequest.Method.POST, "push.callback", params);
	}

	/** The newest version of the app, under "version"; the app's own version goes as app_ver. */
	public static ApiJsonRequest createCheckVersionRequest() {
		return build(ApiRequest.Method.GET, "system.checkVersion", null);
	}
}
