/*
 * Returns true only when the result code equals 2000; any other value gives false.
 */
package com.valrelia.client.app.utils;

public class ConnResultCode {

	public static boolean checkResultCode(boolean is_show_tip, int result_code) {
		return result_code == 2000;
	}
	
}
