// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: not served here;
// only the members this app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {
	}
}
