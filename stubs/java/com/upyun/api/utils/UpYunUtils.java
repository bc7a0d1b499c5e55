// Stands in for the UpYun SDK's form-upload helpers: the policy (Base64 of a JSON of save key, expiry
// and bucket) and its MD5 signature.
package com.upyun.api.utils;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpYunUtils {

	public static String makePolicy(String saveKey, long expiration, String bucket) throws UpYunException {
		if (saveKey == null || saveKey.length() == 0 || bucket == null || bucket.length() == 0) {
			throw new UpYunException("save key and bucket are required");
		}
		Map<String, Object> policy = new LinkedHashMap<String, Object>();
		policy.put("save-key", saveKey);
		policy.put("expiration", expiration);
		policy.put("bucket", bucket);
		try {
			return Base64.getEncoder().encodeToString(new Gson().toJson(policy).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new UpYunException(e.toString());
		}
	}

	/**
	 * The MD5 of source as lower-case hex.
	 */
	public static String signature(String source) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
