// Stands in for the second version's part of the app's API server (network.api.RequestFactory), over ApiServer's state.
package com.valrelia.client.stub.server;

import static com.valrelia.client.stub.server.ApiServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shuttle orders (statuses 1/2 waiting, 3 accepted, 4 aboard, 5 arrived, 6 paid, 8 cancelled, 9 no
 * driver), routes and drivers in the second version's shape, parameters, coupons, notices and
 * balance payments. Called by ApiServer under its lock; replies carry the payload at top level.
 */
class ShuttleApi {

	static final int LOW_BALANCE = 5014;

	private static final Set<String> RIDER_METHODS = new HashSet<String>(Arrays.asList(
			"system.unreadNoticeCount", "system.queryNotice", "order.createOrder",
			"order.getPassengerOrder", "order.queryCurrentOrder", "order.queryPassengerOrder",
			"order.cancelOrder", "order.confirmAboard", "order.payOffline", "order.payOnline",
			"promotion.queryCoupon", "route.queryCustomerRoute"));

	private static class ShuttleOrder {
		int id;
		String mobile;
		String routeId;
		String driverId;
		boolean single;
		int dispatchedCount;
		int status;
		String createTime;
		Double ridingDistance;
		Double actualAmount;
		String aboardAddress;
		String arrivedAddress;
		String cancelledReason;
		JsonObject alipayCoupon;
		String commentLevel;
		String commentContent;
	}

	private final ApiServer server;
	private final List<JsonObject> parameters = new ArrayList<JsonObject>();
	private final Map<String, List<JsonObject>> coupons = new HashMap<String, List<JsonObject>>();
	private final Map<String, List<JsonObject>> notices = new HashMap<String, List<JsonObject>>();
	private final Map<Integer, ShuttleOrder> orders = new LinkedHashMap<Integer, ShuttleOrder>();
	private long lastNoticeId;
	int launchReports;

	ShuttleApi(ApiServer server, JsonObject seed) {
		this.server = server;
		for (JsonElement e : seed.getAsJsonArray("parameters")) {
			parameters.add(e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			String mobile = u.get("mobile").getAsString();
			if (u.has("coupons")) {
				for (JsonElement c : u.getAsJsonArray("coupons")) {
					couponsOf(mobile).add(c.getAsJsonObject());
				}
			}
			if (u.has("notices")) {
				for (JsonElement n : u.getAsJsonArray("notices")) {
					JsonObject o = n.getAsJsonObject();
					addNotice(mobile, o.get("title").getAsString(), o.get("content").getAsString(),
							o.get("createTime").getAsString());
				}
			}
		}
	}

	JsonObject dispatch(String method, Map<String, String> p) {
		User u = server.userOf(p.get("token"));
		if (RIDER_METHODS.contains(method) && u == null) {
			return reply(TOKEN_INVALID, "请重新登录");
		}
		switch (method) {
		case "system.queryParameter":
			return queryParameter(p);
		case "system.unreadNoticeCount":
			int unread = 0;
			for (JsonObject n : noticesOf(u.mobile)) {
				unread += n.get("read").getAsBoolean() ? 0 : 1;
			}
			JsonObject count = reply(OK, "ok");
			count.addProperty("count", unread);
			return count;
		case "system.queryNotice":
			return queryNotice(u, p);
		case "system.reportLaunch":
			launchReports++;
			return reply(OK, "ok");
		case "route.queryAll":
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (JsonObject r : server.routes.values()) {
				all.add(route(r));
			}
			return list("routeList", all, p);
		case "route.queryCustomerRoute":
			return customerRoutes(u);
		case "route.queryRouteStation":
			return routeStations(p);
		case "route.queryRouteDriver":
			List<JsonObject> onRoute = new ArrayList<JsonObject>();
			for (JsonObject d : routeDrivers(value(p, "route_id"))) {
				onRoute.add(routeDriver(d, null));
			}
			return list("driverList", onRoute, p);
		case "route.queryNearbyDriver":
			return nearbyDrivers(p);
		case "order.createOrder":
			return createOrder(u, p);
		case "order.getPassengerOrder":
			ShuttleOrder o = mine(u, p);
			if (o == null) {
				return reply(NO_SUCH_ORDER, "订单不存在");
			}
			JsonObject r = reply(OK, "ok");
			for (Map.Entry<String, JsonElement> e : orderJson(o).entrySet()) {
				r.add(e.getKey(), e.getValue());
			}
			return r;
		case "order.queryCurrentOrder":
		case "order.queryPassengerOrder":
			boolean current = method.equals("order.queryCurrentOrder");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (ShuttleOrder so : orders.values()) {
				if (so.mobile.equals(u.mobile) && (!current || unfinished(so))) {
					list.add(0, orderJson(so));
				}
			}
			return current ? list("orderList", list, new HashMap<String, String>()) : list("orderList", list, p);
		case "order.cancelOrder":
			return riderStep(u, p, 8, 1, 2, 3);
		case "order.confirmAboard":
			return riderStep(u, p, 4, 3);
		case "order.payOffline":
			return riderStep(u, p, 6, 5);
		case "order.payOnline":
			return payOnline(u, p);
		case "promotion.queryCoupon":
			return list("couponList", couponsOf(u.mobile), p);
		case "location.getGpsLocation":
			return gpsLocation(p);
		case "location.getCityId":
			return cityId(p);
		case "driver.updateShuttleOrder":
			return driverUpdate(value(p, "order_id"), toInt(p.get("status"), -1));
		default:
			return null;
		}
	}

	// ---- in-process, through ApiServer ----

	void addNotice(String mobile, String title, String content, String createTime) {
		JsonObject n = new JsonObject();
		n.addProperty("id", ++lastNoticeId);
		n.addProperty("title", title);
		n.addProperty("content", content);
		n.addProperty("createTime", createTime != null ? createTime
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		n.addProperty("read", false);
		noticesOf(mobile).add(n);
	}

	int status(String orderId) {
		ShuttleOrder o = find(orderId);
		return o == null ? -1 : o.status;
	}

	int newestOrderId(String mobile) {
		int id = 0;
		for (ShuttleOrder o : orders.values()) {
			if (o.mobile.equals(mobile)) {
				id = o.id;
			}
		}
		return id;
	}

	JsonObject comment(String orderId) {
		ShuttleOrder o = find(orderId);
		if (o == null || o.commentContent == null) {
			return null;
		}
		JsonObject c = new JsonObject();
		c.addProperty("level", o.commentLevel);
		c.addProperty("content", o.commentContent);
		return c;
	}

	/** The rating screen's order.comment for a shuttle order: once, after arriving. */
	JsonObject comment(User u, Map<String, String> p) {
		ShuttleOrder o = mine(u, p);
		if (o == null) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		if (o.commentContent != null) {
			return reply(ALREADY_COMMENTED, "该订单已评价");
		}
		if (o.status != 5 && o.status != 6) {
			return reply(BAD_STATUS, "行程结束后才能评价");
		}
		if (value(p, "content").trim().length() == 0) {
			return reply(BAD_PARAM, "请输入评论内容");
		}
		o.commentLevel = value(p, "level");
		o.commentContent = value(p, "content");
		return reply(OK, "评价成功");
	}

	/** Seats held by the driver's accepted and aboard shuttle orders. */
	int seatsHeld(String driverId) {
		int held = 0;
		for (ShuttleOrder o : orders.values()) {
			if (driverId.equals(o.driverId) && (o.status == 3 || o.status == 4)) {
				held++;
			}
		}
		return held;
	}

	/** 3 accept (from 1 or 2), 5 arrive (from 4), 9 no driver (from 1 or 2). */
	JsonObject driverUpdate(String orderId, int to) {
		ShuttleOrder o = find(orderId);
		if (o == null) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		boolean waiting = o.status == 1 || o.status == 2;
		if (!((to == 3 || to == 9) && waiting) && !(to == 5 && o.status == 4)) {
			return badStatus(o, to);
		}
		if (to == 3) {
			JsonObject d = null;
			for (JsonObject c : o.status == 2 ? Arrays.asList(server.drivers.get(o.driverId)) : routeDrivers(o.routeId)) {
				if (freeSeats(c) > 0) {
					d = c;
					break;
				}
			}
			if (d == null) {
				return reply(CAR_FULL, "车已满员");
			}
			o.driverId = d.get("id").getAsString();
		} else if (to == 5) {
			JsonArray stations = server.routes.get(o.routeId).getAsJsonArray("stations");
			double km = 0;
			for (int i = 1; i < stations.size(); i++) {
				JsonObject a = stations.get(i - 1).getAsJsonObject();
				JsonObject b = stations.get(i).getAsJsonObject();
				km += km(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(), b.get("lat").getAsDouble(),
						b.get("lng").getAsDouble());
			}
			o.ridingDistance = Math.round(km * 10) / 10.0;
			o.actualAmount = server.routes.get(o.routeId).get("ref_price").getAsDouble();
			o.aboardAddress = stationName(o.routeId, 0);
			o.arrivedAddress = stationName(o.routeId, -1);
		}
		o.status = to;
		System.out.println("[ApiServer] driver set shuttle order " + o.id + " to " + to + " (" + statusName(to) + ")");
		return reply(OK, statusName(to));
	}

	// ---- orders ----

	private JsonObject createOrder(User u, Map<String, String> p) {
		for (ShuttleOrder o : orders.values()) {
			if (o.mobile.equals(u.mobile) && unfinished(o)) {
				return reply(ORDER_UNFINISHED, "您还有未完成的订单");
			}
		}
		String routeId = value(p, "route_id");
		if (!server.routes.containsKey(routeId)) {
			return reply(BAD_PARAM, "线路不存在");
		}
		ShuttleOrder o = new ShuttleOrder();
		String driverId = value(p, "driver_id");
		if (driverId.length() > 0) {
			JsonObject d = server.drivers.get(driverId);
			if (d == null || !d.get("route_id").getAsString().equals(routeId)) {
				return reply(NO_SUCH_DRIVER, "该线路没有这位司机");
			}
			if (freeSeats(d) <= 0) {
				return reply(CAR_FULL, "车已满员");
			}
			o.driverId = driverId;
			o.single = true;
			o.dispatchedCount = 1;
			o.status = 2;
		} else {
			// pushed to the route's drivers with a free seat
			for (JsonObject d : routeDrivers(routeId)) {
				o.dispatchedCount += freeSeats(d) > 0 ? 1 : 0;
			}
			o.status = 1;
		}
		o.id = server.nextOrderId++;
		o.mobile = u.mobile;
		o.routeId = routeId;
		o.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		orders.put(o.id, o);
		JsonObject r = reply(OK, "下单成功");
		r.addProperty("orderId", String.valueOf(o.id));
		return r;
	}

	private JsonObject riderStep(User u, Map<String, String> p, int to, Integer... from) {
		ShuttleOrder o = mine(u, p);
		if (o == null) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		if (!Arrays.asList(from).contains(o.status)) {
			return badStatus(o, to);
		}
		if (to == 8 && value(p, "reason").length() > 0) {
			o.cancelledReason = value(p, "reason");
		}
		o.status = to;
		return reply(OK, statusName(to));
	}

	/** The fare as the pay screen shows it: a type 1 coupon caps it, a type 2 coupon comes off it. */
	private JsonObject payOnline(User u, Map<String, String> p) {
		ShuttleOrder o = mine(u, p);
		if (o == null) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		if (o.status != 5) {
			return badStatus(o, 6);
		}
		int payType = toInt(p.get("pay_type"), -1);
		if (payType != 2 && payType != 3) {
			return reply(BAD_PARAM, "不支持的支付方式");
		}
		JsonObject coupon = null;
		for (JsonObject c : couponsOf(u.mobile)) {
			if (c.get("code").getAsString().equals(value(p, "coupon_code"))) {
				coupon = c;
			}
		}
		if (coupon == null && value(p, "coupon_code").length() > 0) {
			return reply(BAD_PARAM, "优惠券不可用");
		}
		int fare = o.actualAmount.intValue();
		long amount = coupon == null ? Math.round(o.actualAmount)
				: coupon.get("type").getAsInt() == 1 ? Math.min(coupon.get("amount").getAsInt(), fare)
				: Math.max(0, fare - coupon.get("amount").getAsInt());
		JsonObject r;
		if (payType == 2 && amount > 0) {
			o.alipayCoupon = coupon;
			r = reply(OK, "请在支付宝完成支付");
			r.addProperty("payType", 2);
			r.addProperty("screctKey", "partner=\"valrelia\"&out_trade_no=\"" + o.id + "\"&subject=\"班车订单"
					+ o.id + "\"&total_fee=\"" + amount + ".00\"");
			return r;
		}
		if (u.balance < amount) {
			return reply(LOW_BALANCE, String.format("余额不足，还差%.2f元", amount - u.balance));
		}
		u.balance -= amount;
		couponsOf(u.mobile).remove(coupon);
		o.status = 6;
		r = reply(OK, "支付成功");
		// nothing left to pay through Alipay: settled at once
		r.addProperty("payType", payType == 2 ? 1 : 3);
		return r;
	}

	/** Alipay's own notice that the order's trade is paid: the order is paid, its coupon used. */
	void alipayPaid(String orderId) {
		ShuttleOrder o = orders.get(toInt(orderId, -1));
		if (o != null && o.status == 5) {
			couponsOf(o.mobile).remove(o.alipayCoupon);
			o.status = 6;
		}
	}

	private JsonObject orderJson(ShuttleOrder o) {
		JsonObject r = new JsonObject();
		r.addProperty("id", o.id);
		r.addProperty("status", o.status);
		r.addProperty("routeId", Integer.parseInt(o.routeId));
		r.addProperty("isSingle", o.single);
		r.addProperty("dispatchedCount", o.dispatchedCount);
		r.addProperty("bstationName", stationName(o.routeId, 0));
		r.addProperty("estationName", stationName(o.routeId, -1));
		JsonObject d = o.driverId == null ? null : server.drivers.get(o.driverId);
		if (d != null) {
			r.addProperty("driverId", d.get("id").getAsInt());
			r.addProperty("driverName", d.get("name").getAsString());
			r.addProperty("driverAvatar", d.get("pic").getAsString());
			r.addProperty("driverStar", d.get("level").getAsFloat());
			r.addProperty("carNumber", d.getAsJsonObject("car").get("car_number").getAsString());
			r.addProperty("driverLatitude", d.get("lat").getAsDouble());
			r.addProperty("driverLongitude", d.get("lng").getAsDouble());
		}
		r.addProperty("ridingDistance", o.ridingDistance);
		r.addProperty("actualAmount", o.actualAmount);
		r.addProperty("aboardAddress", o.aboardAddress);
		r.addProperty("arrivedAddress", o.arrivedAddress);
		r.addProperty("cancelledReason", o.cancelledReason);
		r.addProperty("createTime", o.createTime);
		return r;
	}

	private ShuttleOrder mine(User u, Map<String, String> p) {
		ShuttleOrder o = find(value(p, "order_id"));
		return o == null || !o.mobile.equals(u.mobile) ? null : o;
	}

	private ShuttleOrder find(String orderId) {
		return orders.get(toInt(orderId, -1));
	}

	private static boolean unfinished(ShuttleOrder o) {
		return o.status >= 1 && o.status <= 5;
	}

	private static JsonObject badStatus(ShuttleOrder o, int to) {
		return reply(BAD_STATUS, "订单当前状态为“" + statusName(o.status) + "”，不能变更为“" + statusName(to) + "”");
	}

	private static String statusName(int status) {
		switch (status) {
		case 1:
		case 2:
			return "等待接单";
		case 3:
			return "司机已接单";
		case 4:
			return "已上车";
		case 5:
			return "已到达";
		case 6:
			return "已支付";
		case 8:
			return "乘客取消";
		case 9:
			return "没有司机接单";
		default:
			return "未知状态" + status;
		}
	}

	// ---- routes, drivers, places ----

	private JsonObject route(JsonObject seed) {
		JsonObject r = new JsonObject();
		String id = seed.get("id").getAsString();
		r.addProperty("id", Integer.parseInt(id));
		r.addProperty("bstationName", stationName(id, 0));
		r.addProperty("estationName", stationName(id, -1));
		r.addProperty("driverCount", routeDrivers(id).size());
		r.addProperty("amount", seed.get("ref_price").getAsDouble());
		return r;
	}

	private JsonObject customerRoutes(User u) {
		List<String> ids = new ArrayList<String>();
		for (ShuttleOrder o : orders.values()) {
			if (o.mobile.equals(u.mobile)) {
				ids.remove(o.routeId);
				ids.add(0, o.routeId);
			}
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String id : ids) {
			list.add(route(server.routes.get(id)));
		}
		return list("routeList", list, new HashMap<String, String>());
	}

	private JsonObject routeStations(Map<String, String> p) {
		JsonObject seed = server.routes.get(value(p, "route_id"));
		if (seed == null) {
			return reply(BAD_PARAM, "线路不存在");
		}
		JsonObject r = reply(OK, "ok");
		r.add("stationList", stations(seed));
		return r;
	}

	private JsonObject nearbyDrivers(Map<String, String> p) {
		double[] at = point(p);
		if (at == null) {
			return reply(BAD_PARAM, "位置不正确");
		}
		List<JsonObject> near = new ArrayList<JsonObject>();
		for (JsonObject d : server.drivers.values()) {
			double km = km(at[0], at[1], d.get("lat").getAsDouble(), d.get("lng").getAsDouble());
			if (km <= NEARBY_KM) {
				near.add(routeDriver(d, Math.round(km * 100) / 100.0));
			}
		}
		Collections.sort(near, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
			}
		});
		return list("driverList", near, new HashMap<String, String>());
	}

	private JsonObject routeDriver(JsonObject d, Double distance) {
		JsonObject car = d.getAsJsonObject("car");
		String routeId = d.get("route_id").getAsString();
		JsonObject o = new JsonObject();
		o.addProperty("id", d.get("id").getAsInt());
		o.addProperty("routeId", Integer.parseInt(routeId));
		o.addProperty("name", d.get("name").getAsString());
		o.addProperty("carNumber", car.get("car_number").getAsString());
		o.addProperty("carPicture", car.get("pic").getAsString());
		o.addProperty("star", d.get("level").getAsFloat());
		o.addProperty("bstationName", stationName(routeId, 0));
		o.addProperty("estationName", stationName(routeId, -1));
		o.addProperty("distance", distance);
		o.addProperty("leftNumber", freeSeats(d));
		o.addProperty("latitude", d.get("lat").getAsDouble());
		o.addProperty("longitude", d.get("lng").getAsDouble());
		return o;
	}

	private List<JsonObject> routeDrivers(String routeId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : server.drivers.values()) {
			if (d.get("route_id").getAsString().equals(routeId)) {
				list.add(d);
			}
		}
		return list;
	}

	private int freeSeats(JsonObject d) {
		return d.getAsJsonObject("car").get("site_count").getAsInt() - server.seatsUsed(d);
	}

	/** The route's station at index i; -1 is the last. */
	private String stationName(String routeId, int i) {
		JsonArray stations = server.routes.get(routeId).getAsJsonArray("stations");
		return stations.get(i < 0 ? stations.size() + i : i).getAsJsonObject().get("name").getAsString();
	}

	private JsonObject gpsLocation(Map<String, String> p) {
		double[] at = point(p);
		if (at == null) {
			return reply(BAD_PARAM, "位置不正确");
		}
		JsonObject nearest = null;
		for (JsonObject place : server.places) {
			if (nearest == null || distance(at, place) < distance(at, nearest)) {
				nearest = place;
			}
		}
		JsonObject r = reply(OK, "ok");
		r.addProperty("address", nearest.get("name").getAsString());
		return r;
	}

	private JsonObject cityId(Map<String, String> p) {
		double[] at = point(p);
		if (at == null) {
			return reply(BAD_PARAM, "位置不正确");
		}
		JsonObject nearest = null;
		double best = Double.MAX_VALUE;
		for (JsonObject route : server.routes.values()) {
			for (JsonElement s : route.getAsJsonArray("stations")) {
				if (distance(at, s.getAsJsonObject()) < best) {
					best = distance(at, s.getAsJsonObject());
					nearest = route;
				}
			}
		}
		JsonObject r = reply(OK, "ok");
		r.addProperty("cityId", nearest.get("city_id").getAsString());
		return r;
	}

	private static double distance(double[] at, JsonObject o) {
		return km(at[0], at[1], o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
	}

	/** {lat, lng} from the parameters, or null. */
	private static double[] point(Map<String, String> p) {
		try {
			return new double[] { Double.parseDouble(value(p, "lat")), Double.parseDouble(value(p, "lng")) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- system, coupons, notices ----

	private JsonObject queryParameter(Map<String, String> p) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject o : parameters) {
			if (value(p, "parameter_id").length() == 0 || o.get("id").getAsString().equals(value(p, "parameter_id"))) {
				found.add(o);
			}
		}
		JsonObject r = list("parameterList", found, p);
		r.addProperty("total", found.size());
		return r;
	}

	private JsonObject queryNotice(User u, Map<String, String> p) {
		List<JsonObject> newestFirst = new ArrayList<JsonObject>(noticesOf(u.mobile));
		Collections.reverse(newestFirst);
		JsonObject r = list("noticeList", newestFirst, p);
		for (JsonElement sent : r.getAsJsonArray("noticeList")) {
			for (JsonObject n : newestFirst) {
				if (n.get("id").equals(sent.getAsJsonObject().get("id"))) {
					n.addProperty("read", true);
				}
			}
		}
		return r;
	}

	private List<JsonObject> couponsOf(String mobile) {
		if (!coupons.containsKey(mobile)) {
			coupons.put(mobile, new ArrayList<JsonObject>());
		}
		return coupons.get(mobile);
	}

	private List<JsonObject> noticesOf(String mobile) {
		if (!notices.containsKey(mobile)) {
			notices.put(mobile, new ArrayList<JsonObject>());
		}
		return notices.get(mobile);
	}

	/** An OK reply with the items from start_index, page_size of them (all when not given). */
	private static JsonObject list(String key, List<JsonObject> items, Map<String, String> p) {
		int start = Math.max(0, toInt(p.get("start_index"), 0));
		int size = toInt(p.get("page_size"), -1);
		JsonArray page = new JsonArray();
		for (int i = start; i < items.size() && (size < 1 || i < start + size); i++) {
			page.add(items.get(i).deepCopy());
		}
		JsonObject r = reply(OK, "ok");
		r.add(key, page);
		return r;
	}
}
