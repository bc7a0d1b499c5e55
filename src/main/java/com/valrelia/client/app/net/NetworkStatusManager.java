/*
 * Tracks device connectivity through static state shared by the whole process. init registers one
 * connectivity broadcast receiver. Each broadcast then re-reads the active network and pushes the
 * result to every registered listener. getNetworkStatus and isConnected can also be polled
 * directly without init. release drops all listeners and unregisters the receiver, after which
 * init can register again.
 */
package com.valrelia.client.app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrelia.client.app.KKApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态管理类。
 */
public class NetworkStatusManager {
    /**
     * Status codes returned by getNetworkStatus; only NONE means there is no usable network.
     */
    public static final int NETWORK_STATUS_NONE = 0;
    public static final int NETWORK_STATUS_WIFI = 1;
    public static final int NETWORK_STATUS_OTHER = 2;
    private static List<NetworkStatusListener> listeners = new ArrayList<NetworkStatusListener>();
    private static BroadcastReceiver networkStatusReceiver;

    public static void init() {
        registerReceiver();
    }

    public static void release() {
        listeners.clear();
        unregisterReceiver();
    }

    public static void addListener(NetworkStatusListener listener) {
        // Adding the same listener twice is ignored, so it is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(NetworkStatusListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static boolean isConnected() {
        return getNetworkStatus() != NETWORK_STATUS_NONE;
    }

    public static int getNetworkStatus() {
        int status = NETWORK_STATUS_NONE;
        ConnectivityManager cm = (ConnectivityManager) KKApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing or unavailable active network leaves NONE. Wi-Fi gives WIFI, and every other
        // type, such as mobile data, gives OTHER.
        if (info != null && info.isAvailable()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else {
                status = NETWORK_STATUS_OTHER;
            }
        }

        return status;
    }

    private synchronized static void registerReceiver() {
        // The null check makes repeated init calls register only one receiver.
        if (networkStatusReceiver == null) {
            networkStatusReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast's own extras are ignored; the status is re-read from
                    // ConnectivityManager at delivery time.
                    onStatusChanged(getNetworkStatus());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.setPriority(1000);
            KKApplication.getInstance().registerReceiver(networkStatusReceiver, filter);
        }
    }

    private synchronized static void unregisterReceiver() {
        if (networkStatusReceiver != null) {
            KKApplication.getInstance().unregisterReceiver(networkStatusReceiver);
            // Clearing the field lets a later init register a fresh receiver.
            networkStatusReceiver = null;
        }
    }

    private synchronized static void onStatusChanged(final int status) {
        for (NetworkStatusListener listener : listeners) {
            listener.onNetworkStatusChanged(status);
        }
    }
}
