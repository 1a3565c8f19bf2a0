/*
 * Runs periodic cleanup: it applies the saved locale, refreshes statistics, then deletes old rows
 * through the content provider. On Android M and later, onCreate posts an indeterminate-progress
 * foreground notification under id 11, onHandleIntent retitles it after the locale switch, and
 * onDestroy removes it. The shared builder field links these three steps and stays null on older
 * versions. Any failure is logged and swallowed, so a throw skips every step after it.
 */
package galvivex.aleph.weather.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.stats.StatsUpdater;

public class MaintenanceService extends IntentService
{
    private NotificationCompat.Builder notificationBuilder = null;

    public MaintenanceService()
    {
        super("MaintenanceService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            notificationBuilder = WeatherNotifications.buildInfoNotification(MaintenanceService.this,
                    getString(R.string.service_maintenance_processing), null);
            notificationBuilder.setProgress(0, 0, true);
            startForeground(11, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (notificationBuilder != null)
                {
                    // Passing true also removes the progress notification, and clearing the
                    // builder stops a repeated destroy from calling stopForeground again.
                    stopForeground(true);
                    notificationBuilder = null;
                }
            }
        } catch (Throwable thr)
        {
            thr.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // The locale is applied first so every string lookup below, including the notification
            // title, uses the user's chosen language.
            WeatherApplication.setLocale(MaintenanceService.this, new WeatherSettings(MaintenanceService.this).getLocale());

            // Reposted under its own foreground id 11 with the title re-read after the locale switch.
            if (notificationBuilder != null)
            {
                notificationBuilder.setContentTitle(getString(R.string.service_maintenance_processing));
                NotificationManagerCompat nm = NotificationManagerCompat.from(MaintenanceService.this);
                nm.notify(11, notificationBuilder.build());
            }

            UpdateOptions uo = new UpdateOptions(MaintenanceService.this);
            StatsUpdater su = new StatsUpdater(MaintenanceService.this);
            su.update();

            // drop data older than 12 hours
            Calendar cldel = Calendar.getInstance();
            // The cutoff is now minus 12 hours, in epoch milliseconds; a run at 20:00 gives 08:00
            // the same day. The path segment names the delete operation, and the cutoff is its
            // only selection argument.
            cldel.add(Calendar.HOUR_OF_DAY, -12);
            this.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "delete_olddata"),
                    "a=?", new String[]{Long.toString(cldel.getTimeInMillis())});

            // drop meteo data older than the configured number of days
            Calendar cldel2 = Calendar.getInstance();
            // The configured day count is subtracted from the current time; with 3 days, a run at
            // noon gives noon three days earlier, and 0 puts the cutoff at the current time.
            cldel2.add(Calendar.DAY_OF_YEAR, 0 - uo.getOldDays());
            this.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "delete_meteodata"),
                    "a=?", new String[]{Long.toString(cldel2.getTimeInMillis())});
        } catch (Throwable thr)
        {
            WeatherApplication.logError("Maintenance", "crr", thr);
        }
    }
}
