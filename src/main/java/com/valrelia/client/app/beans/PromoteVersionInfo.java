/*
 * Carries the version check's status and version details in public fields with no accessors.
 */
package com.valrelia.client.app.beans;

import com.valrelia.client.app.parser.bean.MsgCheckVersonBean;

/**
 * The version check's answer: up_status is not 0 when a newer version can be downloaded.
 */
public class PromoteVersionInfo {
	public int up_status;
	public MsgCheckVersonBean version;
}
