package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;

/**
 * Records wait in three in-memory lists until flushBatches or flushAll writes them through the
 * content resolver. Per-location lists hold station records until flushAll moves them to the
 * hourly list.
 */
public class DataBuffer {
	private boolean changed = false;
	private final List<WeatherRecord> hourlyBuffer;
	private final List<WeatherRecord> dailyBuffer;
	private final List<ForecastRecord> wdataBuffer;
	private final Map<Place, List<WeatherRecord>> locationData;

	public long lastUpdated = System.currentTimeMillis();

	public DataBuffer(Map<Place, List<WeatherRecord>> location_data) {
		// The map is kept as given, so addLocation and removeLocation also change the caller's
		// map.
		this.locationData = location_data;
		this.hourlyBuffer = new ArrayList<>();
		this.dailyBuffer = new ArrayList<>();
		this.wdataBuffer = new ArrayList<>();
	}

	public Set<Place> getLocations() {
		return locationData.keySet();
	}

	/**
	 * A null argument matches neither type and fails with NullPointerException while the message
	 * is built. Any other unknown type throws IllegalArgumentException.
	 */
	public void addData(Object data) {
		if (data instanceof ForecastRecord) {
			wdataBuffer.add((ForecastRecord) data);
			return;
		}
		if (data instanceof WeatherRecord) {
			WeatherRecord dp = (WeatherRecord) data;
			// Daily records skip the isDisplayable check and computeDerived.
			if (dp.type == ForecastType.PER_DAYS) {
				dailyBuffer.add(dp);
				return;
			}
			if (!dp.isDisplayable())
				return;
			// Derived values come from the current temperature, not from the day and night
			// temperatures.
			dp.computeDerived(false);
			hourlyBuffer.add(dp);
			return;
		}
		throw new IllegalArgumentException("add_data=" + data.toString());
	}

	/** Add a weather record to every location that includes this station. */
	public void addToMatchingLocations(String station_full_code, WeatherRecord dp) {
		if (!dp.isDisplayable())
			return;
		// The code must equal the key built from this record's own provider and location name, or
		// the call throws.
		if (!station_full_code.equals(Station2.makeKey(dp.provider, dp.locationName)))
			throw new IllegalArgumentException("dc_autows0=" + station_full_code);
		// The same record object goes into every matching place's list. flushAll then buffers and
		// writes it once per place.
		for (Place pdc : locationData.keySet()) {
			Map<String, Station2> stations = pdc.getStationMap();
			if (stations != null && stations.containsKey(station_full_code)) {
				// A place whose stations include this code, but which was never given a list by
				// addLocation, makes the call throw.
				if (locationData.get(pdc) == null)
					throw new IllegalArgumentException("dc_autows1=" + pdc.getName());
				locationData.get(pdc).add(dp);
			}
		}
	}

	/** Add a Place to the buffers. */
	public void addLocation(Place location) {
		// This replaces any existing list, so records still pending for that place are dropped.
		locationData.put(location, new ArrayList<WeatherRecord>());
	}

	/** Write every buffer that holds more than 50 records to the DB.
	 * @return true if any data has been buffered so far. */
	public boolean flushBatches(Context ext) {
		// changed only ever goes from false to true. Flushing does not reset it.
		changed = changed || !hourlyBuffer.isEmpty() || !dailyBuffer.isEmpty() || !wdataBuffer.isEmpty();
		// One time stamp is shared by every row written in this call.
		long time_source = System.currentTimeMillis();
		// Only a buffer holding 51 or more records is written here. Smaller buffers wait for
		// flushAll.
		if (!hourlyBuffer.isEmpty() && hourlyBuffer.size() > 50) {
			List<ContentValues> cv_list = new ArrayList<>(hourlyBuffer.size());
			for (WeatherRecord dp : hourlyBuffer) {
				// Records are checked again here. Failing ones are cleared without being written.
				if (dp != null && dp.isDisplayable())
					cv_list.add(MeteoDatabase.toForecastValues(dp, time_source));
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_hourly_data"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			hourlyBuffer.clear(); // now there are no hourly records in the buffer
			cv_list.clear();
		}

		if (!wdataBuffer.isEmpty() && wdataBuffer.size() > 50) {
			List<ContentValues> cv_list = new ArrayList<>(wdataBuffer.size());
			for (ForecastRecord fc : wdataBuffer) {
				cv_list.add(fc.toContentValues());
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_wdata_bulk"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			wdataBuffer.clear(); // now there are no weather info records in the buffer
			cv_list.clear();
		}

		if (!dailyBuffer.isEmpty() && dailyBuffer.size() > 50) {
			List<ContentValues> cv_list = new ArrayList<>(dailyBuffer.size());
			for (WeatherRecord dp : dailyBuffer) {
				cv_list.add(MeteoDatabase.toDailyValues(dp, time_source));
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_daily_data"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			dailyBuffer.clear(); // now there are no daily records in the buffer
			cv_list.clear();
		}
		return changed;
	}

	/**
	 * Records still in the per-location lists are not counted.
	 */
	public int pendingCount() {
		return hourlyBuffer.size() + dailyBuffer.size() + wdataBuffer.size();
	}

	/** Remove a Place's buffer from the map. */
	public void removeLocation(Place location) {
		// Pending records for the place are discarded without being written.
		locationData.remove(location);
	}

	/** Move all records of the locations to the hourly buffer, compute derived data,
	 * and write all buffers to the DB.
	 * @return true if any data has been buffered so far. */
	public boolean flushAll(Context ext) {
		// This time is also the stamp passed to every row written below.
		lastUpdated = System.currentTimeMillis();
		// Lists are emptied but their keys stay, so the locations remain registered.
		for (List<WeatherRecord> dplist : locationData.values()) {
			for (WeatherRecord dp : dplist) {
				dp.computeDerived(false);
				hourlyBuffer.add(dp);
			}
			dplist.clear();
		}
		// This runs after the move so that location records count as buffered data.
		changed = changed || !hourlyBuffer.isEmpty() || !dailyBuffer.isEmpty() || !wdataBuffer.isEmpty();

		// Unlike flushBatches, any non-empty buffer is written, whatever its size.
		if (!hourlyBuffer.isEmpty()) {
			List<ContentValues> cv_list = new ArrayList<>(hourlyBuffer.size());
			for (WeatherRecord dp : hourlyBuffer) {
				if (dp != null && dp.isDisplayable())
					cv_list.add(MeteoDatabase.toForecastValues(dp, lastUpdated));
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_hourly_data"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			hourlyBuffer.clear(); // now there are no hourly records in the buffer
			cv_list.clear();
		}

		if (!wdataBuffer.isEmpty()) {
			List<ContentValues> cv_list = new ArrayList<>(wdataBuffer.size());
			for (ForecastRecord fc : wdataBuffer) {
				cv_list.add(fc.toContentValues());
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_wdata_bulk"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			wdataBuffer.clear();
			cv_list.clear();
		}

		// Daily records are not checked with isDisplayable before writing.
		if (!dailyBuffer.isEmpty()) {
			List<ContentValues> cv_list = new ArrayList<>(dailyBuffer.size());
			for (WeatherRecord dp : dailyBuffer) {
				cv_list.add(MeteoDatabase.toDailyValues(dp, lastUpdated));
			}
			ext.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_daily_data"),
					cv_list.toArray(new ContentValues[cv_list.size()]));
			dailyBuffer.clear(); // now there are no daily records in the buffer
			cv_list.clear();
		}
		return changed;
	}

	/**
	 * Get the buffer for a location or throw IllegalArgumentException.
	 */
	public List<WeatherRecord> getLocationData(Place location) {
		// The live list is returned, so changes to it change what flushAll writes.
		List<WeatherRecord> ret = locationData.get(location);
		if (ret == null) {
			throw new IllegalArgumentException("dc_auto=" + location.getName());
		}
		return ret;
	}
}
