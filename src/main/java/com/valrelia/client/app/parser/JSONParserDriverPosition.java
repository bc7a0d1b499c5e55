/*
 * Parses a driver position with Gson, and the result is also kept in the static positon field. Any
 * exception is swallowed, so null is returned.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.DriverPosition;

/**
 * @Description:司机实时位置回去  
 */

class JSONParserDriverPosition {
	static DriverPosition positon;

	public static DriverPosition getParserEntity(String jsonContent) {

		DriverPosition driverPositionEntity = null;
		try {
			Gson gson = new Gson();
			positon = gson.fromJson(jsonContent,
					new TypeToken<DriverPosition>() {
					}.getType());
			driverPositionEntity = positon;
				
		} catch (Exception e) {

		}

		return driverPositionEntity;
	}
}
