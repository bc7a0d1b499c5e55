/*
 * Public entry point to the package-private JSON parsers: each method hands the raw string to one
 * parser and returns its result unchanged. Most delegates return null rather than throwing when
 * the input is empty or cannot be parsed. The common and order-info parsers instead return a
 * partly filled object for any non-empty text.
 */
package com.valrelia.client.app.parser;

import com.valrelia.client.app.parser.bean.Common;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.DriverPosition;
import com.valrelia.client.app.parser.bean.HistoryOrder;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.NearByInfo;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.parser.bean.Route;

public class AndroidJsonParser {

	public static Common commonParser(String json) {

		return JSONParserCommon.getParserEntity(json);
	}

	public static OrderInfo orderInfoParser(String json) {

		return JSONParserOrderInfo.getParserEntity(json);
	}

	public static HistoryOrder historyOrderParser(String json) {

		return JSONParserOrderList.getParserEntity(json);
	}

	public static Route routeParser(String json) {

		return JSONParserRoute.getParserEntity(json);
	}

	/**
	 * pollRouteParse goes through a parser that itself calls routeParser on the content field.
	 */
	public static MsgRoute pollRouteParse(String json) {
		return JSONParserPullRoute.getParserEntity(json);
	}

	public static Driver driverParser(String json) {

		return JSONParserDriver.getParserEntity(json);
	}

	public static NearByInfo nearByPaser(String json) {
		return JSONParserNearByInfo.getParserEntity(json);
	}


 public static DriverPosition driverPosition(String json){
     return JSONParserDriverPosition.getParserEntity(json);
 }
}
