/*
 * Builds an OrderInfo by hand with org.json: top-level message fields first, then order details
 * from a nested object. Missing keys fall back to optInt 0, optDouble NaN and optString empty
 * string rather than throwing.
 */
package com.valrelia.client.app.parser;

import android.text.TextUtils;

import com.valrelia.client.app.parser.bean.OrderInfo;

import org.json.JSONObject;

class JSONParserOrderInfo {
	public static OrderInfo getParserEntity(String jsonContert) {

		OrderInfo orderInfo = null;
		// Empty or null text returns null. Any other text returns an OrderInfo, even if the JSON
		// fails to parse.
		if (TextUtils.isEmpty(jsonContert)) {
			return orderInfo;
		}

		orderInfo = new OrderInfo();

		try {
			JSONObject jsonObj = new JSONObject(jsonContert);
			orderInfo.setCode(jsonObj.optInt("code"));
			orderInfo.setMsg(jsonObj.optString("msg"));
			orderInfo.setType(jsonObj.optString("type"));
			orderInfo.setTimestamp(jsonObj.optString("timestamp"));
			orderInfo.setPush_msg_id(jsonObj
					.optString("push_msg_id"));

			JSONObject jsonOrder = jsonObj
					.optJSONObject("content");
			// Details sit under content, or under order when content is absent or not an object.
			// With neither, only the top-level fields are set.
			if (jsonOrder == null) {
				jsonOrder = jsonObj.optJSONObject("order");
			}

			if (jsonOrder != null) {
				orderInfo.setOrder_id(jsonOrder
						.optString("order_id"));  //订单号
				// Missing coordinates come back as NaN, not 0.
				orderInfo.setLng(jsonOrder.optDouble("lng")); //经度
				orderInfo.setLat(jsonOrder.optDouble("lat")); //纬度
				orderInfo.setPlate_number(jsonOrder
						.optString("plate_number"));  //车牌号

				orderInfo.setName(jsonOrder
						.optString("driver_name"));  //司机姓名
				orderInfo.setPhone(jsonOrder
						.optString("driver_phone"));     //司机电话   
				orderInfo
						.setDistance(jsonOrder.optString("distance"));   //当前位置距离 
				orderInfo.setDuration(jsonOrder
						.optString("duration"));  //时间
				orderInfo.setPic(jsonOrder.optString("pic"));    //车头像
				orderInfo.setLevel(jsonOrder.optInt("level"));   //等级
				orderInfo
						.setCar_model(jsonOrder.optString("car_model"));     //车型
				orderInfo.setCar_count(jsonOrder
						.optInt("car_count"));  //司机车量
				orderInfo.setOn_car_count(jsonOrder
						.optInt("on_car_count"));
				orderInfo
						.setDriver_id(jsonOrder.optString("driver_id"));  //司机id
				// status is read as an int while status_name stays a string, and a missing status
				// reads as 0.
				orderInfo.setStatus(jsonOrder.optInt("status"));    //状态
				orderInfo.setStatus_name(jsonOrder
						.optString("status_name"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderInfo;
	}
}
