/*
 * Fills an ApiRequest with the host URL and the common parameters each call carries, then signs
 * them. Signing sorts the parameter names, joins each name with its raw value, appends the app's
 * secure key and takes an MD5 digest. GET requests carry everything, plus sig, in the query
 * string. POST requests keep a bare URL and send sig among the form parameters.
 */
package com.valrelia.client.app.network;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 数据请求配置类
 * 
 */
public class BaseRequestFactory {

	protected static void configRequest(ApiRequest request, String method,
			Hashtable<String, String> params) {

		String url = AppProxyFactory.getProxy().getAppConfig().getApiHostUrl();
		// The caller's table is filled in place. Hashtable rejects null values, so every value put
		// below must be non-null.
		if (params == null) {
			params = new Hashtable<String, String>();
		}
		params.put("method", method);
		params.put("timestamp", Utils.getCurrentTime2m());
		params.put("appkey", AppProxyFactory.getProxy()
				.getAppConfig().getAppKey());
		params.put("ver", "3");
		params.put("device_type", "2");
		params.put("app_ver",
				Utils.getAppVersion(KKApplication.getInstance()) + "");
		String token = KKAppProxy.getProxy().getAccountManager().getToken();
		// An empty or null token is left out of both the parameters and the signature.
		if (token != null && token.length() > 0) {
			params.put("token", token);
		}
		if (request.getMethod() == ApiRequest.Method.GET) {
			// 所有参数拼装
			StringBuilder sb = new StringBuilder();
			Enumeration<String> itr = params.keys();
			while (itr.hasMoreElements()) {
				String key = itr.nextElement();
				String value = params.get(key);

				// 这里使用urlEncode处理字符串中带有%等特殊字符的参数
				String sigValue = urlEncode(value);

				sb.append(key).append("=");
				sb.append(sigValue);
				if (itr.hasMoreElements()) {
					sb.append("&");
				}
			}
			// The signature covers the unencoded values, while the query carries the encoded ones.
			// sig is appended last and is not itself signed.
			request.setUrl(url + "?" + sb.toString() + "&" + "sig" + "="
					+ calculateSig(params));
		} else {
			// POST 请求的url不带任何参数
			request.setUrl(url);
			// sig is computed before it is put, so it never signs itself.
			params.put("sig", calculateSig(params));
			request.setParams(params);
		}
	}

	private static String calculateSig(Hashtable<String, String> params) {
		// 按照参数名进行排序
		ArrayList<String> keys = new ArrayList<String>(params.keySet());
		StringBuilder md5str = new StringBuilder();
		// Keys are ordered by the default-locale collator rather than String.compareTo.
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return RuleBasedCollator.getInstance().compare(s1, s2);
			}
		});
		// 生成签名字符串
		for (String key : keys) {
			String value = params.get(key);
			// Pairs are joined without separators: {method=a, ver=3} gives "methodaver3" before
			// the key is appended.
			md5str.append(key).append(value);
		}
		// 拼装上密钥之后做MD5加密
		md5str.append(AppProxyFactory.getProxy().getAppConfig().getSecureKey());
		return Utils.str2Md5(md5str.toString());
	}

	/**
	 * urlEncode处理，空格编码为%20
	 */
	private static String urlEncode(String fromSource) {
		try {
			// URLEncoder turns spaces into '+', and the replacement makes them %20. A literal '+'
			// was already encoded as %2B, so "a b+c" becomes "a%20b%2Bc".
			fromSource = URLEncoder.encode(fromSource, "utf-8")
					.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fromSource;
	}
}
