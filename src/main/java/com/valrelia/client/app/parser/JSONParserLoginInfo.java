/*
 * Parses login data into LoginInfo with Gson and stores it in a static field too. Parse exceptions
 * are swallowed and give null.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.LoginInfo;

public class JSONParserLoginInfo {
	static LoginInfo loginInfo;

	public static LoginInfo getParserEntity(String jsonContent) {
		LoginInfo loginInfoEntity = null;
		try {
			Gson gson = new Gson();
			loginInfo = gson.fromJson(jsonContent,
					new TypeToken<LoginInfo>() {
					}.getType());
			loginInfoEntity = loginInfo;
		} catch (Exception e) {

		}

		return loginInfoEntity;
	}
}
