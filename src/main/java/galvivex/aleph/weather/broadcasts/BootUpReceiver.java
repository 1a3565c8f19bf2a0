/*
 * Schedules and cancels the updater's three alarms, wakeup, minimal and inactivity. Each alarm is
 * a PendingIntent aimed at UpdaterData and is told apart by its request code (3, 1 or 2) together
 * with its action. scheduleAlarms first clears all three through cancelAlarms and then sets new
 * ones. setAlarm builds the PendingIntent and also registers it, unless it is given
 * FLAG_NO_CREATE. After boot, only a minimal alarm one minute out is set.
 */
package galvivex.aleph.weather.broadcasts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.other.TimePreference;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;

public class BootUpReceiver extends BroadcastReceiver {
	// with FLAG_NO_CREATE only the existing PendingIntent is looked up, no alarm is set
	private static PendingIntent setAlarm(Context c, AlarmManager am, int type, Intent intent, int flags, int alarmType, long alarmTime) {
		// The kind of PendingIntent depends on the API level: from 26 it starts a foreground
		// service, below that a plain service. From 23, setAndAllowWhileIdle lets the alarm fire
		// during Doze; older levels use plain set. A later lookup finds the alarm only if it uses
		// the same request code in type.
		boolean add = (flags != PendingIntent.FLAG_NO_CREATE);
		PendingIntent op;
		if (Build.VERSION.SDK_INT>=23) {
			if (Build.VERSION.SDK_INT>=26) {
				op = PendingIntent.getForegroundService(c.getApplicationContext(), type, intent, flags);
				if (add) {
					am.setAndAllowWhileIdle(alarmType, alarmTime, op);
				}
			} else {
				op = PendingIntent.getService(c.getApplicationContext(), type, intent, flags);
				if (add) {
					am.setAndAllowWhileIdle(alarmType, alarmTime, op);
				}
			}
		} else {
			op = PendingIntent.getService(c.getApplicationContext(), type ,intent, flags);
			if (add) {
				am.set(alarmType, alarmTime, op);
			}
		}
		return op;
	}

	private static void cancelAlarms(Context c, AlarmManager am, int alarmsToCancelWhichMeansCancelAll) {
		// A value of 0 selects all three alarms, while 3, 1 and 2 select only wakeup, minimal or
		// inactivity, matching the request codes passed to setAlarm.
		boolean cancelAll = alarmsToCancelWhichMeansCancelAll==0;
		if (cancelAll || alarmsToCancelWhichMeansCancelAll==3) {
			// ALARM_WAKEUP
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.UPDATE_WAKEUP");
			ii.putExtra("galvivex.aleph.weather.UPDATE_WAKEUP", true);
			
			// The lookup intent must match the scheduled one in component, action and request
			// code; PendingIntent matching ignores extras. A null result means no such alarm
			// exists.
			PendingIntent op = setAlarm(c, am, 3, ii, PendingIntent.FLAG_NO_CREATE, AlarmManager.RTC_WAKEUP, 0);
			
			if (op!=null) {
				// Both the alarm and the PendingIntent itself are cancelled, so a later
				// FLAG_NO_CREATE lookup no longer finds it.
				am.cancel(op);
				op.cancel();
			}
		}
		
		if (cancelAll || alarmsToCancelWhichMeansCancelAll==1) {
			// ALARM_MINIMAL
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.UPDATE_MINIMAL");
			PendingIntent op = setAlarm(c, am, 1, ii, PendingIntent.FLAG_NO_CREATE, AlarmManager.RTC_WAKEUP, 0);
			if (op!=null) {
				am.cancel(op);
				op.cancel();
			}
		}
		
		if (cancelAll || alarmsToCancelWhichMeansCancelAll==2) {
			// ALARM_INACTIVITY
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.INACTIVITY");
			PendingIntent op = setAlarm(c, am, 2, ii, PendingIntent.FLAG_NO_CREATE, AlarmManager.RTC_WAKEUP, 0);
			if (op!=null) {
				am.cancel(op);
				op.cancel();
			}
		}
	}
	private static void scheduleAlarms(Context c, AlarmManager am, UpdateOptions options, long lastUpdate) {
		boolean firstRun = false;
		boolean isWorkInterval = false;
		
		cancelAlarms(c, am, 0);
		
		if (options==null) {
			options = new UpdateOptions(c);
		}

		if (!UpdaterData.isQuietHours(options)) {
			// ALARM_WAKEUP
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.UPDATE_WAKEUP");
			ii.putExtra("galvivex.aleph.weather.UPDATE_WAKEUP", true);

			// Mode -1 sets no wakeup alarm. Mode -2 marks a work interval, which always schedules
			// one. Any other value is an interval in minutes.
			int iu = UpdateUtils.getUpdateMode(c, null);
			if (iu != -1) {
				isWorkInterval = iu == -2;
				// take into account the last update time in case an update was run just minutes ago, to avoid useless updates
				if (isWorkInterval || System.currentTimeMillis() - lastUpdate > iu*60*1000) {
					setAlarm(c, am, 3, ii, PendingIntent.FLAG_UPDATE_CURRENT, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_FIFTEEN_MINUTES);
					firstRun = true;
				}
			}
			if (!firstRun) {
				// ALARM_MINIMAL
				Intent jj = new Intent(c.getApplicationContext(), UpdaterData.class);
				jj.setAction("galvivex.aleph.weather.UPDATE_MINIMAL");
				// This fallback uses ELAPSED_REALTIME, so it does not wake the device.
				setAlarm(c, am, 1, jj, PendingIntent.FLAG_UPDATE_CURRENT, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_HALF_HOUR);
			}
		}
		
		if (options.inactivityEnabled) {
			// The end and start times are each set to their next occurrence: today if still ahead,
			// otherwise tomorrow, and the alarm fires at the earlier of the two. Example: at 14:00
			// with start 22:00 and end 07:00, the end moves to tomorrow 07:00 and the alarm is set
			// for today 22:00.
			Calendar now = Calendar.getInstance(Locale.getDefault());
			
			String endTime = options.endTime;
			Calendar endc = Calendar.getInstance(Locale.getDefault());
			endc.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(endTime));
			endc.set(Calendar.MINUTE, TimePreference.getMinute(endTime));
			if (endc.getTimeInMillis() < now.getTimeInMillis())
				endc.add(Calendar.DATE, 1);

			String startTime = options.startTime;
			Calendar startc = Calendar.getInstance(Locale.getDefault());
			startc.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(startTime));
			startc.set(Calendar.MINUTE, TimePreference.getMinute(startTime));
			if (startc.getTimeInMillis() < now.getTimeInMillis())
				startc.add(Calendar.DATE, 1);
			
			// ALARM_INACTIVITY
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.INACTIVITY");
			// The inactivity alarm wakes the device only during a work interval.
			setAlarm(c, am, 2, ii, PendingIntent.FLAG_UPDATE_CURRENT, isWorkInterval ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
					Math.min(endc.getTimeInMillis(), startc.getTimeInMillis()));
		}
	}
	public static void schedule(Context c, UpdateOptions options, long lastUpdate) {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			scheduleAlarms(c, am, options, lastUpdate);
		}
	}
	@Override
	public void onReceive(Context c, Intent i) {
		try {
			final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			
			Intent ii = new Intent(c.getApplicationContext(), UpdaterData.class);
			ii.setAction("galvivex.aleph.weather.UPDATE_MINIMAL");

			// One minute after boot, a minimal alarm that does not wake the device starts
			// UpdaterData; any failure is only logged.
			setAlarm(c, am, 1, ii, PendingIntent.FLAG_UPDATE_CURRENT, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+60*1000L);
		} catch (Throwable e) {
			WeatherApplication.logError("boot", "sa", e);
		}
	}
}
