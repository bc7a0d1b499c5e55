/*
 * Runs in the background to keep the app's last known location and address current and to send the
 * position to the server on a self-renewing one-shot alarm. onCreate registers with the shared
 * KKLocationManager for fixes and with OrderStatusManager for user status changes; onDestroy
 * removes both. Each valid fix is stored in KKApplication, and the very first one, while no upload
 * has succeeded, starts the upload cycle. A scheduled upload books the next alarm before sending,
 * while an immediate upload (status change or the RIGHTNOW action) sends without touching the
 * alarm. A request is made only with a known location, a logged-in account and the app in the
 * foreground.
 */
package com.valrelia.client.app.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.KKCoordinateConvert;
import com.valrelia.client.app.utils.KKTimeUtil;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.Utils;

public class LocationService extends Service implements KKLocListener, OrderStatusManager.UserStatusChangeListener {

	/**
	 * Alarm action: the upload it triggers also books the next alarm. ACTION_LOCATION is not
	 * handled by onStartCommand.
	 */
	public static final String ACTION_UPLOAD_POINT = "com.valrelia.client.app.location.ACTION_UPLOAD_POINT";
	public static final String ACTION_LOCATION = "com.valrelia.client.app.location.ACTION_LOCATION";
	/**
	 * Uploads once without booking or cancelling any alarm.
	 */
	public static final String ACTION_UPLOAD_POINT_RIGHTNOW = "com.valrelia.client.app.location.ACTION_UPLOAD_POINT_RIGHTNOW";

	private KKLocationManager mBDLocManager;

	/**
	 * Milliseconds added to elapsedRealtime when the next alarm is booked.
	 */
	public static final int IntervalUpload_LOW = 120000;
	public static final int IntervalUpload_HIGH = 40000;

	@Override
	public void onCreate() {
		LogUtil.d("LOCATION", "serivce onCreate");
		super.onCreate();
		// Shared singleton, which is why onDestroy clears its listener instead of dropping the
		// manager.
		mBDLocManager = KKLocationManager.getInstance();
		mBDLocManager.setListener(this);
		mBDLocManager.init();
		OrderStatusManager.addUserStatusChangeListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is driven only through start intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Every path returns START_NOT_STICKY, so a killed service is not restarted on its own; a
		// pending upload alarm still starts it again.
		if (TextUtils.isEmpty(action)) {
			return START_NOT_STICKY;
		}
		if (ACTION_UPLOAD_POINT.equals(action)) {
			LogUtil.d("onStartCommand", "uploadPosition"+ KKTimeUtil.getTime("HH:mm:ss", SystemClock.elapsedRealtime()));
			 uploadPosition(false);
		}
		if (ACTION_UPLOAD_POINT_RIGHTNOW.equals(action)) {
			LogUtil.d("onStartCommand", "uploadPosition right now"+ KKTimeUtil.getTime("HH:mm:ss", SystemClock.elapsedRealtime()));
			 uploadPosition(true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBDLocManager.setListener(null);
		OrderStatusManager.removeUserStatusChangeListener(this);
	}

	/**
	 * Failures are ignored; the stored last known location stays as it was.
	 */
	@Override
	public void onBDLocationFailed(int errCode) {
	}

	@Override
	public void onGetBDLocation(BDLocation bd_loc) {
		if (bd_loc != null) {
			LogUtil.d("LOCATION", "onGetBDLocation");
			mBDLocManager.updateLocOption();
			Utils.println("onGetBDLocation lat:" + bd_loc.getLatitude() + "alt:" + bd_loc.getAltitude());
			Location location = KKCoordinateConvert.formatToLocation(bd_loc);
			// A coordinate equal to Double.MIN_VALUE counts as no position, and such a fix leaves
			// the stored location and address untouched.
			if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
				if (!TextUtils.isEmpty(bd_loc.getAddrStr())) {
					KKApplication.getInstance().setAddress(bd_loc.getAddrStr());
					LogUtil.d("LOCATION", "onGetBDLocation address = " + bd_loc.getAddrStr());
				}
				KKApplication.getInstance().setLastKownLocation(location);

				// A last upload time of 0 means no upload has succeeded yet, so the first valid
				// fix uploads at once and, with rightNow false, starts the alarm chain.
				if ( 0L == (KKApplication.getInstance().getLastUploadPointTime())) {
					uploadPosition(false);
				}
			}
		}
	}

	private void uploadPosition(boolean rightNow) {
		LogUtil.d("uppo", "uploadPosition "+ KKTimeUtil.getTime("HH:mm:ss", SystemClock.elapsedRealtime())+ "status = " + KKApplication.getInstance().getUserStatus());
		// The next alarm is booked before the checks below, so the chain continues even when an
		// upload is skipped for being logged out or in the background.
		if (!rightNow) { //注册一次性的alarm
			readyForNextTime();
		}

		Location location = KKApplication.getInstance().getLastKownLocation();
		if (location != null // 当前有过定位结果信息
				&& KKAppProxy.getProxy().getAccountManager().isAccountLogin()// 登陆状态
				&& KKApplication.getInstance().isAppOnForeground()// app前台运行
		) {
			LogUtil.d("uppo","do it");
			// User status, current time, latitude and longitude are all sent as strings.
			ApiRequest apiRequest = RequestFactory.createUploadPositionRequest(String.valueOf(KKApplication.getInstance().getUserStatus()),
					Utils.getCurrentTime2m(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));

			apiRequest.setListener(new ApiRequest.ApiRequestListener() {
				@Override
				public void onRequestSuccess(Object response, int errorCode, String errorMessage) {
					// Only code 2000 records the time; any other code or an error leaves it as
					// before, so while it is still 0 the next fix tries again.
					if (errorCode == 2000) {
						KKApplication.getInstance().setLastUploadPointTime(System.currentTimeMillis());
					}
				}

				@Override
				public void onRequestError(EDJError error) {}
			});
			AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
		}
	}

	private void readyForNextTime() {
		Intent intent = new Intent(KKApplication.getInstance(), LocationService.class);
		intent.setAction(LocationService.ACTION_UPLOAD_POINT);
		// The same action, component and request code 0 on every call give an equal PendingIntent,
		// which lets cancel remove the previously booked alarm.
		PendingIntent pendingIntent = PendingIntent.getService(KKApplication.getInstance(), 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) (getSystemService(Context.ALARM_SERVICE));
		alarmMgr.cancel(pendingIntent);//干掉上次的pedingintent
		// ELAPSED_REALTIME does not wake the device; for example, booked at elapsed 1,000,000 ms
		// while logged in, it fires at 1,040,000 ms or on the next wake after that.
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + getUpLoadInterval(),pendingIntent);
		LogUtil.d("uppo","next :" + KKTimeUtil.getTime("HH:mm:ss",SystemClock.elapsedRealtime() + getUpLoadInterval()));
	}

	/**
	 * 定义:高频情况四十秒更新一次 低频情况两分钟更新一次
	 */
	private long getUpLoadInterval() {
		// Only STATUS_LOGEDIN gets the 40 s interval; every other status gets 2 minutes.
		return KKApplication.getInstance().getUserStatus() == UserStatusManager.STATUS_LOGEDIN ? IntervalUpload_HIGH : IntervalUpload_LOW;
	}

	@Override
	public void onUserStatusChanged() {
		// A status change sends the position at once and leaves the booked alarm unchanged.
		uploadPosition(true);
	}
	
}
