/*
 * Checks NetworkStatusManager's reaction to the connection going and coming back. The test clears
 * the manager's static receiver, calls init, adds a listener, then sets the active network through
 * the ConnectivityManager shadow and sends a connectivity broadcast, once with no network and once
 * with a connected Wi-Fi network. Each broadcast must bring one toast and one listener call with
 * the matching status.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.net.NetworkStatusListener;
import com.valrelia.client.app.net.NetworkStatusManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Issue 6, job 10: the connection goes and comes back; the manager's listeners and the receiver hear it. */
public class NetworkStatusTest extends AppTestBase {

	@Test
	public void listenersAndReceiverHearTheConnectionGoAndComeBack() throws Exception {
		// the manager's receiver is static and may still name an earlier test's Application
		Field receiver = NetworkStatusManager.class.getDeclaredField("networkStatusReceiver");
		receiver.setAccessible(true);
		// With the field cleared, init starts from no receiver.
		receiver.set(null, null);

		KKApplication app = KKApplication.getInstance();
		final List<Integer> heard = new ArrayList<Integer>();
		NetworkStatusListener listener = new NetworkStatusListener() {
			public void onNetworkStatusChanged(int status) {
				heard.add(status);
			}
		};
		NetworkStatusManager.init();
		NetworkStatusManager.addListener(listener);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network is heard as no connection: a toast and NETWORK_STATUS_NONE.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("网络连接已经断开！", ShadowToast.getTextOfLatestToast());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The toast shows the network's type name, so it is set to WIFI here.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("目前网络状态 : WIFI", ShadowToast.getTextOfLatestToast());

		// Each broadcast reaches the listener exactly once, in the order sent.
		assertEquals(2, heard.size());
		assertEquals(NetworkStatusManager.NETWORK_STATUS_NONE, (int) heard.get(0));
		assertEquals(NetworkStatusManager.NETWORK_STATUS_WIFI, (int) heard.get(1));
		NetworkStatusManager.release();
	}
}
