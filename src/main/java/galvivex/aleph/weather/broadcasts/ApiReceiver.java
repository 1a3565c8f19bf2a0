/*
 * Accepts weather API requests that other apps send by broadcast and passes them on to ApiService
 * through UpdaterData.startUpdate. Only three actions are accepted; any other action is logged and
 * dropped. Only the action, the data URI and two optional string extras are carried over.
 */
package galvivex.aleph.weather.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.services.ApiService;
import galvivex.aleph.weather.services.UpdaterData;

public class ApiReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent==null || intent.getAction()==null) {
			WeatherApplication.logWarn("WeatherApiBR", "invalid_request", null);
			return;
		}
		// Actions are compared as exact strings, and any other action ends here, so ApiService
		// never sees it.
		if (!intent.getAction().equals("galvivex.aleph.weather.ACTION_GET_WEATHER") &&
				!intent.getAction().equals("galvivex.aleph.weather.ACTION_GET_LOCATIONS") &&
				!intent.getAction().equals("galvivex.aleph.weather.ACTION_REFRESH_WEATHER")) {
			// not supported
			Log.e("WeatherApiBR", "Not supported action="+intent.getAction());
			return;
		}
		// forward the request to ApiService
		Intent ii = new Intent(context, ApiService.class);
		ii.setAction(intent.getAction());
		ii.setData(intent.getData());
		// Each extra is copied only when present, so the forwarded intent never carries a key with
		// a null value.
		String rcPackage = intent.getStringExtra("receiver_package");
		if (rcPackage!=null)
			ii.putExtra("receiver_package", rcPackage);
		String reqTag = intent.getStringExtra("request_tag");
		if (reqTag!=null)
			ii.putExtra("request_tag", reqTag);
		UpdaterData.startUpdate(context, ii, true);
	}
}
