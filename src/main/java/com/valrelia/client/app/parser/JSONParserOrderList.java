/*
 * Parses an order history reply with Gson into a HistoryOrder and also keeps it in a static field.
 * Exceptions are swallowed and return null.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.HistoryOrder;

class JSONParserOrderList {
	static HistoryOrder historyOrder;

	public static HistoryOrder getParserEntity(String jsonContent) {

		HistoryOrder historyOrderEntity = null;
		try {
			Gson gson = new Gson();
			historyOrder = gson.fromJson(jsonContent,
					new TypeToken<HistoryOrder>() {
					}.getType());
			historyOrderEntity = historyOrder;
		} catch (Exception e) {

		}

		return historyOrderEntity;
	}
}
