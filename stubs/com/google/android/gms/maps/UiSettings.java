// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: not served here;
// only the members this app calls. The stand-in map draws no controls, so the flags are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;
	private boolean indoorLevelPickerEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
		indoorLevelPickerEnabled = enabled;
	}
}
