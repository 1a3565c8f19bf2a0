/*
 * Decides whether weather data may be refreshed now and reports status while it runs. shouldUpdate
 * checks connectivity first, optionally switching Wi-Fi on and waiting, and then roaming and
 * mobile-data preferences. isUpdateDue compares the time since the last stored update for a place
 * with an interval chosen from the update flags and preferences. broadcastProgress sends status
 * text as a broadcast limited to this app and can mirror it into a progress notification; the
 * checks use it with a 1.5 s pause and an empty message to show a notice and then clear it. Checks
 * given null UpdateOptions build a fresh instance from the Context.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;

import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;

public class UpdateUtils {
    /**
     * shouldUpdate reads SHOW_PROGRESS, FORCE_WAKEUP_CONNECTION and MANUAL_UPDATE; isUpdateDue
     * reads ONLY_CURRENTS, MANUAL_UPDATE and API.
     */
    public enum UpdateFlag {
        MANUAL_UPDATE,
        API,
        ONLY_CURRENTS,
        FORCE_REINIT,
        FORCE_WAKEUP_CONNECTION,
        FORCE_API_SIGNAL_UPDATE,
        SHOW_PROGRESS,
        UPDATE_ONLY_UI,
        UPDATE_ALWAYS_UI,
        PREUPDATE_UI,
        UPDATE_NTFY_ONLY,
        DO_NOT_UPDATE_UI,
        UPDATE_WIDGETS_ONLY
    }

    public static int getUpdateMode(Context ctx, UpdateOptions optionsOptional) {
        UpdateOptions options;
        if(optionsOptional == null)
            options = new UpdateOptions(ctx);
        else
            options = optionsOptional;

        int rv = options.inwInterval;
        // An inwInterval of 0 is reported as -1.
        if(rv == 0) return -1;

        return rv;
    }

    public static long getRefreshMinutes(Context ctx) {
        try {
            UpdateOptions o = new UpdateOptions(ctx);
            long uTime;
            // The value is in milliseconds: one hour when incInterval is zero or negative,
            // otherwise incInterval times 60000, e.g. 30 gives 1,800,000.
            if(o.incInterval <= 0) uTime = DateUtils.HOUR_IN_MILLIS;
            else uTime = o.incInterval * 60 * 1000;
            if(uTime < 15L) uTime = 15L;

            return uTime;
        } catch(Throwable t) {
            WeatherApplication.logError("UtilsUpdate", "guic", t);
            return 30L;
        }
    }

    public static void broadcastProgress(Context ctx, NotificationCompat.Builder nb, String message, int progress) {
        if(ctx == null) return;

        String msg = "";
        // A non-negative progress is appended as a percentage, e.g. "Loading" with 40 gives
        // "Loading 40%"; a null or empty message sends an empty string.
        if((message != null) && (message.length() > 0)) msg = message + ((progress >= 0)?" "+Integer.toString(progress)+"%":"");

        Intent intent = new Intent("galvivex.aleph.weather.DATA_UPDATE");
        intent.putExtra("message", msg);
        // setPackage restricts delivery to receivers in this app's own package.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent, null);

        if(nb != null) {
            // The notification with id 12 changes only for non-empty text, so a clearing call with
            // "" leaves it as it was; negative progress shows an indeterminate bar.
            if(msg.length() > 0) {
                nb.setContentTitle(msg);
                if(progress < 0) nb.setProgress(0, 0, true);
                else nb.setProgress(100, progress, false);
                NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
                manager.notify(12, nb.build());
            }
        }
    }

    /**
     * Checks run in order and the first one that fails returns false, so later checks neither run
     * nor show their messages; options are loaded only after connectivity passes.
     */
    public static boolean shouldUpdate(Context ctx, Set<UpdateFlag> flags, UpdateOptions optionsOptional) {
        UpdateOptions options;
        boolean showMessages = flags.contains(UpdateFlag.SHOW_PROGRESS);

        // Check network availability
        if(
                !ensureConnected(ctx, showMessages, flags.contains(UpdateFlag.FORCE_WAKEUP_CONNECTION))
                )
            return false;

        // Check options
        if(optionsOptional == null)
            options = new UpdateOptions(ctx);
        else
            options = optionsOptional;

        // Check roaming
        if(!checkRoaming(ctx, options, showMessages))
            return false;

        // Check 3G
        if(!check3G(ctx, options, showMessages, flags.contains(UpdateFlag.MANUAL_UPDATE)))
            return false;

        return true;
    }

    public static boolean isUpdateDue(Context ctx, UpdateOptions optionsOptional, Place place, boolean doUpdateCurrent, Set<UpdateFlag> flags) {
        // A call that is not for current data is refused when only current data is requested.
        if(!doUpdateCurrent && flags.contains(UpdateFlag.ONLY_CURRENTS)) return false;

        int iInterval, defaultMinutes = 60;
        boolean manualUpdate = flags.contains(UpdateFlag.MANUAL_UPDATE);
        boolean apiUpdate = flags.contains(UpdateFlag.API);

        // Check update interval
        if(apiUpdate) iInterval = 10 * 1000; // 0.166 min, 10 seconds
        else if(manualUpdate) iInterval = 2 * 1000; // 2 seconds
        else {
            // Automatic updates take minutes from the place's current or daily/hourly preference,
            // or 15 without a place; -5 means no automatic update.
            try {
                if(!PrefsUpdate.isAutoUpdateEnabled(ctx, optionsOptional)) return false;

                int minutes;

                if(place == null) minutes = 15;
                else {
                    if (doUpdateCurrent)
                        minutes = PrefsUpdate.getCurrentInterval(ctx, place.getOptions(), optionsOptional);
                    else
                        minutes = PrefsUpdate.getDailyHourlyInterval(ctx, place.getOptions(), optionsOptional);
                }

                if (minutes == -5) return false;

                // From here iInterval is in milliseconds, like the 10 s API window and the 2 s
                // manual window.
                iInterval = minutes * 60 * 1000;
                if(iInterval < (doUpdateCurrent ? 15 : 60)) {
                    iInterval = 15;
                    if(!doUpdateCurrent)
                        iInterval = defaultMinutes;
                }

            } catch(Throwable t) {
                // If preferences cannot be read, the window falls back to 60, or 120 when not for
                // current data.
                WeatherApplication.logError("UtilsUpdate", "cu1", t);
                iInterval = defaultMinutes;
                if(!doUpdateCurrent)
                    iInterval = 120;
            }
        }

        // Check if an update is actually due
        try {
            double dLat, dLon;
            // Without a place, -1/-1 are passed as the coordinates when looking up the last update
            // time.
            dLat = dLon = -1;
            if(place != null) {
                dLat = place.getLatitude();
                dLon = place.getLongitude();
            }
            long dDiff = System.currentTimeMillis() - ProviderQueries.getDateUpdate(ctx, dLat, dLon, doUpdateCurrent);

            // e.g. a 900,000 ms window with the last update 20 minutes ago gives 1,200,000 >
            // 900,000, so it is due; abs also treats a stored time that far in the future as due.
            if(Math.abs(dDiff) > iInterval)
                return true;

            return false;
        }
        catch(Throwable t) {
            // A failure to read the last update time is logged and the update counts as not due.
            WeatherApplication.logError("UtilsUpdate", "cu2", t);
        }

        return false;
    }

    /**
     * Blocks only when the active network is roaming, Wi-Fi is not connected, roaming updates are
     * disabled and at least one location is stored. With no stored locations, or on any exception,
     * the update is allowed.
     */
    private static boolean checkRoaming(Context ctx, UpdateOptions optionsOptional, boolean showMessages) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isRoaming()) {
                if (!cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    if (!PrefsUpdate.isRoamingEnabled(ctx, optionsOptional)) {
                        // Check if there are any locations in db
                        boolean nolocations = true;
                        Cursor cursor = null;
                        try {
                            ContentResolver cr = ctx.getContentResolver();
                            // Only whether the query returns at least one row matters; the cursor
                            // is closed in finally even if moveToFirst throws.
                            cursor = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
                            if (cursor != null)
                                if(cursor.moveToFirst())
                                    nolocations = false;
                        } finally {
                            if (cursor != null) cursor.close();
                        }

                        if(showMessages && !nolocations) {
                            broadcastProgress(ctx, null, ctx.getString(R.string.text_noupdate_roaming_disabled), -1);
                            SystemClock.sleep(1500);
                            broadcastProgress(ctx, null, "", -1);
                        }

                        if(!nolocations) return false; // We have locations and we won't update them
                    }
                }
            }
        } catch(Throwable t) {
            WeatherApplication.logError("UtilsUpdate", "cr", t);
        }
        return true;
    }

    private static boolean check3G(Context ctx, UpdateOptions optionsOptional, boolean showMessages, boolean isManualUpdate) {
        int mobileInterval;

        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Devices that report no mobile or no Wi-Fi network type skip the mobile-data limits.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) return true;
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null) return true;
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() && !cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                boolean manual = isManualUpdate;
                mobileInterval = PrefsUpdate.getMobileInterval(ctx, optionsOptional);
                // Preference -1 blocks with a message, -2 always allows, -5 allows only manual
                // updates; any other value is a number of minutes.
                if(mobileInterval == -1) {
                    if(showMessages) {
                        broadcastProgress(ctx, null, ctx.getString(R.string.text_noupdate_3G_disabled), -1);
                        SystemClock.sleep(1500);
                        broadcastProgress(ctx, null, "", -1);
                    }
                    return false;
                }
                else if(mobileInterval == -2) // Any interval is ok
                    return true;
                else {
                    if(manual && mobileInterval == -5)
                        return true; // Interval is -5, but update is manual
                    if(mobileInterval == -5)
                        return false;
                }

                // e.g. 30 minutes gives 1,800,000 ms, so the update goes ahead once the last
                // current-data update for coordinates -1/-1 is more than 30 minutes old.
                int iInterval = mobileInterval*60*1000;
                if(iInterval < 15) iInterval = 15;

                long dDiff = System.currentTimeMillis() - ProviderQueries.getDateUpdate(ctx, -1, -1, true);
                if(Math.abs(dDiff) > iInterval) return true;

                return false;
            }
        } catch(Throwable t) {
            // Exceptions are logged and the update is allowed.
            WeatherApplication.logError("UtilsUpdate", "c3g", t);
        }

        return true;
    }

    public static boolean ensureConnected(Context ctx, boolean showProgress, boolean forceWifi) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ani = cm.getActiveNetworkInfo();
            if(ani!=null)
                if(ani.isConnected()) return true;

        } catch(Throwable t) {
            // If connectivity cannot be queried, the device is treated as connected so the update
            // is still attempted.
            return true;
        }

        if(forceWifi) {
            try {
                WifiManager wifi_mgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                wifi_mgr.setWifiEnabled(true);
                wifi_mgr.reconnect();
                // Polls every 500 ms; the counter starts at 20 and the loop breaks once it is
                // below zero, giving 22 sleeps (about 11 s) and 21 connection checks.
                int i = 20;

                while(true) {
                    SystemClock.sleep(500);

                    ConnectivityManager anm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo aninf = anm.getActiveNetworkInfo();
                    if(i < 0) break;
                    i--;

                    if(aninf==null) continue;

                    if(aninf.isConnected()) return true;
                }
            } catch (Throwable t) {
                WeatherApplication.logError("UtilsUpdate", "wfm", t);
                // A failure while controlling Wi-Fi returns false without showing the no-internet
                // message.
                return false;
            }
        }

        // Reached when no connection came up; the notice is shown for 1.5 s and then cleared.
        if(showProgress) {
            broadcastProgress(ctx, null, ctx.getString(R.string.text_noupdate_internet_required), -1);
            SystemClock.sleep(1500);
            broadcastProgress(ctx, null, "", -1);
        }

        return false;
    }
}
