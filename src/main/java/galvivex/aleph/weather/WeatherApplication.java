/*
 * Sets up the application: analytics and notification channels in every process, and in the main
 * process also ads, default preferences, a screen-on receiver and a startup update request. Static
 * log helpers write to logcat and, for warnings and errors once the instance exists, also send an
 * analytics event. Settings, the image cache and the defaults helper are created lazily on first
 * use and share the static instance. Permission flags are filled by checkPermissions, and the
 * saved locale is reapplied on configuration changes. onCreate stores the instance first, because
 * the lazy getters and analytics reporting depend on it.
 */
package galvivex.aleph.weather;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.services.WeatherNotifications;
import galvivex.aleph.weather.settings.WeatherSettings;

/**
 * Weather application class.  Most important bits are loading settings and initializing notifications.
 * Also there is a method to set locale if the user has changed locale settings.
 */
public class WeatherApplication extends Application {

	/**
	 * This is appended to the external storage root, e.g.
	 * "/Android/data/galvivex.aleph.weather/files/" where the separator is "/".
	 */
	public static final String dataDirectory = File.separator + "Android" + File.separator + 
												"data" + File.separator + "galvivex.aleph.weather" + File.separator + 
												"files" + File.separator;

	/**
	 * Created by getCache on first request and emptied in onTrimMemory. It stays null until then.
	 */
	private WeatherImageCache cache = null;
	private WeatherSettings updater = null;
	/**
	 * Set once in onCreate from isBackgroundProcess.
	 */
	private boolean inBackgroundProcess = false;
	private boolean locationPermitted = false;
	/**
	 * These three flags start false and are changed only by checkPermissions.
	 */
	private boolean storageWritable = false;
	private boolean storagePermitted = false;
	private AppDefaults helper = null;
	/**
	 * Static so the static log methods can reach the tracker. Stays null if setup in onCreate
	 * fails.
	 */
	private static GoogleAnalytics analytics = null;
	private static Tracker tracker = null;

	/**
	 * Assigned at the start of onCreate. log checks it before reporting to analytics, and the lazy
	 * getters pass it to constructors.
	 */
	private static WeatherApplication instance = null;
	
	/**
	 * Registered only in the main process and left null elsewhere, which onTerminate checks.
	 */
	private BroadcastReceiver screenReceiver = null;
	
	/**
	 * Scans the running app processes for a matching pid. Returns null if the manager is
	 * unavailable, if no entry matches, or if the lookup throws.
	 */
	private static String getProcessName(Context context, int pid){
		try{
			ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			if (null == manager){
				return null;
			}
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo process : processes){
				if (process.pid == pid){
					return process.processName;
				}
			}
		} catch (Throwable t){
			logError("WeatherACE-APP", "gapn", t);
		}
		return null;
	}
	
	/**
	 * Errors and warnings are forwarded to analytics; the debug and info helpers log locally only.
	 */
	public static synchronized void logError(String tag, String msg, Throwable t){
		log(Log.ERROR, tag, msg, t, true);
	}
	

	private static synchronized void log(int type, String tag, String msg, Throwable t, boolean ga_report) {
		try{
			String threadName;
			try{
				threadName = Thread.currentThread().getName();
			} catch (Throwable et) {
				threadName = null;
				et.printStackTrace();
			}
			// A thread named "main" and msg "x" give "[main] x"; if the thread name can't be read,
			// only msg is used.
			String complete = (threadName !=null? ("[" + threadName + "] " ) : "") + msg;
			String strstack = null;
			String log_type = null;
			// The label becomes the analytics category, e.g. ERROR gives "WACE:ERROR". Any
			// priority not listed, such as ASSERT, falls to "DEBUG".
			switch (type) {
	        case Log.INFO:
	        	log_type = "INFO";
	            break;
	        case Log.WARN:
	        	log_type = "WARN";
	            break;
	        case Log.ERROR:
	        	log_type = "ERROR";
	            break;
	        case Log.VERBOSE:
	        	log_type = "VERBOSE";
	            break;
	        default:
	        	log_type = "DEBUG";
	            break;			
			}
			// Logcat output always happens, with the stack trace appended when t is non-null.
			Log.println(type, tag, complete + (null != t ? "\n" + Log.getStackTraceString(t) : ""));
			if ((null != instance) && ga_report){
				try{
					if (null != t){
						try{
							strstack = Log.getStackTraceString(t);
						} catch (Throwable et){
							et.printStackTrace();
							strstack = null;
						}
					}
					if (ga_report){
						// The stack trace goes in the custom field "ext_info", or "none" without a
						// throwable. dispatchLocalHits then pushes the queued hits at once.
						tracker.send(new HitBuilders.EventBuilder().setCategory("WACE:"+log_type).setAction("WeatherACE-APP").setLabel(msg).set("ext_info", strstack!=null?strstack:"none").build());
						tracker.setScreenName("WeatherACE-APP");
						GoogleAnalytics.getInstance(instance).dispatchLocalHits();
					}
				} catch (Throwable et){
					et.printStackTrace();
				}
			}
		} catch (Throwable et) {
			try{
				et.printStackTrace();
			} catch (Throwable ig){
			}
		}
	}

	public static synchronized void logWarn(String tag, String msg, Throwable t){
		log(Log.WARN, tag, msg, t, true);
	}
	
	public static synchronized void logDebug(String tag, String msg, Throwable t){
		log(Log.DEBUG, tag, msg, t, false);
	}
	
	public static synchronized void logInfo(String tag, String msg, Throwable t){
		log(Log.INFO, tag, msg, t, false);
	}
	
	/**
	 * Lazily creates the global analytics tracker.
	 */
	public synchronized void initTracker(){
		try {
			// The tracker is built on the first call only; later calls change nothing. It needs
			// analytics to be set first, which onCreate does.
			if (null == tracker){
				tracker = analytics.newTracker(R.xml.global_tracker);
				tracker.enableExceptionReporting(true);
				tracker.enableAutoActivityTracking(true);
				// Sessions end after 300 seconds of inactivity.
				tracker.setSessionTimeout(300L);
			}
		} catch (Throwable t){	
			logError("WeatherACE-APP", "tracker_global", t);
		}
	}
	public AppDefaults getHelper(){
		if (null == helper){
			// Built on first call with this process's background status; relies on instance having
			// been set in onCreate.
			helper = new AppDefaults(instance, isBackgroundProcess(this));
		}
		return helper;
	}
	
	public WeatherSettings getUpdater() {
		if (null == updater){
			updater = new WeatherSettings(instance);
		}
		return updater;
	}
	
	public WeatherImageCache getCache() {
		if (null == cache){
			cache = new WeatherImageCache(instance);
		}
		return cache;
	}
	
	public boolean isStorageWritable(){
		return storageWritable;
	}
	
	public boolean isStoragePermitted(){
		return storagePermitted;
	}
	
	public boolean isLocationPermitted(){
		return locationPermitted;
	}
	
	private static boolean isBackgroundProcess(Context context){
		
		// The process counts as background if a listed running service has this pid, if its name
		// ends with ":backgroundwace", or if its name can't be found. Only a named process with no
		// service entry is treated as foreground, and an exception also yields false.
		try{
			int pid = android.os.Process.myPid();
			if (null != getServiceProcessName(context, pid)){
				return true;
			}
			String pname = getProcessName(context, pid);
			if  ((null != pname) && pname.endsWith(":backgroundwace")){
				return true;
			}
			if (null == pname){
				return true;
			}
		} catch (Throwable t){
			logError("WeatherACE-APP", "srv", t);
		}
		return false;
	}

	private static String getServiceProcessName(Context context, int pid){
		try{
			ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			if (null == manager){
				return null;
			}
			// Only up to 10 running services are examined.
			List<ActivityManager.RunningServiceInfo> processes = manager.getRunningServices(10);
			for(ActivityManager.RunningServiceInfo process : processes){
				if (process.pid == pid){
					return process.process;
				}
			}
		} catch (Throwable t){
			logError("WeatherACE-APP", "gsn", t);
		}
		return null;
	}
	/**
	 * Applies the given locale to the configuration of both the context's resources and the system resources.
	 * @param context
	 * @param locale
	 * @return true if the locale differed and was applied
	 */
	public static boolean setLocale(Context context, Locale locale){
		
		try {
			// Does nothing and returns false when the locale already matches.
			if (!locale.equals(context.getResources().getConfiguration().locale)){
				Configuration config = context.getResources().getConfiguration();
				config.locale = locale;
				context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
				// The same locale is also pushed into the system resources' configuration.
				config = Resources.getSystem().getConfiguration();
				config.locale = locale;
				Resources.getSystem().updateConfiguration(config, Resources.getSystem().getDisplayMetrics());
				return true;
			}
		} catch (Throwable t) {
			logError("WeatherACE-APP", "sl=" + locale, t);
		}
		
		return false;
	}
	
	public void checkPermissions() {
		// Runtime permission checks apply from API 23 (M). Below that, all three flags are set
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				storagePermitted = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				storageWritable = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				// Location counts as permitted only when both the fine and the coarse permission
				// are granted.
				locationPermitted = (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			} catch (Throwable t){
				logError("WeatherACE-APP", "cp", t);
			}
			// If the checks left storageWritable false, it follows storagePermitted.
			if (!storageWritable) {
				if (storagePermitted) {
					storageWritable = true;
				}
			}
		} else {
			storageWritable = true;
			storagePermitted = true;
			locationPermitted = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf){
		try {
			super.onConfigurationChanged(conf);
			// Settings may not exist yet, so they are created from the application context. The
			// stored locale is then reapplied after every configuration change.
			if (null == updater){
				updater = new WeatherSettings(getApplicationContext());
			}
			setLocale(this, updater.getLocale());
		} catch (Throwable t){
			logError("WeatherACE-APP", "occ", t);
		}
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that logging and the lazy getters work during the rest of
		// onCreate.
		instance = this;
		
		try {
			analytics = GoogleAnalytics.getInstance(this);
			initTracker();
		} catch (Throwable t){	
			t.printStackTrace();
			Log.e("WeatherACE-APP", "ana");
		}

		// Channels are created in every process, before the background check.
		WeatherNotifications.createNotificationChannels(this);

		inBackgroundProcess = isBackgroundProcess(this);

		// A background process stops here: no ads, preference defaults, screen receiver or startup
		// update.
		if (inBackgroundProcess) {
			return;
		}

		try {
			MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		}catch (Throwable t){
			logError("WeatherACE-APP", "ad", t);
		}

		// With readAgain false, the XML defaults are applied only if this has not been done
		// before, so values the user has saved are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		try {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			screenReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();

					// Each screen-on sends an update request flagged to refresh the UI before
					// updating.
					if ((strAction != null) && strAction.equals(Intent.ACTION_SCREEN_ON)) {
						Intent service = new Intent(context, UpdaterData.class);
						service.setAction("SCREEN_ON");
						service.putExtra("galvivex.aleph.weather.PREUPDATE_UI", true);
						UpdaterData.startUpdate(context, service, true);
					}
				}
			};
			registerReceiver(screenReceiver, filter);
		} catch (Throwable t){
			logError("WeatherACE-APP", "scr", t);
		}
		// The startup request asks for UI refreshes both before and after the update.
		Intent service = new Intent(this, UpdaterData.class);
		service.setAction("APP_START");
		service.putExtra("galvivex.aleph.weather.PREUPDATE_UI", true);
		service.putExtra("galvivex.aleph.weather.UPDATE_UI", true);
		UpdaterData.startUpdate(getApplicationContext(), service, true);
		// Announces that the app started, tagged with api_version 1.
		Intent bcastActive = new Intent();
		bcastActive.setAction("galvivex.aleph.weather.STARTED");
		bcastActive.putExtra("api_version", 1);
		sendBroadcast(bcastActive);
	}
	
	@Override
	public void onTerminate(){
		try {
			// The receiver exists only if onCreate registered it in the main process.
			if (null != screenReceiver){
				unregisterReceiver(screenReceiver);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		super.onTerminate();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the in-memory image cache is cleared, and only if it was created.
		if (null != cache) {
			cache.clearMemoryCache();
		}
	}
}
