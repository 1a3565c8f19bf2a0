/*
 * Schedules and receives an alarm broadcast that asks UpdaterHomeUI to refresh a set of widgets.
 * scheduleUpdate packs the widget ids and a repaint flag into an intent with the action "WUR" and
 * arms an alarm for it. onReceive unpacks both values and passes them to
 * UpdaterHomeUI.enqueueWidgets.
 */
package galvivex.aleph.weather.broadcasts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import galvivex.aleph.weather.util.Logger;
import galvivex.aleph.weather.services.UpdaterHomeUI;

public class WidgetUpdateReceiver extends BroadcastReceiver {
	 private final static String TAG="WUR";
	public static void scheduleUpdate(Context context, int[] widgetIds, boolean repaint) {
		try {
			AlarmManager alarm = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent("WUR");
			ArrayList<Integer> aL = new ArrayList<>();
			for(int id:widgetIds) {
				aL.add(id);
			}
			alarmIntent.putIntegerArrayListExtra("WIDGETS", aL);
			alarmIntent.putExtra("REPAINT", repaint);
			// The first widget id is the request code, so a later call that starts with the same
			// id replaces the extras of a still-pending alarm (FLAG_UPDATE_CURRENT). An empty
			// array throws here and ends in the log below.
			PendingIntent p = PendingIntent.getBroadcast(context.getApplicationContext(), widgetIds[0], alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// An elapsed-realtime trigger of 100 ms after boot has already passed, so the
				// alarm fires as soon as the system allows. On API 23 and later it can also fire
				// during Doze.
				if(Build.VERSION.SDK_INT>=23)
					alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, 100, p);
				else if(Build.VERSION.SDK_INT>=19)
					alarm.setExact(AlarmManager.ELAPSED_REALTIME, 100, p);
				else
					alarm.set(AlarmManager.ELAPSED_REALTIME, 100, p);
		} catch (Throwable t) {
			Logger.error(TAG, "wur:uw", t);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int[] widgetIds = intent.getIntArrayExtra("WIDGETS");
			// the ids are sent as an integer list, see scheduleUpdate
			ArrayList<Integer> idList = intent.getIntegerArrayListExtra("WIDGETS");
			// An int-array extra takes precedence. The list is converted only when no array was
			// sent.
			if(widgetIds==null && idList!=null) {
				widgetIds = new int[idList.size()];
				for(int i=0; i<widgetIds.length; i++)
					widgetIds[i] = idList.get(i);
			}
			// REPAINT defaults to true when the extra is absent.
			UpdaterHomeUI.enqueueWidgets(context.getApplicationContext(), widgetIds, intent.getBooleanExtra("REPAINT", true));
		} catch (Throwable t) {
			Logger.error(TAG, "wur", t);
		}
	}
	
}
