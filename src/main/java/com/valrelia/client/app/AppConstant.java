package com.valrelia.client.app;

/**
 * Codes the shuttle screens send to the server.
 */
public class AppConstant {

	/** A position report made when the app starts its work. */
	public static final int REPORT_POSITION_TYPE_DRIVER_START_WORK = 1;
}
