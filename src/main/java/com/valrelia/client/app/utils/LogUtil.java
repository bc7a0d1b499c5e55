/*
 * A debug log call that drops its tag and message without any output.
 */
package com.valrelia.client.app.utils;

public class LogUtil {
    public static void d (String tag, String message) {
    }
}
