// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: not served
// here; only the members this app calls. The location stand-ins hand on to Android's LocationManager,
// so they are always there: it answers SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
