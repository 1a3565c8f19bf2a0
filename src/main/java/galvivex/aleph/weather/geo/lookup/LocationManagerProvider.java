/*
 * Locates the device through the platform LocationManager when Play services are not available,
 * and stops after the first fix. The constructor gets the service, marks the provider started and
 * calls startUpdates. startUpdates registers one listener for GPS and network providers that have
 * just turned on and are allowed. The listener stores the fix and unregisters, or sets
 * ERR_NO_PROVIDERS when the last enabled provider goes away. started, gpsEnabled and
 * networkEnabled are shared between these paths, and enabling a provider runs startUpdates again.
 */
package galvivex.aleph.weather.geo.lookup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Iterator;

import galvivex.aleph.weather.R;

public class LocationManagerProvider {

	/**
	 * gpsEnabled and networkEnabled record each provider's last known state, which lets
	 * startUpdates detect an off-to-on change.
	 */
	private boolean started = false, gpsEnabled = false, networkEnabled = false;
	private Context context = null;
	private Location location = null;
	private LocationManager locationManager = null;
	private String statusText = null;
	private LocationFinder.LocationStatus status = LocationFinder.LocationStatus.WORKING;

	public LocationManagerProvider(Context context) {
		this(context, null);
	}

	private LocationManagerProvider(Context context, LocationManager manager) {
		this.context = context;

		try {
			if (manager == null)
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// startUpdates is called only after started is set, because it treats started false as
			// an error.
			if (locationManager != null) {
				started = true;
				startUpdates();
			} else {
				status = LocationFinder.LocationStatus.ERR_SYSTEM;
			}
		} catch (Exception e) {
			status = LocationFinder.LocationStatus.ERR_SYSTEM;
			e.printStackTrace();
		}
	}

	/**
	 * Clears both provider flags and unregisters the listener; started is reset even when it was
	 * already false. If removal throws, the status becomes ERR_CODE.
	 */
	private void stopUpdates() {
		Log.d("LocationProvider", "stopLocationUpdates");
		if (started) {
			gpsEnabled = false;
			networkEnabled = false;
			//Unregister for location updates
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				status = LocationFinder.LocationStatus.ERR_CODE;
				e.printStackTrace();
			}
		}
		started = false;
	}

	private void startUpdates() {
		try {
			//Now check if we are allowed to obtain location updates
			boolean allowedToGetLocation = true;
			boolean allowedToGetGPS = true;

			// GPS needs fine permission and the network provider needs coarse; below API 23 both
			// are taken as granted.
			if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				allowedToGetGPS = false;
			}

			if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				allowedToGetLocation = false;
			}

			LocationFinder.LocationStatus newStatus = LocationFinder.LocationStatus.WORKING;

			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// Not started gives ERR_SYSTEM. Started with no manager returns without touching the
			// status.
			if (!started || (locationManager == null)) {
				if (started)
					return;

				newStatus = LocationFinder.LocationStatus.ERR_SYSTEM;
			} else {
				//if gps / network got turned on
				if (gpsEnabled != locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					gpsEnabled = !gpsEnabled;

					if (allowedToGetGPS && gpsEnabled) {
						// 900000 ms is a minimum of 15 minutes between updates, and 5000.0f a
						// minimum of 5000 m; callbacks run on the main looper.
						locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							900000,
							5000.0f,
							locationListener,
							Looper.getMainLooper());
					}
				}

				//if gps / network got turned on
				if (networkEnabled != locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					networkEnabled = !networkEnabled;

					if (allowedToGetLocation && networkEnabled)
						locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							900000,
							5000.0f,
							locationListener,
							Looper.getMainLooper());
				}

				// With neither provider on, no fix can come, so the status is ERR_NO_PROVIDERS
				// rather than WORKING.
				if (!gpsEnabled && !networkEnabled)
					newStatus = LocationFinder.LocationStatus.ERR_NO_PROVIDERS;
			}
			status = newStatus;
		} catch (Exception e) {
			status = LocationFinder.LocationStatus.ERR_CODE;
			e.printStackTrace();
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location loc) {

			try {
				// The fix is stored before stopUpdates, and OK is set afterwards, so OK replaces
				// any ERR_CODE left by a failed removal.
				location = loc;
				//STATUS: Location found! Now stop updating tracker!
				stopUpdates();
				status = LocationFinder.LocationStatus.OK;
			} catch (Exception e) {
				e.printStackTrace();
				status = LocationFinder.LocationStatus.ERR_CODE;
			}
		}

		// A provider that is switched off clears its flag; once both flags are false, updates stop
		// and the status becomes ERR_NO_PROVIDERS.
		public void onProviderDisabled(String p) {
			if (p.equals(LocationManager.GPS_PROVIDER)) {
				gpsEnabled = false;
			}
			if (p.equals(LocationManager.NETWORK_PROVIDER)) {
				networkEnabled = false;
			}

			// There are no more providers to use (if GPS was disabled as well as Wifi/Network)
			if (!gpsEnabled && !networkEnabled) {
				//Stop updates, no location can be obtained anyway
				stopUpdates();

				status = LocationFinder.LocationStatus.ERR_NO_PROVIDERS;
			}
		}

		// Re-runs startUpdates, which registers the provider that was just enabled if its flag was
		// still false.
		public void onProviderEnabled(String p) {
			startUpdates();
		}

		// The status parameter hides the field, which is why the field is reached through
		// LocationManagerProvider.this below.
		public void onStatusChanged(String p, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE) {
				if (p.equals(LocationManager.GPS_PROVIDER)) {
					gpsEnabled = false;
				}
				if (p.equals(LocationManager.NETWORK_PROVIDER)) {
					networkEnabled = false;
				}

				// There are no more providers to use (if GPS was disabled as well as Wifi/Network)
				if (!gpsEnabled && !networkEnabled) {
					//Stop updates, no location can be obtained anyway
					stopUpdates();

					LocationManagerProvider.this.status = LocationFinder.LocationStatus.ERR_NO_PROVIDERS;
				}
			}
		}
	};

	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			try {
				boolean allowedToGetGPS = true;

				if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					allowedToGetGPS = false;
				}

				//initial - get gps status
				@Nullable GpsStatus gpsStatus = allowedToGetGPS ? locationManager.getGpsStatus(null) : null;

				if (gpsStatus == null)
					return;

				//compose status message (accuracy / number of sats)
				switch (event) {
					case GpsStatus.GPS_EVENT_FIRST_FIX:
						statusText = context.getString(R.string.text_First_fix_in) + " " + (gpsStatus.getTimeToFirstFix() / 1000) + " " + context.getString(R.string.text_seconds_short);
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						Iterable<GpsSatellite> sats = gpsStatus.getSatellites();

						int i = 0;

						if (sats == null)
							return;
						Iterator<GpsSatellite> it = sats.iterator();
						int used = 0;

						while(it.hasNext()) {
							GpsSatellite s = it.next();
							Log.d("LocationProvider", "onGpsStatusChanged(): " + s.getPrn() + "," + s.usedInFix() + "," + s.getSnr()
								+ "," + s.getAzimuth() + "," + s.getElevation() + ","
								+ s.hasAlmanac() + "," + s.hasEphemeris());
							i++;

							if (s.usedInFix())
								used++;
						}

						//i = all listed sats, used = sats used in fix
						if (i != 0)
							statusText = context.getResources().getString(R.string.text_location_searching) + ": " + context.getResources().getString(R.string.text_gps_info) + " " + (i) + "|" + used;
						break;
					case GpsStatus.GPS_EVENT_STARTED: //do nothing
						break;
					case GpsStatus.GPS_EVENT_STOPPED:
						Log.d("LocationProvider", "onGpsStatusChanged(): GPS stopped");
						if (started) {
							stopUpdates();
							status = LocationFinder.LocationStatus.ERR_NOT_FOUND;
						}
						break;
				}
			} catch (Exception e) {
				status = LocationFinder.LocationStatus.ERR_CODE;
				e.printStackTrace();
			}
		}
	};

	public void stop() {
		stopUpdates();
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Null until a GPS status event sets it; LocationFinder falls back to a message based on the
	 * status when this is null or empty.
	 */
	public String getStatusText() {
		return statusText;
	}
	public LocationFinder.LocationStatus getStatus() {
		return status;
	}
}
