/*
 * Parses a version-check reply into CheckVersionBean with Gson and keeps the last result in a
 * static field as well.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.CheckVersionBean;

/**
 * @Description:检测当前版本 
 */

public class JSONParserCheckVerson {
	
	static CheckVersionBean checkVB;
	public static CheckVersionBean getParserEntity(String jsonContent) {
		CheckVersionBean checkVersionEntity = null;
		try {
			 Gson gson = new Gson();
			 checkVB = gson.fromJson(jsonContent,
			new TypeToken<CheckVersionBean>() {
			}.getType());
			 checkVersionEntity=checkVB;
		} catch (Exception e) {

		}

		// Any parse exception is swallowed, so malformed JSON returns null; null input also gives
		// null from Gson.
		return checkVersionEntity;
	}
}
