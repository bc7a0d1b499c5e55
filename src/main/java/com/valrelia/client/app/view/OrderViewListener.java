/*
 * Host callbacks for OrderView, which reports each show or hide through onVisibleChanged.
 */
package com.valrelia.client.app.view;

public interface OrderViewListener {

	void onRouteWrong();

	void onVisibleChanged(boolean isVisible);

}
