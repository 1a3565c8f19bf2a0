// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: not served here;
// only the members this app calls. Nothing is rendered: the map keeps its camera and markers, and
// a click on SupportMapFragment's view is handed to the click listener as a position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMapClickListener clickListener;

	GoogleMap() {
	}

	public void clear() {
		markers.clear();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker();
		markers.add(marker);
		return marker;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	/**
	 * A click at (x, y) on a view of the given size: the view shows the Web Mercator world at the
	 * camera's zoom (256 px tiles), centred on the camera target.
	 */
	void click(float x, float y, int width, int height) {
		if (clickListener == null)
			return;
		double worldSize = 256.0 * Math.pow(2, cameraPosition.zoom);
		double lat = cameraPosition.target.latitude;
		double centerX = (cameraPosition.target.longitude + 180.0) / 360.0 * worldSize;
		double sinLat = Math.sin(Math.toRadians(lat));
		double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
		double px = centerX + (x - width / 2.0);
		double py = centerY + (y - height / 2.0);
		double lon = px / worldSize * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double n = Math.PI - 2 * Math.PI * Math.max(0, Math.min(worldSize, py)) / worldSize;
		double clickLat = Math.toDegrees(Math.atan(Math.sinh(n)));
		clickListener.onMapClick(new LatLng(clickLat, lon));
	}
}
