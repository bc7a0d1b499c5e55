/*
 * Keeps one instance whose getInstance binds LocationService to each new screen it is called with,
 * holding that screen only weakly so a closed screen can be collected. Binding with
 * BIND_AUTO_CREATE creates the service and keeps it running while it is bound. The same empty
 * ServiceConnection serves every bind, since only the binding is used, not the binder.
 * reqReporStarttPosition uploads one position and ignores failures.
 */
package com.valrelia.client.app.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.location.LocationService;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Keeps the program's position service (LocationService) bound to the screen that asks for it,
 * and reports the rider's start position.
 */
public class ReportPositionManager {

	private static ReportPositionManager sInstance;

	private WeakReference<Context> mBoundContext = new WeakReference<Context>(null);
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** Binds the service to the given screen, unless it is bound to it already. */
	public static synchronized ReportPositionManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ReportPositionManager();
		}
		// A screen already bound is not bound again; a screen that has been collected reads as
		// null here, so the next caller binds anew.
		if (sInstance.mBoundContext.get() != context) {
			context.bindService(new Intent(context, LocationService.class),
					sInstance.mServiceConnection, Context.BIND_AUTO_CREATE);
			sInstance.mBoundContext = new WeakReference<Context>(context);
		}
		return sInstance;
	}

	public ServiceConnection getServiceConnection() {
		// Unbinding needs the same connection object that bindService was given.
		return mServiceConnection;
	}

	/** Uploads the position at which the logged-in rider started the app. */
	public void reqReporStarttPosition(LatLng latLng) {
		// The user status, the current time and both coordinates all go as text, with latitude
		// before longitude.
		ApiJsonRequest request = RequestFactory.createUploadPositionRequest(
				String.valueOf(KKApplication.getInstance().getUserStatus()),
				Utils.getCurrentTime2m(), String.valueOf(latLng.latitude),
				String.valueOf(latLng.longitude));
		request.setListener(new ApiRequest.ApiRequestListener<org.json.JSONObject>() {
			@Override
			public void onRequestError(EDJError error) {
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
