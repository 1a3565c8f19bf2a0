/*
 * Reacts to system broadcasts. A Wi-Fi network state change starts a weather update through
 * UpdaterData when UpdateUtils reports a connection. A timezone change is only logged, and any
 * other action is logged as an error.
 */
package galvivex.aleph.weather.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.UpdateUtils;

public class CommonBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent==null || intent.getAction()==null) {
			WeatherApplication.logError("CommonBroadcastReceiver", "ie", null);
			return;
		}
		// Every failure below is caught and logged, because an exception that escapes onReceive
		// would crash the app process.
		try {
			switch (intent.getAction()) {
				case android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION:
					// The update starts only when ensureConnected returns true, so state changes
					// that leave the device offline start nothing.
					if (UpdateUtils.ensureConnected(context, false, false)) {
						Intent i = new Intent(context, UpdaterData.class);
						i.setAction("NET_STATE_CHANGE");
						UpdaterData.startUpdate(context, i, true);
					}
					break;
				case Intent.ACTION_TIMEZONE_CHANGED:
					WeatherApplication.logDebug("CommonBroadcastReceiver", "timezone_changed!", null);
					break;
				default:
					WeatherApplication.logError("CommonBroadcastReceiver", "ru="+intent.getAction(), null);
					break;
			}
		} catch (Throwable t) {
			WeatherApplication.logError("CommonBroadcastReceiver", "re", t);
		}
	}
}
