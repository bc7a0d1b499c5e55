/*
 * Serializable holder that UpgradeManager.newerVersion takes from the parsed check reply and the
 * new-version dialog reads. version_code is compared, download_url is required, and version_name
 * and description are shown when they are not empty.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * The "version" object of the version check reply: the newest version (its code compares with
 * the app's versionCode), where to download it and what it brings.
 */
public class MsgCheckVersonBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An int, so if the parser never sets it, it stays 0, which is never above an installed
	 * versionCode of 0 or more and so is never offered.
	 */
	private int version_code;
	private String version_name;
	private String download_url;
	private String description;

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
