/*
 * Finds the device's location and names it. The constructor uses the fused provider when Play
 * services are available, otherwise the LocationManager provider, and getLocation, getStatus and
 * stop pass through to whichever one was built. The static fillLocationInfo reverse-geocodes a
 * fix, first with the platform Geocoder and then with the Google Geocoding web service, and turns
 * the addresses into a display name with formatAddress. It then writes the coordinates, the name
 * and the elevation into the given Place.
 */
package galvivex.aleph.weather.geo.lookup;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFinder {

	public enum LocationStatus {
		OK,
		STOP,
		WORKING,
		ERR_SYSTEM,
		ERR_CODE,
		ERR_NOT_FOUND,
		ERR_NO_PROVIDERS
	}

	private Context context = null;
	/**
	 * Set only in the constructor; when true only nativeProvider is built, when false only
	 * fusedProvider.
	 */
	private boolean usingFallback = false; //should we use FusedLocationProvider (false) or LocationManager (true)?
	private LocationManagerProvider nativeProvider = null;
	private FusedLocationProvider fusedProvider = null;
	/**
	 * Cached value: stop sets STOP, getStatus overwrites it with the provider's status, and
	 * getStatusText reads it without refreshing.
	 */
	private LocationStatus status = LocationStatus.WORKING;

    public LocationFinder(Context context) {
        this(context, null);
    }

	/**
	 * The settings reach only the fused provider; the LocationManager provider takes none.
	 */
	private LocationFinder(Context c, UpdateOptions settings) {
		context = c;

		if (settings == null)
			settings = new UpdateOptions(context);

		if (!isPlayServicesAvailable(context)) {
			usingFallback = true;
			nativeProvider = new LocationManagerProvider(context);
		} else {
			fusedProvider = new FusedLocationProvider(context, settings);
		}
	}


	/**
	 * Builds one name and tries the candidates in this order: street plus locality when accuracy
	 * is HIGH (but not "Unnamed Rd"), then locality, sublocality, premises, sub-admin area,
	 * feature name, admin area, and finally the GPS string. The country is appended in most cases.
	 * For example, with locality "Lyon" and country "France" the result is "Lyon, France". When
	 * every field is empty, the result is only the GPS text.
	 */
	private static String formatAddress(Context context, UpdateOptions settings, @NonNull List<Address> addresses) {
		String locality = "";
		String sublocality = "";
		String thoroughfare = "";
		String subadministrativeArea = "";
		String administrativeArea = "";
		String country = "";
		String premises = "";
		String featureName = "";

		//noinspection Convert2streamapi
		for (Address address : addresses) {
			// Each field keeps the first non-null value found across the list, trimmed; later
			// addresses only fill fields that are still empty.
			if (country.length() == 0 && address.getCountryName() != null) {
				country = address.getCountryName().trim();
			}

			if (subadministrativeArea.length() == 0 && address.getSubAdminArea() != null) {
				subadministrativeArea = address.getSubAdminArea().trim();
			}

			if (locality.length() == 0 && address.getLocality() != null) {
				locality = address.getLocality().trim();
			}

			if (sublocality.length() == 0 && address.getSubLocality() != null) {
				sublocality = address.getSubLocality().trim();
			}

			if (premises.length() == 0 && address.getPremises() != null) {
				premises = address.getPremises().trim();
			}

			if (thoroughfare.length() == 0 && address.getThoroughfare() != null) {
				thoroughfare = address.getThoroughfare().trim();
			}

			if (featureName.length() == 0 && address.getFeatureName() != null) {
				featureName = address.getFeatureName().trim();
			}

			if (administrativeArea.length() == 0 && address.getAdminArea() != null) {
				administrativeArea = address.getAdminArea().trim();
			}
		}

		//priority: Maximum location details first
		return (settings.locationAccuracy.equals("HIGH") && thoroughfare.length() > 0 && !thoroughfare.equals("Unnamed Rd") ? thoroughfare + (locality.length() > 0 ? ", " + locality : "") + (country.length() > 0 ? ", " + country : "") :
			locality.length() > 0 ? locality + (country.length() > 0 ? ", " + country : "") :
				sublocality.length() > 0 ? sublocality + (country.length() > 0 ? ", " + country : "") :
					premises.length() > 0  ?  premises + (country.length() > 0 && !country.equals(premises) ? ", " + country : "") :
						subadministrativeArea.length() > 0 ? subadministrativeArea + (country.length() > 0 ? ", " + country : "") :
							featureName.length() > 0 ? (featureName + (administrativeArea.length() > 0 && !administrativeArea.equals(featureName)  && !administrativeArea.equals(country) ? ", " + administrativeArea : "") + (country.length() > 0 && !country.equals(featureName) ? ", " + country : ""))
							:
							administrativeArea.length() > 0 ? administrativeArea + (country.length() > 0 ? ", " + country : "")
								:
								context.getString(R.string.text_GPS) + (country.length() > 0 ? ", "+country : "")
		);
	}

	/**
	 * Returns null if the fetch or the parse fails before the list is built. It returns an empty
	 * list when the response status is not OK, and a partial list if parsing stops part-way
	 * through.
	 */
	@Nullable
	private static List<Address> queryGeocoderWeb(@NonNull Context con, @NonNull Locale locale, double latitude, double longitude) {
		List<Address> addresses = null;
		try {
			// Locale.ENGLISH keeps the decimal separator a '.' in the URL, whatever the device
			// locale; %f writes six decimals.
			String reqURL = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=false&language=en_us", latitude, longitude);

			JSONObject js = new JSONObject(AbstractMeteoProvider.fetchText(con, reqURL));

			addresses = new ArrayList<>();


			if ("OK".equalsIgnoreCase(js.getString("status"))) {
				JSONArray results = js.getJSONArray("results");

				// Caps the results at four, the same maximum passed to Geocoder.getFromLocation.
				int max = Math.min(results.length(), 4); //at most 4 results

				for (int i = 0; i < max; i++) {
					JSONObject result = results.getJSONObject(i);
					JSONArray components = result.getJSONArray("address_components");
					Address address = new Address(locale);

					for (int k = 0; k < components.length(); k++) {
						JSONObject component = components.getJSONObject(k);
						String type = component.getString("long_name");
						// Only the first listed type classifies a component, so types
						// ["locality","political"] map to locality; components whose first type is
						// not listed below are ignored.
						String category = component.getJSONArray("types").getString(0); //0: primary type

						// The street number goes into featureName, which formatAddress uses only
						// when the higher-ranked fields are empty.
						if (category.equalsIgnoreCase("street_number"))
							address.setFeatureName(type);
						else if (category.equalsIgnoreCase("route"))
							address.setThoroughfare(type);
						else if (category.equalsIgnoreCase("sublocality"))
							address.setSubLocality(type);
						else if (category.equalsIgnoreCase("locality"))
							address.setLocality(type);
						else if (category.equalsIgnoreCase("administrative_area_level_2"))
							address.setSubAdminArea(type);
						else if (category.equalsIgnoreCase("administrative_area_level_1"))
							address.setAdminArea(type);
						else if (category.equalsIgnoreCase("country"))
							address.setCountryName(type);
						else if (category.equalsIgnoreCase("postal_code"))
							address.setPostalCode(type);
					}
					address.setAddressLine(0, result.getString("formatted_address"));
					addresses.add(address);
				}
			}
		} catch(JSONException e1) {
			Log.e("MyLocationProvider", "Error parsing Google geocode webservice response.", e1);
		} catch(Throwable err) {
			err.printStackTrace();
		}
		return addresses;
	}

	public static Place fillLocationInfo(@NonNull Context con, UpdateOptions settings, @NonNull Place place, @NonNull Location location) {
		// This default is kept when offline, when both lookups fail, or when formatting throws.
		String formattedAddress = con.getString(R.string.text_GPS);

		WeatherSettings app_settings = new WeatherSettings(con);
		Locale locale = app_settings.getLocale();

		// Both lookups need the network, so without a connection the name stays the GPS text.
		if (UpdateUtils.ensureConnected(con, false, false)) { //Geocoder uses network!
			try {
				List<Address> addresses = null;

				try {
					Geocoder geocoder = new Geocoder(con, locale);
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 4);
				} catch (Throwable err) {
					err.printStackTrace();
				}

				// The web service is tried only when the Geocoder threw or returned null; an empty
				// list from the Geocoder is passed on to formatting.
				if (addresses == null)
					addresses = queryGeocoderWeb(con, locale, location.getLatitude(), location.getLongitude());

				if (addresses != null)
					formattedAddress = formatAddress(con, settings, addresses);
			} catch(Throwable err) {
				err.printStackTrace();
			}
		}

		//Distance between the stored place and the new position
		int lon = (int)(location.getLongitude() * 1e6);
		// The cast truncates toward zero at six decimals: 45.1234567 becomes 45123456, stored as
		// 45.123456. ±180e6 fits in an int.
		int lat = (int)(location.getLatitude() * 1e6);

		// Measures from the stored place to the truncated new position, before setCoordinates
		// replaces it.
		int distance = WeatherUnits.haversineDistance(place.getLongitude(), place.getLatitude(), lon / 1e6, lat / 1e6, true);

		//update coordinates
		place.setCoordinates(lat / 1e6, lon / 1e6);

		String currentName = place.getName();

		// The name changes when the lookup produced a real address, when the place moved more than
		// 4 units, or when it has no name yet. A failed lookup therefore keeps the existing name
		// for a nearby fix.
		if (!formattedAddress.startsWith(con.getString(R.string.text_GPS)) || distance > 4 || (currentName == null) || (currentName.length() == 0)) {
			place.setName(formattedAddress);
		}

		//optional
		place.setElevation(location.getAltitude());
		return place;
	}

	public static boolean isPlayServicesAvailable(@NonNull Context context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		// Zero is the success code returned by GoogleApiAvailability.
		return (result == 0);
	}

	public void stop() {
		try {
			// The STOP check keeps a second call from reaching the provider again; any failure is
			// swallowed.
			if (status != LocationStatus.STOP) {
				if (usingFallback)
					nativeProvider.stop();
				else
					fusedProvider.stop();

				status = LocationStatus.STOP;
			}
		} catch (Throwable ignored) {
            ignored.getMessage();
		}
	}

	/**
	 * Returns null when the provider has no fix yet or the call throws.
	 */
	public Location getLocation() {
		try {
			if (usingFallback)
				return nativeProvider.getLocation();
			else
				return fusedProvider.getLocation();
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * Refreshes the cached status from the active provider; if that throws, the previous value is
	 * returned.
	 */
	public LocationStatus getStatus() {
		try {
			status = usingFallback ? nativeProvider.getStatus() : fusedProvider.getStatus();

		} catch(Throwable err) {
			err.printStackTrace();
		}
		return status;
	}

	/**
	 * Uses the LocationManager provider's own text when it has one. Otherwise it maps the cached
	 * status, so call getStatus first to get a current message.
	 */
	public String getStatusText() {
		String message = nativeProvider != null ? nativeProvider.getStatusText() : null;

		if ((message == null) || (message.length() == 0)) {
			if (status.equals(LocationStatus.WORKING))
				message = context.getResources().getString(R.string.text_location_searching) + "...";
			else if (status.equals(LocationStatus.ERR_NO_PROVIDERS))
				message = context.getResources().getString(R.string.text_no_location_providers);
			else if (status.equals(LocationStatus.ERR_NOT_FOUND))
				message = context.getResources().getString(R.string.text_no_location_found);
			else
				message = "System error";
		}
		return message;
	}
}
