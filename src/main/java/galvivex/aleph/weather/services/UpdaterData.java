/*
 * Runs background weather updates as an IntentService: each start intent becomes a set of update
 * flags, passes quiet-hours and rate checks, then either refreshes providers, refreshes one
 * location's stations, or does a full data update. Every path that reaches the UI ends in
 * refreshUi, which may send a finished broadcast, update widgets and notifications, refresh alerts
 * and record lastSeen. onHandleIntent holds a partial wake lock and a Wi-Fi lock around the work
 * and schedules the next run both before and after it. On API 23+ the service runs in the
 * foreground with notification 12, whose text refreshUi also updates.
 */
package galvivex.aleph.weather.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.Display;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.broadcasts.BootUpReceiver;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.other.TimePreference;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;

public class UpdaterData extends IntentService {



    /**
     * Intent redelivery means that if the process dies before onHandleIntent returns, the platform
     * restarts the service with the same intent.
     */
    public UpdaterData() {
        super("UpdaterData");
        setIntentRedelivery(true);
    }

    /**
     * Set only in onCreate on API 23+, so it stays null on older devices; refreshUi and the
     * progress calls receive it and must handle null.
     */
    NotificationCompat.Builder notificationBuilder=null;

    /**
     * Each extra defaults to false except UPDATE_SHOW_PROGRESS, which defaults to true. The
     * UPDATE_UI extra maps to UPDATE_ALWAYS_UI. DO_NOT_UPDATE_UI, FORCE_REINIT and ONLY_CURRENTS
     * are never read from extras here; performUpdate adds them later.
     */
    private static Set<UpdateUtils.UpdateFlag> parseUpdateFlags(Intent intent) {
         Set<UpdateUtils.UpdateFlag> updateFlags=new HashSet<>();
        if (intent.getBooleanExtra("galvivex.aleph.weather.MANUAL_UPDATE", false))
            updateFlags.add(UpdateUtils.UpdateFlag.MANUAL_UPDATE);
        if (intent.getBooleanExtra("galvivex.aleph.weather.API_UPDATE", false))
            updateFlags.add(UpdateUtils.UpdateFlag.API);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", false))
            updateFlags.add(UpdateUtils.UpdateFlag.ONLY_CURRENTS);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", false))
            updateFlags.add(UpdateUtils.UpdateFlag.UPDATE_NTFY_ONLY);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", false))
            updateFlags.add(UpdateUtils.UpdateFlag.UPDATE_WIDGETS_ONLY);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", false))
            updateFlags.add(UpdateUtils.UpdateFlag.UPDATE_ONLY_UI);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_UI", false))
            updateFlags.add(UpdateUtils.UpdateFlag.UPDATE_ALWAYS_UI);
        if (intent.getBooleanExtra("galvivex.aleph.weather.FORCE_API_SIGNAL_UPDATE", false))
            updateFlags.add(UpdateUtils.UpdateFlag.FORCE_API_SIGNAL_UPDATE);
        if (intent.getBooleanExtra("galvivex.aleph.weather.PREUPDATE_UI", false))
            updateFlags.add(UpdateUtils.UpdateFlag.PREUPDATE_UI);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_SHOW_PROGRESS", true))
            updateFlags.add(UpdateUtils.UpdateFlag.SHOW_PROGRESS);
        if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_WAKEUP", false))
            updateFlags.add(UpdateUtils.UpdateFlag.FORCE_WAKEUP_CONNECTION);
        return updateFlags;
    }


    /**
     * On API 26+, a service started with startForegroundService must call startForeground within a
     * few seconds; onCreate does this for API 23+, which covers that case. Below API 26 the
     * foreground request is only recorded in the FOREGROUND extra.
     */
    public static void startUpdate(Context context, Intent intent, boolean foreground) {
        if (Build.VERSION.SDK_INT>=26&&foreground) {
            intent.putExtra("galvivex.aleph.weather.FOREGROUND", true);
            context.startForegroundService(intent);
        } else {
            intent.putExtra("galvivex.aleph.weather.FOREGROUND", foreground);
            context.startService(intent);
        }
    }



    /**
     * The pipe-separated list is turned into WeatherProvider values with Enum.valueOf, so an
     * unknown name throws IllegalArgumentException out to onHandleIntent's catch. A null or empty
     * string gives a null set to MeteoProviderManager.
     */
    private static void runProviderUpdate(Context context, NotificationCompat.Builder notificationBuilder, Intent intent, UpdateOptions options, int locationId, String providersListString, Set<UpdateUtils.UpdateFlag> updateFlags) {
        // when we enable some providers

        MeteoProviderManager managerObj=null;
        try {
            Set<WeatherProvider> sp=null;
            if (providersListString!=null&&providersListString.length()!=0) {
                String[] providers = providersListString.split("\\|");
                sp = new HashSet<>(providers.length);
                for (String wpName : providers) {
                    WeatherProvider wp = WeatherProvider.valueOf(wpName);
                    sp.add(wp);
                }
            }

            managerObj = new MeteoProviderManager(context, sp);
            boolean enabled=managerObj.updateLocations(locationId);
            // When PREUPDATE_UI is set, the UI was already refreshed before the update, so it is
            // refreshed again only if updateLocations reported a change.
            if (enabled||!updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI))
                refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, enabled);
        } finally {
            // clearProviders runs even if parsing or updateLocations throws, as long as the
            // manager was built.
            if (managerObj != null)
                managerObj.clearProviders();
        }
    }

    /**
     * Returns true whenever the state cannot be read: no display or power service, or any
     * exception. On API 20+ a single display in any state other than STATE_OFF (for example
     * dozing) counts as on.
     */
    public static boolean isScreenOn(Context context) {
        try{
        if (Build.VERSION.SDK_INT>=20){
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            if(dm == null) {
                return true;
            }

            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (pm!=null) {
                if (pm.isScreenOn())
                    return true;
                else
                    return false;
            } else
                return true;

        }
        }catch(Throwable th){
            WeatherApplication.logError("UpdaterData", "is", th);
        }
        return true;
    }

    /**
     * enabled true (or UPDATE_ALWAYS_UI) forces the widget, notification and alert work past the
     * screen-off and 12-minute checks below. For example, with enabled false, the screen on and
     * lastSeen 10 minutes ago, 600000 < 720000 ms, so nothing but the optional broadcast happens.
     */
    private static void refreshUi(Context context,NotificationCompat.Builder notificationBuilder, Intent intent, UpdateOptions options, int locationId, Set<UpdateUtils.UpdateFlag> updateFlags,boolean enabled) {
        boolean updateUi=enabled||updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_ALWAYS_UI);

        // this signals the UI
        if (updateUi||updateFlags.contains(UpdateUtils.UpdateFlag.FORCE_API_SIGNAL_UPDATE)){
            Intent in=new Intent();
            in.setAction("galvivex.aleph.weather.UPDATE_FINISHED");
            in.putExtra("api_version", 1);
            // ONLY_CURRENTS, set by the station refresh path, tells receivers only current
            // conditions changed.
            in.putExtra("data", updateFlags.contains(UpdateUtils.UpdateFlag.ONLY_CURRENTS) ? "current" : "all");
            context.sendBroadcast(in);
        }


        // DO_NOT_UPDATE_UI is added by performUpdate during quiet hours when inactivityUpdateUi is
        // off.
        if (!updateFlags.contains(UpdateUtils.UpdateFlag.DO_NOT_UPDATE_UI)) {
            // here we dont update widgets or ui if the screen is off or we just updated recently (12 mins)
            boolean screenOn=isScreenOn(context.getApplicationContext());
            if (screenOn||updateUi) {
                long now = System.currentTimeMillis();
                // 720000 ms is 12 minutes since options.lastSeen.
                if (updateUi || now - options.lastSeen >= 720000L) {
                    if (notificationBuilder != null) {
                        notificationBuilder.setContentTitle(context.getString(R.string.updating_ui));
                        notificationBuilder.setProgress(0, 0, true);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // Id 12 is the same id used by startForeground in onCreate, so this
                        // replaces the foreground notification's text rather than posting a new
                        // one.
                        notificationManager.notify(12, notificationBuilder.build());
                    }


                    boolean ntfyOnly = updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_NTFY_ONLY);
                    boolean widgetsOnly = updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_WIDGETS_ONLY);
                    // update widgets unless quiet hours are in place but silent mode wants to see the UI again
                    if (screenOn&&!ntfyOnly && (!UpdaterData.isQuietHours(options)||options.inactivityUpdateUi)) {
                        // Without the update_widget_ids extra, null is passed for the widget id
                        // set.
                        HashSet<Integer> wdgts = (!intent.hasExtra("update_widget_ids") ? null : new HashSet<Integer>(intent.getIntegerArrayListExtra("update_widget_ids")));
                        WidgetUtils wu = new WidgetUtils();
                        wu.updateWidgets(context, wdgts, locationId, intent.getBooleanExtra("update_widget_repaint", false), intent.getBooleanExtra("update_widget_lockscreen", false));
                    }
                    if (!widgetsOnly) {
                        WeatherNotifications wn = new WeatherNotifications();
                        wn.updateNotifications(context, locationId, updateUi);
                    }

                    // 1800000 ms is 30 minutes; alerts are refreshed when forced or when the
                    // screen was last seen within that window.
                    if (updateUi||now - options.lastSeen<1800000L) {
                        WeatherAlertNotifier an = new WeatherAlertNotifier();
                        an.refresh(context, locationId);
                    }

                    // lastSeen only advances while the screen is on, so screen-off runs keep
                    // measuring the 12 and 30 minute windows from the last screen-on refresh. A
                    // new UpdateOptions is built from the context and only its lastSeen is changed
                    // before saving.
                    if (screenOn) {
                        UpdateOptions options0 = new UpdateOptions(context);
                        options0.lastSeen = System.currentTimeMillis();
                        options0.saveToProvider(context);
                    }
                }
            }
        }

    }

    /**
     * nextUpdate is the timestamp from ProviderQueries.getDateUpdate, read in onHandleIntent. The
     * place id comes from the PLACE extra, -1 when absent.
     */
    private static void performUpdate(Context context, NotificationCompat.Builder notificationBuilder,Intent intent,UpdateOptions options,long nextUpdate)  {

        Set<UpdateUtils.UpdateFlag> updateFlags =parseUpdateFlags(intent);
        String action=intent.getAction();
        int locationId = intent.getIntExtra("galvivex.aleph.weather.PLACE", -1);

        // Quiet-hours gating applies only to automatic runs; MANUAL_UPDATE and API flags bypass
        // it.
        if (!(updateFlags.contains(UpdateUtils.UpdateFlag.MANUAL_UPDATE)||updateFlags.contains(UpdateUtils.UpdateFlag.API))&&isQuietHours(options)){

            // During quiet hours the minimal and wakeup actions never fetch data, and only touch
            // the UI when UPDATE_ALWAYS_UI is set.
            if (action!=null&&("galvivex.aleph.weather.UPDATE_MINIMAL".equals(action) || "galvivex.aleph.weather.UPDATE_WAKEUP".equals(action))) {
                if (updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_ALWAYS_UI)){
                    refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, false);
                }
                return;
            }


            // if we are not quieting down completely
            if (!options.inactivityUpdateData) {
                if (!options.inactivityUpdateUi) {
                    if (updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_ALWAYS_UI))
                        refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, false);
                    return;
                } else
                    updateFlags.add(UpdateUtils.UpdateFlag.UPDATE_ONLY_UI);
            }


            if (!options.inactivityUpdateUi) {
                updateFlags.add(UpdateUtils.UpdateFlag.DO_NOT_UPDATE_UI);
            }

        }



        if (updateFlags.contains(UpdateUtils.UpdateFlag.UPDATE_ONLY_UI)) {
            // enabled is passed as true so refreshUi treats this as a forced refresh and skips the
            // screen and 12-minute checks.
            refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, true);
            return;
        }

        // here come some preliminary important checks
        if (updateFlags.contains(UpdateUtils.UpdateFlag.MANUAL_UPDATE)||updateFlags.contains(UpdateUtils.UpdateFlag.API) || PrefsUpdate.isAutoUpdateEnabled(context, options)) {

            // PREUPDATE_UI shows current data first. Every later refreshUi call checks this flag,
            // so the UI is refreshed a second time only when the update changed something.
            if (updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI)) {
                refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, false);
            }

            if (!UpdateUtils.shouldUpdate(context, updateFlags, options)) {
                if (!updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI))
                    refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, false);
                return;
            }

            // Automatic runs within 15 minutes after nextUpdate ((1000*60*60)/4 = 900000 ms) stop
            // here; for example, 10 minutes after gives 600000 < 900000.
            if (!(updateFlags.contains(UpdateUtils.UpdateFlag.MANUAL_UPDATE)||updateFlags.contains(UpdateUtils.UpdateFlag.API)) && System.currentTimeMillis() - nextUpdate < (1000l*60*60)/4) {
                // updated too fast since the last one
                if (!updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI))
                    refreshUi(context, notificationBuilder, intent, options, locationId, updateFlags, false);
                return;
            }

            MeteoProviderManager meteo = null;
            try {

                if (action != null) {
                    // ENABLE_PROVIDERS is handled separately and returns. The finally block below
                    // still runs, but meteo is null, so only the progress reset happens.
                    if (action.equals("galvivex.aleph.weather.ENABLE_PROVIDERS")) {
                        runProviderUpdate(context, notificationBuilder, intent, options, locationId, intent.getStringExtra("galvivex.aleph.weather.PROVIDERS_LIST"), updateFlags);
                        return;
                    }
                }

                boolean enabled=false;
                // Station refresh for one place needs a valid place id; the w: prefixed messages
                // are logged as warnings rather than errors by onHandleIntent.
                if (intent.getAction()!=null&&intent.getAction().equals("galvivex.aleph.weather.INT_ACTION_WS")){

                    if (locationId==-1)
                        throw new RuntimeException("w:invalid_locid");
                    Place location=ProviderQueries.getLocation(context, locationId);
                    if (location==null)
                        throw new RuntimeException("w:invalid_place");
                    boolean updateLists=intent.getBooleanExtra("galvivex.aleph.weather.WS_INIT_LIST", true);
                    boolean updateWS=intent.getBooleanExtra("galvivex.aleph.weather.WS_REFRESH", true);
                    // Both extras default to true, so this throws only when a caller explicitly
                    // disables both steps.
                    if (!updateLists&&!updateWS) throw new InvalidParameterException();
                    String _stations=intent.getStringExtra("galvivex.aleph.weather.WS_STATIONS");
                    String[] station_list;
                    if (_stations!=null)
                        station_list=_stations.split("\\|");
                    else
                        station_list=null;


                    // A null stations set is passed to MeteoProviderManager when no WS_STATIONS
                    // extra was given. station_list keeps the raw names, including any suffix, for
                    // updateCurrent, while addStations strips the suffix before mapping to
                    // WeatherProvider.
                    Set<WeatherProvider> stations=
                            station_list!=null&&station_list.length>0 ?
                            new HashSet<WeatherProvider>(station_list.length) : null;
                    if (_stations!=null)addStations(stations, station_list);
                    meteo = new MeteoProviderManager(context, stations);
                    // refresh the stations of a single location
                    if (updateLists)
                        meteo.updateProviders(location);

                    if (updateWS)
                        enabled=meteo.updateCurrent(location, station_list, updateLists);
                    // Observers of the get_sources_curr URI are told to requery after the station
                    // refresh, before the place is saved.
                    context.getContentResolver().
                            notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"), null);
                    location.saveToProvider(context);
                    UpdateUtils.broadcastProgress(context, notificationBuilder, "", -1);

                    // Marks the finished broadcast as current-only data.
                    updateFlags.add(UpdateUtils.UpdateFlag.ONLY_CURRENTS);
                    if (enabled||!updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI))
                        refreshUi(context,notificationBuilder,intent,options,location.getId(),updateFlags,enabled);
                    return;
                } else {
                    // here we do full update
                    if (intent.getBooleanExtra("galvivex.aleph.weather.UPDATE_REINIT",false))
                        updateFlags.add(UpdateUtils.UpdateFlag.FORCE_REINIT);

                    // The full update uses the manager without a provider set. The UPDATE_REINIT
                    // extra becomes FORCE_REINIT for runUpdate.
                    meteo = new MeteoProviderManager(context);
                    enabled=meteo.runUpdate(locationId, notificationBuilder, updateFlags);

                    if (enabled||!updateFlags.contains(UpdateUtils.UpdateFlag.PREUPDATE_UI))
                        refreshUi(context,notificationBuilder,intent,options,locationId,updateFlags,enabled);
                }
            } finally {
                if (meteo != null) {
                    meteo.clearProviders();
                }
                // Resets progress on every path through the try, including the early returns, so
                // the station path resets it twice.
                UpdateUtils.broadcastProgress(context, notificationBuilder, "", -1);
            }
        } else {
            refreshUi(context,notificationBuilder,intent,options,locationId,updateFlags,false);

        }

    }

    /**
     * endTime marks where the quiet period starts and startTime where it ends. Only hour and
     * minute are replaced on today's date. For example, endTime 22:00 and startTime 07:00 give off
     * > on, so it is quiet when now >= 22:00 or now < 07:00. With endTime 01:00 and startTime
     * 06:00 (off < on), it is quiet from 01:00 up to but not including 06:00. Equal times or a
     * parsing error mean not quiet.
     */
    public static boolean isQuietHours(UpdateOptions options) {
        if (options!=null) {
            // Quiet hours apply only when inactivityEnabled is set. Otherwise this always returns
            // false.
            if (!options.inactivityEnabled)return false;
            try{
                String endTime=options.endTime;
                String startTime=options.startTime;

                if (endTime==null||startTime==null||endTime.equals(startTime)) return false;

                Calendar hoursOff = Calendar.getInstance(Locale.getDefault());
                hoursOff.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(endTime));
                hoursOff.set(Calendar.MINUTE, TimePreference.getMinute(endTime));

                Calendar hoursOn = Calendar.getInstance(Locale.getDefault());
                hoursOn.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(startTime));
                hoursOn.set(Calendar.MINUTE, TimePreference.getMinute(startTime));

                Calendar now = Calendar.getInstance(Locale.getDefault());

                long millisHoursOn = hoursOn.getTimeInMillis();
                long millisHoursOff = hoursOff.getTimeInMillis();
                long millisNow = now.getTimeInMillis();

                if ((millisHoursOff < millisHoursOn && millisNow >= millisHoursOff && millisNow < millisHoursOn) ||
                        (millisHoursOff > millisHoursOn && (millisNow >= millisHoursOff || millisNow < millisHoursOn)))
                    return true;
            }catch(Throwable th){
                WeatherApplication.logError("UpdaterData", "is2", th);
            }
        }
        return false;
    }


    /**
     * Blank names are skipped. A name that fails to map after stripSuffix is logged and skipped,
     * so one bad entry does not stop the others. stations must be non-null whenever station_list
     * has entries, which the caller's size check gives.
     */
    private static void addStations(Set<WeatherProvider> stations,String[] station_list){
        if (station_list==null||station_list.length==0)return;

        for (String name:station_list){
            if (name==null||name.length()==0)continue;

            try{
                WeatherProvider wp=WeatherProvider.valueOf(WeatherProvider.stripSuffix(name));
                stations.add(wp);
            }catch(Throwable th){
                WeatherApplication.logError("UpdaterData", "fp=" + name, th);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work, so the run only reschedules.
        if (intent==null) {
            // schedule the next update
            try {
                BootUpReceiver.schedule(UpdaterData.this, null, 0);
            } catch (Throwable th) {
                WeatherApplication.logError("UpdaterData", "sa2", th);
            }
            return;
        }

        UpdateOptions options = null;
        long nextUpdate=0;
        WifiManager.WifiLock lock = null;
        PowerManager pm = null;
        PowerManager.WakeLock wakeLock = null;
        WifiManager wm = null;
        try {
            try {
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // The partial wake lock has a 30-minute timeout (1800000 ms), so it is
                    // released even if the finally block never runs.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UpdaterData");
                    wakeLock.acquire(1800000L);
                }
            }catch (Throwable th){
                WeatherApplication.logError("UpdaterData", "pm0", th);
            }

            try {
                wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (wm!=null) {
                    // A high-performance Wi-Fi lock keeps the radio active for the network fetches
                    // during the update.
                    lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "UpdaterData");
                    lock.acquire();
                }
            }catch (Throwable th){
                WeatherApplication.logError("UpdaterData", "wm0", th);
            }

            try {
                // Scheduling before the work means a crash or kill during the update still leaves
                // a next run planned. The finally block schedules again with the loaded options
                // and nextUpdate.
                BootUpReceiver.schedule(UpdaterData.this, null, 0);
            } catch (Throwable th) {
                WeatherApplication.logError("UpdaterData", "sa2", th);
            }

            ((WeatherApplication)this.getApplicationContext()).checkPermissions();

            WeatherSettings ws=new WeatherSettings(this);
            // The app locale from WeatherSettings is applied before any strings or notifications
            // are built in this run.
            WeatherApplication.setLocale(this,ws.getLocale());

            nextUpdate = ProviderQueries.getDateUpdate(this, -1.0, -1.0, true);
            options = new UpdateOptions(this);
            performUpdate(this, notificationBuilder, intent, options, nextUpdate);
        }catch(Throwable th){
            // Exceptions whose message starts with "w:" are logged as warnings, the rest as
            // errors; none propagate, so the finally block always reschedules and releases locks.
            if (th.getMessage()!=null&&th.getMessage().startsWith("w:"))
                WeatherApplication.logWarn("UpdaterData", "ud=" + th.getMessage(), th);
            else
                WeatherApplication.logError("UpdaterData", "ud0_1", th);
        }finally{
            // schedule the next update
            try {
                // options stays null and nextUpdate 0 if setup failed before they were loaded.
                BootUpReceiver.schedule(UpdaterData.this, options, nextUpdate);
            } catch (Throwable th) {
                WeatherApplication.logError("UpdaterData", "sa2", th);
            }

            try{
                // Each lock is released in its own try so a failure on one still lets the other be
                // released.
                if (wm!=null&&lock!=null)lock.release();
            }catch(Throwable th){
                WeatherApplication.logError("UpdaterData", "wlr", th);
            }
            try{
                if (pm!=null&&wakeLock!=null)wakeLock.release();
            }catch(Throwable th){
                WeatherApplication.logError("UpdaterData", "wr", th);
            }
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Starting in the foreground here, before onHandleIntent, satisfies the
        // startForegroundService rule for intents sent by startUpdate. The same notification id 12
        // is later updated by refreshUi.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                notificationBuilder = WeatherNotifications.buildInfoNotification(this, getString(R.string.text_Updating), null);
                notificationBuilder.setProgress(0, 0, true);
                startForeground(12, notificationBuilder.build());
            } catch (Throwable th) {
                WeatherApplication.logError("UpdaterData", "cr1", th);
            }
        }
    }


    @Override
    public void onDestroy() {
        try{
        // Clearing notificationBuilder after stopForeground(true) removes the notification along
        // with its progress state.
        if (Build.VERSION.SDK_INT >= 23&&notificationBuilder!=null) {
            stopForeground(true);
            notificationBuilder=null;
        }}catch(Throwable th){
            WeatherApplication.logError("UpdaterData", "d0", th);
        }
        try{
            // super.onDestroy is wrapped separately so a failure in stopForeground does not skip
            // it.
            super.onDestroy();
        }catch(Throwable th){
            WeatherApplication.logError("UpdaterData", "de", th);
        }
    }


}
