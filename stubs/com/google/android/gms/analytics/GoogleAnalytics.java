// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics):
// not served here; only the members this app calls. Nothing is collected or sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	public void dispatchLocalHits() {
	}
}
