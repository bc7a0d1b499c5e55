/*
 * Shows a network-error toast on every connectivity broadcast: the active network's type name when
 * one exists, otherwise a message that the connection has dropped.
 */
package com.valrelia.client.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrelia.client.app.utils.Utils;

public class ConnectionChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
      // A null active network means no connection at all, which selects the second toast.
      NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();  
      if (mNetworkInfo != null) {
    	  Utils.toastKKShow("目前网络状态 : " + mNetworkInfo.getTypeName(), null, Utils.ToastType.NETERROR);
      } else {
    	  Utils.toastKKShow("网络连接已经断开！", null, Utils.ToastType.NETERROR);
      }
  }  
}
