// Stands in for the UpYun SDK's form uploader: "uploads" by copying the file to
// <java.io.tmpdir>/upyun/<bucket>/<save key>, the save key taken from the policy.
package com.upyun.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.upyun.api.utils.UpYunException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public class Uploader {

	/**
	 * Returns the save key the file was stored under. A policy for another bucket, an expired policy,
	 * a missing signature or an unreadable file throws.
	 */
	public static String upload(String policy, String signature, String bucket, String filePath) throws UpYunException {
		JsonObject json;
		try {
			json = new Gson().fromJson(new String(Base64.getDecoder().decode(policy), "UTF-8"), JsonObject.class);
		} catch (Exception e) {
			throw new UpYunException("bad policy: " + e);
		}
		if (json == null || !json.has("save-key") || !json.has("expiration") || !json.has("bucket")) {
			throw new UpYunException("bad policy");
		}
		if (!json.get("bucket").getAsString().equals(bucket)) {
			throw new UpYunException("policy is for another bucket");
		}
		if (json.get("expiration").getAsLong() < System.currentTimeMillis() / 1000) {
			throw new UpYunException("policy expired");
		}
		// Only presence is checked; UpYun's server checks the signature against the policy and the
		// bucket's form API secret.
		if (signature == null || signature.length() == 0) {
			throw new UpYunException("no signature");
		}
		String saveKey = json.get("save-key").getAsString();
		File target = new File(new File(System.getProperty("java.io.tmpdir"), "upyun" + File.separator + bucket), saveKey);
		try {
			target.getParentFile().mkdirs();
			Files.copy(new File(filePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new UpYunException("upload failed: " + e);
		}
		return saveKey;
	}
}
