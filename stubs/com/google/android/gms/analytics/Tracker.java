// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker):
// not served here; only the members this app calls. Hits go to the device log (tag "Analytics"),
// nowhere else.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> params) {
		android.util.Log.d("Analytics", String.valueOf(params));
	}

	public void setScreenName(String screenName) {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}

	public void setSessionTimeout(long sessionTimeout) {
	}
}
