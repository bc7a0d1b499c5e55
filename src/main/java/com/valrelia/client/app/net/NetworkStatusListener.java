/*
 * Callback for network changes; NetworkStatusManager passes one of its NETWORK_STATUS_ codes.
 */
package com.valrelia.client.app.net;

public interface NetworkStatusListener {
    void onNetworkStatusChanged(int status);
}
