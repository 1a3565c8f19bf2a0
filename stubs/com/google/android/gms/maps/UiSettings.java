// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: not served here;
// only the members this app calls. The stand-in map draws no controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
	}
}
