// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: not served here;
// only the members this app calls.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
