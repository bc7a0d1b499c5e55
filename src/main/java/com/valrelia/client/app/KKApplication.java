/*
 * Application subclass that sets up shared services only in the app's main process: app proxy,
 * preferences, debug mode, data directory, image loader, map engine, local order database,
 * analytics and crash handler. After start-up it is a process-wide hub reached through
 * getInstance. It tracks open activities in creation order so they can be finished in bulk. It
 * keeps the last location and map centre both in memory and in preferences, and records per-order
 * status markers. It also starts and stops the location upload service. Most accessors read sp, so
 * they only work after onCreate has run in the main process.
 */
package com.valrelia.client.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.data.UserStatusManager;
import com.valrelia.client.app.location.KKLocation;
import com.valrelia.client.app.location.KKLocationManager;
import com.valrelia.client.app.location.LocationService;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.sql.PinCheSQLOperator;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

public class KKApplication extends Application {

	/**
	 * Set only in onCreate, and only when shouldInit passes, so in any other process getInstance
	 * returns null.
	 */
	private static KKApplication mApp;

	public static final boolean isDebug = false;

	public static final String strKey = "YOUR_BAIDU_MAP_KEY";

	public static int sDebugMode = 0;

	/**
	 * Filled in by onCreate with the storage root plus "/.kk_chengke"; it stays empty until then.
	 */
	public static String BASE_DATA_DIR = "";
	
	private BMapManager mBMapManager = null;
	private SharedPreferences sp;

	/**
	 * Observable holder: observers added through addLocObserver are attached to this object.
	 */
	private KKLocation mLastKnownLocation = new KKLocation();
	
	private PinCheSQLOperator dbOperator;
	
	private MsgRoute mRoute;

	public boolean m_bKeyRight;
	/**
	 * Held only in memory, so every new process starts out in the logged-in state.
	 */
	private int userStatus = UserStatusManager.STATUS_LOGEDIN;
	public boolean hadCheckedVersion = false;
	private boolean hadStartedUpLoad = false;

	public SharedPreferences getPreferences() {
		return sp;
	}

	/**
	 * Created lazily from mApp, so the first call has to come after onCreate has set mApp.
	 */
	public PinCheSQLOperator getDbOperator() {
		if (dbOperator == null)
			dbOperator = new PinCheSQLOperator(mApp);
		return dbOperator;
	}

	public BMapManager getBmapManager() {
		return mBMapManager;
	}
	
	public static KKApplication getInstance() {
		return mApp;
	}

	@Override
	public void onCreate() {
		LogUtil.d("APPLICATION", "oncreate begin");
		super.onCreate();
		// Without this check every process of the app, including service processes, would repeat
		// the whole setup.
		if (shouldInit()) {
			mApp = this;
			AppProxyFactory.registerProxy(this.getApplicationContext(),
					KKAppProxy.class);
			// sp must be loaded before getsDebugMode and every other preference accessor, since
			// they read it without a null check.
			sp = getSharedPreferences("kkpincheclient",
					Context.MODE_PRIVATE);
			sDebugMode = getsDebugMode();
			// External storage is used only when it is mounted; otherwise the app's private files
			// directory is the root.
			String root = Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState()) ? Environment
					.getExternalStorageDirectory().getPath() : "";
			if (TextUtils.isEmpty(root)) {
				root = this.getFilesDir().getPath();
			}
		
			BASE_DATA_DIR = root + File.separator + ".kk_chengke";

			initImageLoader(getApplicationContext());

			initEngineManager(this);

		
			List<OrderInfo> orderList = getDbOperator().queryAllOrderInfo();
			if (orderList != null) {
				Utils.println(orderList.size());
			}
			
			if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
				userStatus = UserStatusManager.STATUS_LOGEDIN;
			}

			TCAgent.init(this);
			TCAgent.setReportUncaughtExceptions(true);
			// The crash handler is installed after the analytics agent, so the handler it stores
			// as the previous default is whatever was installed at that moment.
			CrashHandler.getInstance().init(getApplicationContext());

			LogUtil.d("APPLICATION", "oncreate end");
		}
	}

	/**
	 * The manager is created once and reused, but init runs on every call. A false result is only
	 * logged; the key check result comes back later through MyGeneralListener.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(new MyGeneralListener())) {
			LogUtil.d(
					"MyApplication",
					"BMapManager  初始化错误!");
		}
	}

	public static void initImageLoader(Context context) {

		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,
				"kk/client/image/cache");
		// Images go to an unlimited disk cache under the app's own "kk/client/image/cache"
		// directory with MD5 file names. Loader threads run two steps below normal priority,
		// newest requests load first (LIFO), and only one size of each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		LogUtil.d("APPLICATION", "onTerminate end");
		super.onTerminate();
		KKLocationManager.getInstance().release();
		ImageLoader.getInstance().destroy();

		LogUtil.d("APPLICATION", "onTerminate end");
	}

	/**
	 * Static and shared by all callers, in the order addActivity was called, so the last element
	 * is the newest screen. getLastActivity casts it to LinkedList, so its type must stay
	 * LinkedList.
	 */
	private static List<Activity> activityList = new LinkedList<Activity>();

	/** The payment screen of an arrived order is open (or being opened). */
	public boolean hasGoToPay;

	/**
	 * Stops uploads first so the alarm is cancelled, then finishes every tracked screen and ends
	 * the process with status 0. mBMapManager is set by onCreate, so this must not run before it.
	 */
	public void exit() {
		stopUpLoad();
		for (Activity activity : activityList) {
			if (activity == null) {
				continue;
			}
			try {
				activity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mBMapManager.destroy();
		System.exit(0);
	}

	/**
	 * The counter reaches the list size on the last element, so every activity except the newest
	 * is finished. With three tracked screens, i becomes 3 on the third and the loop breaks before
	 * finishing it.
	 */
	public void exitButCurrentActivity() {
		int i = 0;
		for (Activity activity : activityList) {
			i++;
			if (activityList.size() == i) {
				break;
			}
			if (activity == null) {
				continue;
			}
			try {
				activity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no account is logged in. Otherwise it sends the exit request and calls
	 * exit on success and on error alike, so the app closes even if the server cannot be reached.
	 */
	public void offline() {
		if (!KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
			return;
		}
		LogUtil.d("EXIT", "reqExit begin");
		ApiRequest request = RequestFactory.createExitRequest();
		request.setListener(new ApiRequest.ApiRequestListener() {
			@Override
			public void onRequestSuccess(Object response, int status,
					String statusInfo) {
				KKApplication.getInstance().exit();
			}

			@Override
			public void onRequestError(EDJError error) {
				KKApplication.getInstance().exit();
			}
		});

		KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Whether the screen created just before this one, in this run of the application, is one of
	 * the second version's (package activity): the program's screens it opens lead back to it.
	 */
	public boolean isOpenedBySecondVersion(Activity activity) {
		// indexOf returns -1 when the activity is not tracked and 0 when it is the oldest; both
		// cases return false. For [A, B, C], asking about C looks at B.
		int i = activityList.indexOf(activity);
		if (i <= 0) {
			return false;
		}
		Activity opener = activityList.get(i - 1);
		return opener.getApplication() == this
				&& opener.getClass().getName().startsWith("com.valrelia.client.app.activity.");
	}

	/** The newest of the tracked activities, or null. */
	public Activity getLastActivity() {
		return activityList.isEmpty() ? null : ((LinkedList<Activity>) activityList).getLast();
	}

	/**
	 * Matches this pid against the running process whose name equals the package name, which is
	 * the default name of the main process.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am
				.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid
					&& mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {


		}

		@Override
		public void onGetPermissionState(int iError) {
			// Zero means the map key was accepted; any other code clears m_bKeyRight.
			if (iError != 0) {
				LogUtil.d("MyApplication",
						"请在 DemoApplication.java文件输入正确的授权Key,并检查您的网络连接是否正常！error: "
								+ iError);
				KKApplication.mApp.m_bKeyRight = false;
			} else {
				KKApplication.mApp.m_bKeyRight = true;
			}
		}
	}

	/**
	 * Changes the static value and persists it; commit writes it to storage synchronously.
	 */
	public void setsDebugMode(int mode) {
		sDebugMode = mode;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("sdebugmode", mode);
		editor.commit();
	}

	public int getsDebugMode() {
		// Falls back to the current static value when nothing has been saved; on first start that
		// is 0.
		return sp.getInt("sdebugmode", sDebugMode);
	}

	public void addLocObserver(Observer observer) {
		mLastKnownLocation.addObserver(observer);
	}

	public void removeLocObserver(Observer observer) {
		mLastKnownLocation.deleteObserver(observer);
	}

	/**
	 * Uses the in-memory location when there is one; otherwise it rebuilds one from the saved
	 * "lat"/"lng" strings. A stored (0, 0), and the "0" defaults, count as having no location, so
	 * null is returned.
	 */
	public Location getLastKownLocation() {
		Location loc = null;
		if (mLastKnownLocation.getLocation() != null) {
			loc = mLastKnownLocation.getLocation();
		} else {
			double lat = Double.parseDouble(sp.getString("lat",
					"0"));
			double lng = Double.parseDouble(sp.getString("lng",
					"0"));
			loc = new Location("sp");
			loc.setLatitude(lat);
			loc.setLongitude(lng);

			if (lat == 0 && lng == 0) {
				loc = null;
			}
		}
		return loc;
	}

	/**
	 * location must not be null, since its coordinates are read to persist them.
	 */
	public void setLastKownLocation(Location location) {
		mLastKnownLocation.setLocation(location);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("lat", String.valueOf(location.getLatitude()));
		ed.putString("lng",
				String.valueOf(location.getLongitude()));
		ed.commit();
	}

	private String address;

	/**
	 * An empty address clears the field but is not persisted, so getAddress then returns the last
	 * non-empty address saved.
	 */
	public void setAddress(String addr) {
		address = addr;
		if (!TextUtils.isEmpty(addr)) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("addr", addr);
			ed.commit();
		}
	}

	public String getAddress() {
		return !TextUtils.isEmpty(address) ? address : sp.getString(
				"addr", "");
	}

	public int getUserStatus() {
		LogUtil.d("userStatus", "getUserStatus = " + userStatus);
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		LogUtil.d("userStatus", "setUserStatus = " + userStatus);
		this.userStatus = userStatus;
	}

	public void setLastNearByTime(long lastNearByTime) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_nearby_time", lastNearByTime);
		editor.commit();
	}

	public long getLastNearByTime() {
		return sp.getLong("last_nearby_time", 0);
	}


	public void setLastUploadPointTime(long time) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_upload_point_time", time);
		editor.commit();
	}

	public long getLastUploadPointTime() {
		return sp.getLong("last_upload_point_time", 0);
	}

	public MsgRoute getNowRoute() {
		return mRoute;
	}

	public void setNowRoute(MsgRoute route) {
		mRoute = route;
	}

	/**
	 * Every status gets its own boolean key, built as orderId + "sp_orderstatus" + status; order
	 * "123" with status 4 uses "123sp_orderstatus4".
	 */
	public void saveOrderStatus(String orderId,int status){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(orderId + "sp_orderstatus" + status, true);
		editor.commit();
		LogUtil.d("sppp", "save "+orderId + "sp_orderstatus" + status+" true");
	}

	public boolean getOrderStatus(String orderId,int status){
		boolean result = sp.getBoolean(
				orderId + "sp_orderstatus" + status, false);
		LogUtil.d("sppp", "get "+orderId + "sp_orderstatus" + status +" " +result);
		return result;
	}
	
	public void saveOrderLastStatus(OrderInfo info){
		SharedPreferences.Editor editor = sp.edit();
		int status = getOrderLastStatus(info.getOrder_id());
		// Writes only when the new status's rank exceeds the stored rank. Since the default is -2,
		// the first save writes for any status.
		if (OrderStatusManager.getStatusIndex(info.getStatus()) > status) {
			editor.putInt(info.getOrder_id()
					+ "SP_OrderLastStatuS",
					OrderStatusManager.getStatusIndex(info.getStatus()));
			editor.commit();
		}
	}
	
	public int getOrderLastStatus(String orderId) {
		// The key is orderId + "SP_OrderLastStatuS"; -2 means nothing has been stored yet.
		return sp.getInt(orderId
				+ "SP_OrderLastStatuS", -2);
	}
	
	public void setLastMapCenter(Location loc) {
		if(loc!=null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("SP_Last_mapLat",
					String.valueOf(loc.getLatitude()));
			editor.putString("SP_Last_mapLon",
					String.valueOf(loc.getLongitude()));
			editor.commit();
		}
	}

	/**
	 * A missing or (0, 0) saved centre gives null.
	 */
	public Location getLastMapCenter() {
		double lat = Double.parseDouble(sp.getString("SP_Last_mapLat", "0"));
		double lng = Double.parseDouble(sp.getString("SP_Last_mapLon", "0"));
		Location loc = new Location("lastMapCenter");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		if (lat == 0 && lng == 0) {
			loc = null;
		}
		return loc;
	}

	/**
	 * The flag stops repeat starts while the app is running. startUpLoadRightNow has no such guard
	 * and always sends its action.
	 */
	public void startUpLoad() {
		if (!hadStartedUpLoad) {
			LogUtil.d("uppo", "app startUp");
			Intent intent = new Intent(this, LocationService.class);
			intent.setAction(LocationService.ACTION_UPLOAD_POINT);
			startService(intent);
			hadStartedUpLoad = true;
		}
	}
	public void startUpLoadRightNow(){
		Intent intent = new Intent(this, LocationService.class);
		intent.setAction(LocationService.ACTION_UPLOAD_POINT_RIGHTNOW);
		startService(intent);
	}
	/**
	 * AlarmManager.cancel only removes an alarm whose intent is equal in component and action, so
	 * this rebuilds the ACTION_UPLOAD_POINT intent with request code 0.
	 */
	public void stopUpLoad() {
		if (hadStartedUpLoad) {
			stopService(new Intent(this, LocationService.class));

			Intent intent = new Intent(getInstance(), LocationService.class);
			intent.setAction(LocationService.ACTION_UPLOAD_POINT);
			PendingIntent pending = PendingIntent.getService(getInstance(), 0,
					intent, 0);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pending);
			hadStartedUpLoad = false;
			LogUtil.d("uppo", "cancel AlarmManager");
		}
	}

	/**
	 * Marks the user logged out and logs out the account before opening the login screen with the
	 * relogin action. NEW_TASK is needed because this starts an activity from the application
	 * context.
	 */
	public void reLoginPage() {
		UserStatusManager
				.setUserStatus(UserStatusManager.STATUS_LOGEDOUT);
		KKAppProxy.getProxy().getAccountManager().logout();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.valrelia.ACTION_USER_RELOGIN");
		startActivity(intent);
	}

	/**
	 * True only when the main process has foreground importance and the top activity of the most
	 * recent task belongs to this package; any other case returns false, including a null process
	 * list.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses != null) {
			List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(getPackageName())) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						if (tasksInfo.size() > 0) {
							if (getPackageName().equals(
									tasksInfo.get(0).topActivity
											.getPackageName())) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
