/*
 * Reads only the top-level code and msg fields into a Common.
 */
package com.valrelia.client.app.parser;

import android.text.TextUtils;

import com.valrelia.client.app.parser.bean.Common;

import org.json.JSONObject;

class JSONParserCommon {
	public static Common getParserEntity(String jsonContert) {
		Common common = null;
		// Empty or null text returns null. Any other text returns a Common, with fields unset if
		// the JSON is invalid.
		if (TextUtils.isEmpty(jsonContert)) {

			return common;
		}

		common = new Common();

		try {
			JSONObject jsonObj = new JSONObject(jsonContert);
			common.setCode(jsonObj.optInt("code"));
			common.setMsg(jsonObj.optString("msg"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return common;
	}
}
