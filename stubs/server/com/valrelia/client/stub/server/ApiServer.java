// Stands in for the app's API server, which cannot be had: one endpoint /api, state in memory seeded from stubs/seed.json.
package com.valrelia.client.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's API server. Every request goes to /api; its "method" parameter picks the handler and
 * its other parameters come from the query string or the body (a form or a JSON object). Every
 * reply is HTTP 200 with {"code":2000,"msg":"…", payload}; the app tells failures apart by code.
 * The driver's side of an order comes only through {@link #driverUpdateOrder} (a shuttle order:
 * {@link #driverUpdateShuttleOrder}): the server never moves an order by itself. The second
 * version's methods are answered by {@link ShuttleApi}.
 */
public class ApiServer {

	/**
	 * Every reply carries one of these codes in "code" while the HTTP status stays 200, so a
	 * client must read the code to tell success from failure.
	 */
	public static final int OK = 2000;
	public static final int SERVER_ERROR = 5000;
	public static final int BAD_MOBILE = 3001;
	public static final int WRONG_AUTH_CODE = 3002;
	public static final int BAD_PARAM = 3003;
	public static final int NOTHING_NEARBY = 3041;
	public static final int TOKEN_INVALID = 4001;
	public static final int UNKNOWN_METHOD = 4004;
	public static final int NO_SUCH_DRIVER = 5001;
	public static final int NO_DATA = 5006;
	public static final int CAR_FULL = 5007;
	public static final int ORDER_UNFINISHED = 5008;
	public static final int NO_SUCH_ORDER = 5009;
	public static final int BAD_STATUS = 5010;
	public static final int ALREADY_ARRIVED = 5012;
	public static final int ALREADY_COMMENTED = 5013;

	/** Drivers and riders within this distance count as nearby. */
	static final double NEARBY_KM = 20;

	/** Methods that need a valid token. */
	private static final Set<String> USER_METHODS = new HashSet<String>(Arrays.asList(
			"user.updateProfile", "user.logout", "user.exit", "user.reportClientId",
			"user.uploadPosition", "user.destination", "order.create", "order.query",
			"order.unfinished", "order.update", "order.comment", "order.history"));

	/**
	 * A rider's account, stored under its mobile number in users. Seeded users are built by Gson
	 * straight from the seed's "users" entries, so seed keys must match these field names. lat and
	 * lng are boxed so null can mean no position has been reported; nearby skips such users.
	 */
	static class User {
		String id;
		String mobile;
		String name = "";
		int sex;
		int selfCar;
		JsonElement home;
		JsonElement office;
		JsonElement destination;
		String clientId;
		boolean online;
		Double lat;
		Double lng;
		String status;
		String time;
		double balance;
	}

	/**
	 * Status values are the ones statusName knows. driverId is "0" when the rider chose no driver.
	 * updates holds the position entries added by the rider's own steps (create, update, comment);
	 * driverUpdate changes status without adding one.
	 */
	private static class Order {
		int id;
		String mobile;
		String routeId;
		String driverId;
		String startId;
		String startName;
		String endId;
		String endName;
		String orderTime;
		int status;
		final List<JsonObject> updates = new ArrayList<JsonObject>();
		String commentLevel;
		String commentContent;
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Used only for login codes.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * The seed's version object, changed in place by publishVersion; checkVersion, downloadPath
	 * and download all read it, so a publish changes the answer and the download path together.
	 */
	private JsonObject version;
	/**
	 * Keyed by id; LinkedHashMap keeps seed order, so lists built from these come out in seed
	 * order. Package visibility lets other classes in this package read them.
	 */
	final Map<String, JsonObject> routes = new LinkedHashMap<String, JsonObject>();
	final Map<String, JsonObject> drivers = new LinkedHashMap<String, JsonObject>();
	final List<JsonObject> places = new ArrayList<JsonObject>();

	/**
	 * Mobile to the last code issued: a new request replaces the old code and a successful login
	 * removes it.
	 */
	private final Map<String, String> authCodes = new HashMap<String, String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	/**
	 * Token to mobile. Each login adds a token without removing older ones, so one mobile can hold
	 * several valid tokens at once.
	 */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/**
	 * Keyed by id in creation order, which history and unfinishedOrder rely on.
	 */
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	/** One counter for the main version's orders and the shuttle orders. */
	int nextOrderId = 1;
	/**
	 * Answers the methods the first switch in dispatch does not handle, and lookups that miss the
	 * main orders map.
	 */
	private final ShuttleApi shuttle;
	private final List<String> feedback = new ArrayList<String>();
	private final Set<String> pushAcks = new HashSet<String>();

	/**
	 * Null before start and after stop.
	 */
	private HttpServer http;

	/**
	 * The seed must hold a "version" object and "routes", "drivers", "places" and "users" arrays;
	 * a missing one throws here. Seeded users get ids "1", "2"… in seed order. ShuttleApi is built
	 * last, so it receives this server with all seed maps already filled.
	 */
	public ApiServer(File seed) throws IOException {
		JsonObject root = JsonParser.parseString(
				new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		version = root.getAsJsonObject("version");
		for (JsonElement e : root.getAsJsonArray("routes")) {
			routes.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
		for (JsonElement e : root.getAsJsonArray("drivers")) {
			drivers.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
		for (JsonElement e : root.getAsJsonArray("places")) {
			places.add(e.getAsJsonObject());
		}
		for (JsonElement e : root.getAsJsonArray("users")) {
			User u = gson.fromJson(e, User.class);
			u.id = String.valueOf(users.size() + 1);
			users.put(u.mobile, u);
		}
		shuttle = new ShuttleApi(this, root);
	}

	public static void main(String[] args) throws IOException {
		// Arguments are an optional port (default 18080) and an optional seed path.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File seed = new File(args.length > 1 ? args[1] : "stubs/seed.json");
		new ApiServer(seed).start(port);
		System.out.println("[ApiServer] listening on http://127.0.0.1:" + port + "/api");
	}

	public void start(int port) throws IOException {
		// Bound to the loopback address only; a backlog of 0 lets the system pick its default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				JsonObject reply;
				// A RuntimeException thrown while parsing or handling becomes a SERVER_ERROR
				// reply, still sent with HTTP 200. An IOException from reading the body is not
				// caught here.
				try {
					Map<String, String> params = readParams(ex);
					// The Host header is passed on so checkVersion's download URL points back at
					// the address the client actually used.
					reply = dispatch(params.get("method"), params, ex.getRequestHeaders().getFirst("Host"));
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = reply(SERVER_ERROR, "服务器错误: " + e);
				}
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/download/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// download returns null for any path but the current version's, which becomes a
				// 404.
				byte[] file = download(ex.getRequestURI().getPath());
				if (file == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/vnd.android.package-archive", file);
				}
			}
		});
		http.start();
	}

	/**
	 * stop(0) does not wait for exchanges in progress; calling stop twice or before start does
	 * nothing.
	 */
	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	// ---- in-process API for tests and tries ----

	/** The last login code issued for this mobile, or null. */
	public synchronized String authCode(String mobile) {
		// Methods in this section are synchronized like dispatch, since the HTTP thread and the
		// caller share the same maps.
		return authCodes.get(mobile);
	}

	/**
	 * The driver's app acting on an order: 1 accept, 5 reject (both from 0), 3 end the trip (from
	 * 1 or 2), 9 cancel (from 0 or 1), 10 collect payment early (from 1 or 2). Returns the reply
	 * code: 2000, or BAD_STATUS / NO_SUCH_ORDER.
	 */
	public synchronized int driverUpdateOrder(String orderId, int status) {
		// Runs the same transition check as the driver.updateOrder method, returning only the
		// reply's code.
		return driverUpdate(orderId, status).get("code").getAsInt();
	}

	/**
	 * The driver's app acting on a shuttle order: 3 accept (from 1 or 2), 5 arrive (from 4), 9 no
	 * driver (from 1 or 2). Returns the reply code.
	 */
	public synchronized int driverUpdateShuttleOrder(String orderId, int status) {
		// The shuttle's own transition rules apply; see ShuttleApi.driverUpdate.
		return shuttle.driverUpdate(orderId, status).get("code").getAsInt();
	}

	/** Alipay's server telling this one that the order's trade is paid, as it does after a payment. */
	public synchronized void alipayPaid(String orderId) {
		shuttle.alipayPaid(orderId);
	}

	public synchronized void sendNotice(String mobile, String title, String content) {
		shuttle.addNotice(mobile, title, content, null);
	}

	/** The rider's balance; 0 for an unknown mobile. */
	public synchronized double balance(String mobile) {
		// Users are looked up by mobile, not id.
		User u = users.get(mobile);
		return u == null ? 0 : u.balance;
	}

	/** How many system.reportLaunch calls came in. */
	public synchronized int launchReports() {
		return shuttle.launchReports;
	}

	/** Moves a driver, as the driver's app reports its position. */
	public synchronized void driverMove(String driverId, double lat, double lng) {
		// An unknown driver id makes d null and throws on the next line, which is why moveDriver
		// checks the id first. Coordinates are stored as numbers, later read back as text or
		// doubles.
		JsonObject d = drivers.get(driverId);
		d.addProperty("lat", lat);
		d.addProperty("lng", lng);
	}

	/** Makes a newer app version the one the version check answers with. */
	public synchronized void publishVersion(int versionCode, String versionName, String description) {
		// Changing version_name also changes downloadPath, so the previous version's URL answers
		// 404 from then on.
		version.addProperty("version_code", versionCode);
		version.addProperty("version_name", versionName);
		version.addProperty("description", description);
	}

	/** The order's status, or -1 for no such order. */
	public synchronized int orderStatus(String orderId) {
		// Main orders are searched first; a miss falls back to the shuttle's order table.
		Order o = findOrder(orderId);
		return o == null ? shuttle.status(orderId) : o.status;
	}

	/** The id of the newest order of this mobile, main or shuttle, or null. */
	public synchronized String latestOrderId(String mobile) {
		// Order ids come from one counter shared with the shuttle and start at 1, so the largest
		// id is the newest order and 0 means neither table had one.
		int id = shuttle.newestOrderId(mobile);
		for (Order o : orders.values()) {
			if (o.mobile.equals(mobile)) {
				id = Math.max(id, o.id);
			}
		}
		return id == 0 ? null : String.valueOf(id);
	}

	/** The user as stored (profile, addresses, destination, client id, position), or null. */
	public synchronized JsonObject user(String mobile) {
		User u = users.get(mobile);
		if (u == null) {
			return null;
		}
		// Gson stores a null value as JSON null, so fields never set appear as null rather than
		// being left out.
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("mobile", u.mobile);
		o.addProperty("name", u.name);
		o.addProperty("sex", u.sex);
		o.addProperty("self_car", u.selfCar);
		o.add("home_address", u.home);
		o.add("office_address", u.office);
		o.add("destination", u.destination);
		o.addProperty("client_id", u.clientId);
		o.addProperty("online", u.online);
		o.addProperty("lat", u.lat);
		o.addProperty("lng", u.lng);
		o.addProperty("status", u.status);
		// True when any token still maps to this mobile; containsValue scans every token.
		o.addProperty("logged_in", tokens.containsValue(u.mobile));
		return o;
	}

	/** The comment stored for an order as {level, content}, or null. */
	public synchronized JsonObject comment(String orderId) {
		Order o = findOrder(orderId);
		if (o == null) {
			// Not a main order, so the shuttle's comment for that id is returned, or whatever it
			// gives for none.
			return shuttle.comment(orderId);
		}
		if (o.commentContent == null) {
			return null;
		}
		JsonObject c = new JsonObject();
		c.addProperty("level", o.commentLevel);
		c.addProperty("content", o.commentContent);
		return c;
	}

	public synchronized List<String> feedback() {
		// A copy, so callers cannot change the stored list.
		return new ArrayList<String>(feedback);
	}

	public synchronized boolean isAcked(String pushMsgId) {
		return pushAcks.contains(pushMsgId);
	}

	// ---- dispatch ----

	synchronized JsonObject dispatch(String method, Map<String, String> p, String host) {
		if (method == null) {
			return reply(UNKNOWN_METHOD, "缺少method参数");
		}
		// Methods here need no token and are answered before ShuttleApi sees the request.
		switch (method) {
		case "user.authCode":
			return sendAuthCode(p);
		case "user.login":
			return login(p);
		case "map.nearby":
			return nearby(p);
		case "route.get":
			return route(p);
		case "driver.position":
			return driverPosition(p);
		case "address.suggest":
			return suggest(p);
		case "system.feedback":
			return addFeedback(p);
		case "push.callback":
			return pushCallback(p);
		case "system.checkVersion":
			return checkVersion(host);
		case "driver.updateOrder":
			// A missing or non-numeric status becomes -1, which no transition allows, so the reply
			// is BAD_STATUS for an existing order.
			return driverUpdate(p.get("order_id"), toInt(p.get("status"), -1));
		case "driver.updatePosition":
			return moveDriver(p);
		}
		// ShuttleApi returns null for methods it does not handle. Order matters: a name it answers
		// never reaches the token-checked handlers below.
		JsonObject shuttleReply = shuttle.dispatch(method, p);
		if (shuttleReply != null) {
			return shuttleReply;
		}
		// Checked before the token, so an unknown method with a bad token gives UNKNOWN_METHOD,
		// not TOKEN_INVALID.
		if (!USER_METHODS.contains(method)) {
			return reply(UNKNOWN_METHOD, "未知的接口: " + method);
		}
		User u = userOf(p.get("token"));
		if (u == null) {
			return reply(TOKEN_INVALID, "请重新登录");
		}
		switch (method) {
		case "user.updateProfile":
			return updateProfile(u, p);
		case "user.logout":
			// Only this token is dropped; other tokens of the same mobile stay valid, though the
			// user is marked offline.
			tokens.remove(p.get("token"));
			u.online = false;
			return reply(OK, "已退出登录");
		case "user.exit":
			// Unlike logout, the token stays valid.
			u.online = false;
			return reply(OK, "已下线");
		case "user.reportClientId":
			u.clientId = value(p, "client_id");
			return reply(OK, "ok");
		case "user.uploadPosition":
			return uploadPosition(u, p);
		case "user.destination":
			return destination(u, p);
		case "order.create":
			return createOrder(u, p);
		case "order.query":
			return queryOrder(u, p);
		case "order.unfinished":
			return unfinishedOrder(u);
		case "order.update":
			return updateOrder(u, p);
		case "order.comment":
			return commentOrder(u, p);
		// Only order.history can reach here, since USER_METHODS filtered everything else.
		default:
			return history(u, p);
		}
	}

	// ---- account ----

	private JsonObject sendAuthCode(Map<String, String> p) {
		String mobile = value(p, "mobile");
		// A missing mobile becomes "" and fails the eleven-digit check.
		if (!mobile.matches("\\d{11}")) {
			return reply(BAD_MOBILE, "手机号码格式不正确");
		}
		// Always six digits: 100000 through 999999.
		String code = String.valueOf(100000 + random.nextInt(900000));
		authCodes.put(mobile, code);
		// No message is actually sent; the code goes to the console and is readable through
		// authCode.
		System.out.println("[ApiServer] auth code for " + mobile + ": " + code);
		return reply(OK, "验证码已发送");
	}

	private JsonObject login(Map<String, String> p) {
		String mobile = value(p, "mobile");
		String code = authCodes.get(mobile);
		// A missing auth_code becomes "" and never equals a six-digit code.
		if (code == null || !code.equals(value(p, "auth_code"))) {
			return reply(WRONG_AUTH_CODE, "验证码错误");
		}
		// Removed only on success, so a wrong guess leaves the code usable.
		authCodes.remove(mobile);
		User u = users.get(mobile);
		// A new mobile gets the next id, users.size() + 1.
		if (u == null) {
			u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.mobile = mobile;
			users.put(mobile, u);
		}
		u.online = true;
		// A random UUID without dashes: 32 hex characters.
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, mobile);

		JsonObject info = new JsonObject();
		info.addProperty("token", token);
		info.addProperty("name", u.name);
		info.addProperty("phone", u.mobile);
		info.addProperty("sex", u.sex);
		info.addProperty("self_car", u.selfCar);
		// Type 1 is home and type 2 office; an address that was never set is left out of the list
		// rather than sent as null.
		JsonArray addresses = new JsonArray();
		if (u.home != null) {
			addresses.add(typedAddress(1, u.home));
		}
		if (u.office != null) {
			addresses.add(typedAddress(2, u.office));
		}
		info.add("address", addresses);
		JsonObject r = reply(OK, "登录成功");
		r.add("loginInfo", info);
		return r;
	}

	private JsonObject typedAddress(int type, JsonElement address) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.add("address", address);
		return o;
	}

	private JsonObject updateProfile(User u, Map<String, String> p) {
		// Every check runs before the first assignment, so a rejected update leaves the profile
		// unchanged.
		String name = value(p, "name").trim();
		if (name.length() == 0) {
			return reply(BAD_PARAM, "请填写姓名");
		}
		JsonElement home;
		JsonElement office;
		// A blank address becomes null and clears the stored one; text that is not a JSON object
		// throws, which becomes BAD_PARAM.
		try {
			home = jsonOrNull(value(p, "home_address"));
			office = jsonOrNull(value(p, "office_address"));
		} catch (RuntimeException e) {
			return reply(BAD_PARAM, "地址格式不正确");
		}
		u.name = name;
		// sex and self_car fall back to 0 when missing or not an integer.
		u.sex = toInt(p.get("sex"), 0);
		u.selfCar = toInt(p.get("self_car"), 0);
		u.home = home;
		u.office = office;
		return reply(OK, "保存成功");
	}

	private JsonObject uploadPosition(User u, Map<String, String> p) {
		try {
			// A missing lat or lng becomes "" and fails to parse, giving BAD_PARAM.
			u.lat = Double.valueOf(value(p, "lat"));
			u.lng = Double.valueOf(value(p, "lng"));
		} catch (NumberFormatException e) {
			return reply(BAD_PARAM, "位置不正确");
		}
		// Status and time are kept as sent, "" when absent.
		u.status = value(p, "status");
		u.time = value(p, "time");
		u.online = true;
		return reply(OK, "ok");
	}

	private JsonObject destination(User u, Map<String, String> p) {
		try {
			// A blank destination clears it; text that is not a JSON object is rejected.
			u.destination = jsonOrNull(value(p, "destination"));
		} catch (RuntimeException e) {
			return reply(BAD_PARAM, "目的地格式不正确");
		}
		return reply(OK, u.destination == null ? "目的地已清除" : "目的地已设置");
	}

	// ---- map, routes, drivers, places ----

	private JsonObject nearby(Map<String, String> p) {
		double lat;
		double lng;
		try {
			lat = Double.parseDouble(value(p, "lat"));
			lng = Double.parseDouble(value(p, "lng"));
		} catch (NumberFormatException e) {
			return reply(BAD_PARAM, "位置不正确");
		}
		// Without a valid token me is null, so no user is left out as the caller.
		User me = userOf(p.get("token"));
		JsonArray driverList = new JsonArray();
		for (JsonObject d : drivers.values()) {
			// Every seeded driver within NEARBY_KM is listed whether or not it is serving;
			// getAsString turns the stored numbers into text.
			if (km(lat, lng, d.get("lat").getAsDouble(), d.get("lng").getAsDouble()) <= NEARBY_KM) {
				JsonObject o = new JsonObject();
				o.addProperty("driver_id", d.get("id").getAsString());
				o.addProperty("name", d.get("name").getAsString());
				o.addProperty("phone", d.get("phone").getAsString());
				o.addProperty("pic", d.get("pic").getAsString());
				o.addProperty("latitude", d.get("lat").getAsString());
				o.addProperty("longitude", d.get("lng").getAsString());
				driverList.add(o);
			}
		}
		JsonArray customerList = new JsonArray();
		for (User u : users.values()) {
			// Riders need to be online and to have reported a position to appear.
			if (u != me && u.online && u.lat != null && km(lat, lng, u.lat, u.lng) <= NEARBY_KM) {
				JsonObject o = new JsonObject();
				o.addProperty("customer_id", u.id);
				o.addProperty("name", u.name);
				o.addProperty("phone", u.mobile);
				o.addProperty("latitude", String.valueOf(u.lat));
				o.addProperty("longitude", String.valueOf(u.lng));
				if (u.destination != null) {
					o.add("destination", u.destination);
				}
				customerList.add(o);
			}
		}
		// NOTHING_NEARBY still comes with both (empty) arrays.
		JsonObject r = driverList.size() == 0 && customerList.size() == 0
				? reply(NOTHING_NEARBY, "附近没有司机和乘客") : reply(OK, "ok");
		r.add("driverList", driverList);
		r.add("customerList", customerList);
		return r;
	}

	private JsonObject route(Map<String, String> p) {
		JsonObject d = drivers.get(value(p, "driver_id"));
		if (d == null) {
			return reply(NO_SUCH_DRIVER, "该司机不存在");
		}
		JsonObject r = reply(OK, "ok");
		// The driver's own route, with that driver listed first.
		r.add("route", msgRoute(d.get("route_id").getAsString(), d.get("id").getAsString()));
		return r;
	}

	private JsonObject driverPosition(Map<String, String> p) {
		JsonObject d = drivers.get(value(p, "driver_id"));
		if (d == null) {
			return reply(NO_SUCH_DRIVER, "该司机不存在");
		}
		JsonObject pos = new JsonObject();
		pos.addProperty("lat", d.get("lat").getAsString());
		pos.addProperty("lng", d.get("lng").getAsString());
		JsonObject r = reply(OK, "ok");
		r.add("position", pos);
		return r;
	}

	private JsonObject moveDriver(Map<String, String> p) {
		// Checked first because driverMove throws on an unknown id.
		if (!drivers.containsKey(value(p, "driver_id"))) {
			return reply(NO_SUCH_DRIVER, "该司机不存在");
		}
		try {
			// driverMove is synchronized too; the lock dispatch already holds is reentrant.
			driverMove(value(p, "driver_id"), Double.parseDouble(value(p, "lat")),
					Double.parseDouble(value(p, "lng")));
		} catch (NumberFormatException e) {
			return reply(BAD_PARAM, "位置不正确");
		}
		return reply(OK, "ok");
	}

	private JsonObject suggest(Map<String, String> p) {
		// A blank keyword matches nothing; matching is a case-sensitive substring test on name or
		// address.
		String kw = value(p, "keyword").trim();
		JsonArray list = new JsonArray();
		for (JsonObject place : places) {
			if (kw.length() > 0 && (place.get("name").getAsString().contains(kw)
					|| place.get("address").getAsString().contains(kw))) {
				JsonObject location = new JsonObject();
				location.addProperty("lat", place.get("lat").getAsString());
				location.addProperty("lng", place.get("lng").getAsString());
				JsonObject a = new JsonObject();
				a.addProperty("name", place.get("name").getAsString());
				a.addProperty("address", place.get("address").getAsString());
				a.add("location", location);
				list.add(a);
			}
		}
		JsonObject r = reply(OK, "ok");
		r.add("suggestionList", list);
		return r;
	}

	/** A seeded route's stations as {id, name, lat, lng}, coordinates as text. */
	static JsonArray stations(JsonObject seedRoute) {
		// Station fields are copied as text whatever their type in the seed.
		JsonArray stations = new JsonArray();
		for (JsonElement e : seedRoute.getAsJsonArray("stations")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("id", s.get("id").getAsString());
			o.addProperty("name", s.get("name").getAsString());
			o.addProperty("lat", s.get("lat").getAsString());
			o.addProperty("lng", s.get("lng").getAsString());
			stations.add(o);
		}
		return stations;
	}

	/** A route with its stations and drivers; the given driver (if on it) comes first. */
	private JsonObject msgRoute(String routeId, String firstDriverId) {
		// An unknown route id makes seed null and throws, which the /api handler turns into
		// SERVER_ERROR.
		JsonObject seed = routes.get(routeId);
		JsonObject r = new JsonObject();
		r.addProperty("id", routeId);
		r.addProperty("city_id", seed.get("city_id").getAsString());
		r.addProperty("name", seed.get("name").getAsString());
		r.addProperty("distance", seed.get("distance").getAsString());
		r.addProperty("ref_price", seed.get("ref_price").getAsString());
		r.addProperty("is_delete", "0");
		r.add("stations", stations(seed));
		JsonArray list = new JsonArray();
		// Only existence is checked, not the driver's route, so the given driver is listed even if
		// it serves another route. A "0" or unknown id adds nobody here.
		if (drivers.containsKey(firstDriverId)) {
			list.add(driverInRoute(drivers.get(firstDriverId)));
		}
		for (JsonObject d : drivers.values()) {
			// Skipping the first driver keeps it from being listed twice.
			if (routeId.equals(d.get("route_id").getAsString()) && !d.get("id").getAsString().equals(firstDriverId)) {
				list.add(driverInRoute(d));
			}
		}
		r.add("driver", list);
		// Counts the drivers in the list just built, the first driver included.
		r.addProperty("driver_serving_count", String.valueOf(list.size()));
		// Online riders across the whole server, not only those on this route.
		int online = 0;
		for (User u : users.values()) {
			online += u.online ? 1 : 0;
		}
		r.addProperty("customer_online_count", String.valueOf(online));
		return r;
	}

	private JsonObject driverInRoute(JsonObject d) {
		JsonObject car = d.getAsJsonObject("car");
		JsonObject c = new JsonObject();
		c.addProperty("car_number", car.get("car_number").getAsString());
		c.addProperty("car_model", car.get("car_model").getAsString());
		c.addProperty("pic", car.get("pic").getAsString());
		c.addProperty("site_count", car.get("site_count").getAsString());
		// Computed live rather than taken from the seed's site_count_used.
		c.addProperty("site_count_used", String.valueOf(seatsUsed(d)));
		JsonObject o = new JsonObject();
		o.addProperty("id", d.get("id").getAsString());
		o.addProperty("name", d.get("name").getAsString());
		o.addProperty("phone", d.get("phone").getAsString());
		o.addProperty("pic", d.get("pic").getAsString());
		o.addProperty("latitude", d.get("lat").getAsString());
		o.addProperty("longitude", d.get("lng").getAsString());
		o.addProperty("all_count", d.get("all_count").getAsString());
		o.addProperty("order_accept_rate", d.get("order_accept_rate").getAsString());
		o.add("car_info", c);
		return o;
	}

	/** Seats taken: the seeded ones plus the orders the driver has accepted and not finished. */
	int seatsUsed(JsonObject d) {
		// Seeded seats plus main orders in status 1 or 2 plus the shuttle's held seats. For
		// example, 2 seeded, one accepted order and 1 shuttle seat give 4. An order moved to 3, 9
		// or 10 stops counting.
		int used = d.getAsJsonObject("car").get("site_count_used").getAsInt();
		for (Order o : orders.values()) {
			if (o.driverId.equals(d.get("id").getAsString()) && (o.status == 1 || o.status == 2)) {
				used++;
			}
		}
		return used + shuttle.seatsHeld(d.get("id").getAsString());
	}

	// ---- orders ----

	private JsonObject createOrder(User u, Map<String, String> p) {
		// A rider with an order in status 0, 1 or 2 cannot place another.
		for (Order o : orders.values()) {
			if (o.mobile.equals(u.mobile) && o.status >= 0 && o.status <= 2) {
				return reply(ORDER_UNFINISHED, "您还有未完成的订单");
			}
		}
		JsonObject route = routes.get(value(p, "route_id"));
		if (route == null) {
			return reply(BAD_PARAM, "线路不存在");
		}
		String driverId = value(p, "driver_id");
		JsonObject d = drivers.get(driverId);
		// "0" means no particular driver; then d stays null and the seat check is skipped.
		if (d == null && !"0".equals(driverId)) {
			return reply(NO_SUCH_DRIVER, "该司机不存在");
		}
		// Full when taken seats reach capacity: with site_count 4 and 4 used, the reply is
		// CAR_FULL.
		if (d != null && seatsUsed(d) >= d.getAsJsonObject("car").get("site_count").getAsInt()) {
			return reply(CAR_FULL, "车已满员");
		}
		Order o = new Order();
		// The counter is shared with ShuttleApi, so an id names at most one order across both
		// tables, and a miss in orders can fall through to the shuttle.
		o.id = nextOrderId++;
		o.mobile = u.mobile;
		o.routeId = value(p, "route_id");
		o.driverId = driverId;
		o.startId = value(p, "start_station_id");
		o.startName = value(p, "start_station_name");
		o.endId = value(p, "end_station_id");
		o.endName = value(p, "end_station_name");
		// Without an order_time, the server's current local time at minute precision is used.
		o.orderTime = value(p, "order_time").length() > 0 ? value(p, "order_time")
				: new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		o.status = 0;
		// The first log entry records the position sent with the order, "" for any field absent.
		o.updates.add(positionLog(p, 0));
		orders.put(o.id, o);
		JsonObject order = new JsonObject();
		order.addProperty("order_id", String.valueOf(o.id));
		JsonObject r = reply(OK, "下单成功");
		r.add("order", order);
		return r;
	}

	private JsonObject queryOrder(User u, Map<String, String> p) {
		Order o = findOrder(value(p, "order_id"));
		// Another rider's order answers as if it did not exist.
		if (o == null || !o.mobile.equals(u.mobile)) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		JsonObject r = reply(OK, "ok");
		r.add("content", orderContent(o));
		return r;
	}

	private JsonObject unfinishedOrder(User u) {
		// Orders iterate in id order, so the last match kept is the newest unfinished one.
		Order latest = null;
		for (Order o : orders.values()) {
			if (o.mobile.equals(u.mobile) && o.status >= 0 && o.status <= 2) {
				latest = o;
			}
		}
		if (latest == null) {
			return reply(NO_DATA, "没有未完成的订单");
		}
		JsonObject r = reply(OK, "ok");
		r.add("content", orderContent(latest));
		return r;
	}

	/** The passenger's steps: 8 cancel (from 0 or 1), 2 boarded (from 1), 3 arrived (from 1 or 2). */
	private JsonObject updateOrder(User u, Map<String, String> p) {
		Order o = findOrder(value(p, "order_id"));
		if (o == null || !o.mobile.equals(u.mobile)) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		int to = toInt(p.get("status"), -1);
		// Tested before the transition rules, so a repeated arrival gets its own code rather than
		// BAD_STATUS.
		if (to == 3 && (o.status == 3 || o.status == 4)) {
			return reply(ALREADY_ARRIVED, "订单已完成");
		}
		// Repeating 8 or 2 on an order already in that status is allowed, so a retried cancel or
		// boarding succeeds and logs again; other same-status repeats fail.
		boolean allowed = (o.status == to && (to == 8 || to == 2))
				|| (to == 8 && (o.status == 0 || o.status == 1))
				|| (to == 2 && o.status == 1)
				|| (to == 3 && (o.status == 1 || o.status == 2));
		if (!allowed) {
			return reply(BAD_STATUS, "订单当前状态为“" + statusName(o.status) + "”，不能变更为“" + statusName(to) + "”");
		}
		o.status = to;
		o.updates.add(positionLog(p, to));
		return reply(OK, statusName(to));
	}

	private JsonObject commentOrder(User u, Map<String, String> p) {
		Order o = findOrder(value(p, "order_id"));
		// Ids unknown here are handed to the shuttle's comment handler, so NO_SUCH_ORDER below
		// means another rider's order.
		if (o == null) {
			return shuttle.comment(u, p);
		}
		if (!o.mobile.equals(u.mobile)) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		// Already commented is checked before status 3, so a second comment gets
		// ALREADY_COMMENTED.
		if (o.status == 4) {
			return reply(ALREADY_COMMENTED, "该订单已评价");
		}
		if (o.status != 3) {
			return reply(BAD_STATUS, "行程结束后才能评价");
		}
		if (value(p, "content").trim().length() == 0) {
			return reply(BAD_PARAM, "请输入评论内容");
		}
		o.commentLevel = value(p, "level");
		o.commentContent = value(p, "content");
		o.status = 4;
		o.updates.add(positionLog(p, 4));
		return reply(OK, "评价成功");
	}

	private JsonObject history(User u, Map<String, String> p) {
		List<Order> mine = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.mobile.equals(u.mobile)) {
				// Inserting at the front reverses creation order: newest first.
				mine.add(0, o);
			}
		}
		// page_no counts from 0 and page_size is at least 1. With 25 orders and page_size 10,
		// page_no 2 gives indexes 20 to 24, five items.
		int pageNo = Math.max(0, toInt(p.get("page_no"), 0));
		int pageSize = Math.max(1, toInt(p.get("page_size"), 10));
		JsonArray list = new JsonArray();
		for (int i = pageNo * pageSize; i < mine.size() && i < (pageNo + 1) * pageSize; i++) {
			Order o = mine.get(i);
			JsonObject d = drivers.get(o.driverId);
			JsonObject item = new JsonObject();
			item.addProperty("order_id", String.valueOf(o.id));
			item.addProperty("order_time", o.orderTime);
			item.addProperty("start_station_name", o.startName);
			item.addProperty("end_station_name", o.endName);
			item.addProperty("driver_id", o.driverId);
			// Driver name and phone go under two keys each; a "0" or unknown driver gives "".
			item.addProperty("name", d == null ? "" : d.get("name").getAsString());
			item.addProperty("driver_name", d == null ? "" : d.get("name").getAsString());
			item.addProperty("phone", d == null ? "" : d.get("phone").getAsString());
			item.addProperty("driver_phone", d == null ? "" : d.get("phone").getAsString());
			item.addProperty("status", o.status);
			item.addProperty("status_name", statusName(o.status));
			list.add(item);
		}
		// NO_DATA only when the rider has no orders at all; a page past the end is OK with an
		// empty list.
		JsonObject r = mine.isEmpty() ? reply(NO_DATA, "暂无订单") : reply(OK, "ok");
		r.add("orders", list);
		return r;
	}

	private JsonObject driverUpdate(String orderId, int to) {
		Order o = findOrder(orderId);
		if (o == null) {
			return reply(NO_SUCH_ORDER, "订单不存在");
		}
		// Driver transitions, separate from the rider's in updateOrder. Moving to 3 or 10 ends
		// status 1 or 2, which frees the seat in seatsUsed.
		boolean allowed = ((to == 1 || to == 5) && o.status == 0)
				|| ((to == 3 || to == 10) && (o.status == 1 || o.status == 2))
				|| (to == 9 && (o.status == 0 || o.status == 1));
		if (!allowed) {
			return reply(BAD_STATUS, "订单当前状态为“" + statusName(o.status) + "”，不能变更为“" + statusName(to) + "”");
		}
		o.status = to;
		System.out.println("[ApiServer] driver set order " + o.id + " to " + to + " (" + statusName(to) + ")");
		return reply(OK, statusName(to));
	}

	/** The order as the poll reads it: the order, its driver and car, the route. */
	private JsonObject orderContent(Order o) {
		JsonObject c = new JsonObject();
		c.addProperty("order_id", String.valueOf(o.id));
		c.addProperty("status", o.status);
		c.addProperty("status_name", statusName(o.status));
		c.addProperty("order_time", o.orderTime);
		c.addProperty("route_id", o.routeId);
		c.addProperty("start_station_id", o.startId);
		c.addProperty("start_station_name", o.startName);
		c.addProperty("end_station_id", o.endId);
		c.addProperty("end_station_name", o.endName);
		c.addProperty("driver_id", o.driverId);
		// Driver details, position and distance appear only when the order names a seeded driver.
		JsonObject d = drivers.get(o.driverId);
		if (d != null) {
			JsonObject car = d.getAsJsonObject("car");
			double dLat = d.get("lat").getAsDouble();
			double dLng = d.get("lng").getAsDouble();
			c.addProperty("driver_name", d.get("name").getAsString());
			c.addProperty("driver_phone", d.get("phone").getAsString());
			c.addProperty("plate_number", car.get("car_number").getAsString());
			c.addProperty("car_model", car.get("car_model").getAsString());
			c.addProperty("pic", d.get("pic").getAsString());
			c.addProperty("level", d.get("level").getAsInt());
			c.addProperty("car_count", car.get("site_count").getAsInt());
			c.addProperty("on_car_count", seatsUsed(d));
			c.addProperty("lat", dLat);
			c.addProperty("lng", dLng);
			// station returns null when the start id is not on the route; then distance and
			// duration are left out.
			JsonObject start = station(o.routeId, o.startId);
			if (start != null) {
				double km = km(dLat, dLng, start.get("lat").getAsDouble(), start.get("lng").getAsDouble());
				// For example, 3.4 km reads "3.4公里" and gives a duration of round(6.8) = 7
				// minutes. The number format follows the server's default locale.
				c.addProperty("distance", String.format("%.1f公里", km));
				// At 30 km/h through the city.
				c.addProperty("duration", Math.round(km * 2) + "分钟");
			}
		}
		JsonObject route = msgRoute(o.routeId, o.driverId);
		c.add("route", route);
		// The same driver array also appears inside route.
		c.add("driver", route.getAsJsonArray("driver"));
		return c;
	}

	private JsonObject station(String routeId, String stationId) {
		for (JsonElement e : routes.get(routeId).getAsJsonArray("stations")) {
			if (e.getAsJsonObject().get("id").getAsString().equals(stationId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Position fields are kept as the text sent, "" when absent; time is epoch milliseconds on the
	 * server.
	 */
	private JsonObject positionLog(Map<String, String> p, int status) {
		JsonObject log = new JsonObject();
		log.addProperty("status", status);
		log.addProperty("lng", value(p, "lng"));
		log.addProperty("lat", value(p, "lat"));
		log.addProperty("address", value(p, "address"));
		log.addProperty("time", System.currentTimeMillis());
		return log;
	}

	private Order findOrder(String orderId) {
		try {
			// A null or non-numeric id throws NumberFormatException and gives null, which callers
			// treat as a main-order miss.
			return orders.get(Integer.valueOf(orderId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Unknown codes such as -1 get a generic name with the number appended.
	 */
	private static String statusName(int status) {
		switch (status) {
		case 0:
			return "等待司机接单";
		case 1:
			return "司机已接单";
		case 2:
			return "已上车";
		case 3:
			return "已到达";
		case 4:
			return "已评价";
		case 5:
			return "司机拒绝";
		case 8:
			return "乘客取消";
		case 9:
			return "司机取消";
		case 10:
			return "司机已收款";
		default:
			return "未知状态" + status;
		}
	}

	// ---- misc ----

	private JsonObject addFeedback(Map<String, String> p) {
		String content = value(p, "content");
		if (content.trim().length() == 0) {
			return reply(BAD_PARAM, "请输入反馈内容");
		}
		feedback.add(content);
		return reply(OK, "反馈成功");
	}

	private JsonObject pushCallback(Map<String, String> p) {
		// A set, so a repeated acknowledgement is stored once.
		String id = value(p, "push_msg_id");
		if (id.length() == 0) {
			return reply(BAD_PARAM, "缺少push_msg_id");
		}
		pushAcks.add(id);
		return reply(OK, "ok");
	}

	private JsonObject checkVersion(String host) {
		JsonObject v = new JsonObject();
		v.addProperty("version_code", version.get("version_code").getAsInt());
		v.addProperty("version_name", version.get("version_name").getAsString());
		v.addProperty("description", version.get("description").getAsString());
		// Built from the request's Host header, so the URL works for whatever address the client
		// reached.
		v.addProperty("download_url", "http://" + host + downloadPath());
		JsonObject r = reply(OK, "ok");
		r.add("version", v);
		return r;
	}

	private String downloadPath() {
		return "/download/valreliaClient-" + version.get("version_name").getAsString() + ".apk";
	}

	/** The newest version's file: the seeded size of text naming the version. */
	private synchronized byte[] download(String path) {
		if (!downloadPath().equals(path)) {
			return null;
		}
		byte[] line = ("version " + version.get("version_name").getAsString() + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] file = new byte[version.get("size").getAsInt()];
		for (int i = 0; i < file.length; i++) {
			file[i] = line[i % line.length];
		}
		return file;
	}

	// ---- helpers ----

	User userOf(String token) {
		// Null for a missing or unknown token, and for a token whose mobile has no user.
		String mobile = token == null ? null : tokens.get(token);
		return mobile == null ? null : users.get(mobile);
	}

	/**
	 * Handlers add their payload keys to the returned object.
	 */
	static JsonObject reply(int code, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("code", code);
		r.addProperty("msg", msg);
		return r;
	}

	/**
	 * Absent parameters read as "", so callers test length rather than null.
	 */
	static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/**
	 * A null string throws inside the try and also falls back; surrounding spaces are allowed, so
	 * " 3 " gives 3.
	 */
	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * Blank text gives null; text that is not a JSON object throws a RuntimeException for the
	 * caller to catch.
	 */
	private static JsonElement jsonOrNull(String text) {
		return text.trim().length() == 0 ? null : JsonParser.parseString(text).getAsJsonObject();
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371 km; 0.1 degree of latitude is
	 * about 11.1 km.
	 */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Query parameters, then the body's: a form or a JSON object. */
	private Map<String, String> readParams(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		// Reads the whole body before deciding how to parse it.
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		// A body starting with "{" is read as JSON; malformed JSON throws and becomes
		// SERVER_ERROR. Nested values are kept as their JSON text, so an address object sent
		// inline reaches jsonOrNull as text.
		if (body.startsWith("{")) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
				p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
		} else {
			parseForm(body, p);
		}
		return p;
	}

	private static void parseForm(String form, Map<String, String> p) {
		if (form == null || form.length() == 0) {
			return;
		}
		// A pair without "=" gives its key an empty value; a repeated key keeps its last value;
		// URLDecoder turns + into a space.
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String val = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// no kept-alive connections: a client must not reuse one after the server has stopped
		ex.getResponseHeaders().set("Connection", "close");
		// HttpExchange reads a length of 0 as "length unknown", so an empty body is sent chunked
		// rather than with a zero length.
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		// Closing the body stream ends the exchange.
		out.close();
	}
}
