// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient: not
// served here; only the members this app calls. It hands the request on to Android's LocationManager:
// high accuracy asks GPS, balanced and low power the network provider (or GPS when that is missing),
// no power the passive provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

	public FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		if (manager == null)
			return;
		String provider = pickProvider(request.priority);
		if (provider == null)
			return;
		LocationListener listener = new LocationListener() {
			private int delivered = 0;

			@Override
			public void onLocationChanged(Location location) {
				delivered++;
				if (delivered >= request.numUpdates)
					removeLocationUpdates(callback);
				List<Location> list = Collections.singletonList(location);
				callback.onLocationResult(LocationResult.create(list));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		synchronized (listeners) {
			listeners.put(callback, listener);
		}
		manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener,
				looper != null ? looper : Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener;
		synchronized (listeners) {
			listener = listeners.remove(callback);
		}
		if (listener != null && manager != null)
			manager.removeUpdates(listener);
	}

	private String pickProvider(int priority) {
		List<String> available = manager.getProviders(true);
		if (priority == LocationRequest.PRIORITY_NO_POWER)
			return available.contains(LocationManager.PASSIVE_PROVIDER) ? LocationManager.PASSIVE_PROVIDER : null;
		String first = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		String second = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		if (available.contains(first))
			return first;
		if (available.contains(second))
			return second;
		return available.contains(LocationManager.PASSIVE_PROVIDER) ? LocationManager.PASSIVE_PROVIDER : null;
	}
}
