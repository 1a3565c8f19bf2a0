// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: not served here;
// only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
