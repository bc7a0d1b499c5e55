/*
 * A single-method callback for a confirm action, called through onConfirm.
 */
package com.valrelia.client.app.utils;

public interface TipOkListener {
	public void onConfirm();
}
