// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: not served here;
// only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;

	public MarkerOptions position(LatLng latLng) {
		this.position = latLng;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
