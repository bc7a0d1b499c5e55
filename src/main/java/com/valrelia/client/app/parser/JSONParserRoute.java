/*
 * Parses route JSON into a Route with Gson and stores it in the static field too. The local
 * shadows that field, and exceptions give null.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.Route;

class JSONParserRoute {
	static Route route;

	public static Route getParserEntity(String jsonContert) {

		Route route = null;
		try {
			Gson gson = new Gson();
			JSONParserRoute.route = gson.fromJson(jsonContert,
					new TypeToken<Route>() {
					}.getType());
			route = JSONParserRoute.route;
		} catch (Exception e) {

		}

		return route;
	}
}
