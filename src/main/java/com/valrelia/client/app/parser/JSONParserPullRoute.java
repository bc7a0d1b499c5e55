/*
 * Builds a MsgRoute from a message whose content object holds a route and a driver array. The
 * route comes from routeParser on the content text, and the first driver becomes the route's only
 * driver.
 */
package com.valrelia.client.app.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.DriverInRoute;
import com.valrelia.client.app.parser.bean.MsgRoute;

import java.util.ArrayList;

import org.json.JSONObject;

class JSONParserPullRoute {
	static MsgRoute route;

	public static MsgRoute getParserEntity(String jsonContent) {
		MsgRoute msgRoute = null;

		if (TextUtils.isEmpty(jsonContent)) {
			return msgRoute;
		}

		try {
			JSONObject jobj = new JSONObject(jsonContent);
			route = AndroidJsonParser.routeParser(jobj
					.optString("content")).getRoute();
			// Only element 0 is read. A missing content, a missing driver array or an empty array
			// throws, and the method returns null, though the static field may already hold the
			// route.
			JSONObject driverJson = jobj.getJSONObject("content")
					.getJSONArray("driver").getJSONObject(0);

			Gson gson = new Gson();
			DriverInRoute driver = gson.fromJson(driverJson.toString(),
					new TypeToken<DriverInRoute>() {
					}.getType());
			ArrayList<DriverInRoute> drivers = new ArrayList<DriverInRoute>();
			drivers.add(driver);
			route.setDriver(drivers);
			msgRoute = route;
		} catch (Exception e) {

		}

		return msgRoute;
	}
}
