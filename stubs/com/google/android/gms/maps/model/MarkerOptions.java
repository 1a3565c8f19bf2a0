// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: not served here;
// only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public MarkerOptions position(LatLng latLng) {
		return this;
	}
}
