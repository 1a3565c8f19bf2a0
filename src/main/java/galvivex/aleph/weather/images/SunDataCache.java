/*
 * Serves sunrise and sunset times for a place and date by reading a row from the app's content
 * provider, and computes them with SunCalculator when no usable row exists. The public getters
 * query first and then fall back to calculateSunTime, which queries again, computes both times and
 * inserts a new row. getSunState turns the two times into a DayPeriod for a timestamp. Failures
 * are logged rather than thrown, and 0 stands for "no time".
 */
package galvivex.aleph.weather.images;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.other.SunCalculator;

public class SunDataCache {
	private Context context;

	public SunDataCache(Context context) {
		this.context = context;
	}

	/**
	 * Computes and stores both times with the given pressure and temperature. The returned sunrise
	 * is dropped. If calculateSunTime finds a usable row, nothing is recomputed.
	 */
	public void cacheSunData(long forDate, Place place, double pressure,
			double temp) {
		calculateSunTime(forDate, place, pressure, temp, true);
	}

	public long getSunrise(long forDate, Place place) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
							Uri.withAppendedPath(
									DBContentProvider.contentUri, "get_sundata"),
							null,
							"a=? AND b=? AND c=?",
							new String[] {
									Long.toString(forDate),
									Double.toString(place.getLongitude()),
									Double.toString(place.getLatitude()) },
							null);

			// Any matching row is taken here without the freshness check that calculateSunTime
			// applies.
			if (c != null && c.moveToFirst()) {
				long ret = c.getLong(c.getColumnIndex("sunrise"));
				return ret;
			}

			// close the cursor before calculating, which queries again
			if (c != null) {
				c.close();
				c = null;
			}

			// No row was found, so fixed default pressure and temperature values are used for the
			// calculation.
			return calculateSunTime(forDate, place, 1010, 282.15, true);
		} catch (Throwable ex) {
			WeatherApplication.logError("SunDataCache", "sr", ex);
		} finally {
			if (c != null)
				c.close();
		}

		return 0;
	}

	public long getSunset(long forDate, Place place) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
							Uri.withAppendedPath(
									DBContentProvider.contentUri, "get_sundata"),
							null,
							"a=? AND b=? AND c=?",
							new String[] {
									Long.toString(forDate),
									Double.toString(place.getLongitude()),
									Double.toString(place.getLatitude()) },
							null);

			// Same lookup as getSunrise, reading the sunset column instead.
			if (c != null && c.moveToFirst()) {
				long ret = c.getLong(c.getColumnIndex("sunset"));
				return ret;
			}

			// close the cursor before calculating, which queries again
			if (c != null) {
				c.close();
				c = null;
			}

			// false selects sunset. The row inserted by the calculation still holds both times.
			return calculateSunTime(forDate, place, 1010, 282.15, false);
		} catch (Throwable ex) {
			WeatherApplication.logError("SunDataCache", "ss", ex);
		} finally {
			if (c != null)
				c.close();
		}

		return 0;
	}
	
	private long calculateSunTime(long forDate, Place place, double pressure,
			double temp, boolean rise) {

		Calendar forDateCal = Calendar.getInstance(place.getTimeZone());
		forDateCal.setTimeInMillis(forDate);

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
							Uri.withAppendedPath(DBContentProvider.contentUri, "get_sundata"), 
							null,
							"a=? AND b=? AND c=?",
							new String[] {Long.toString(forDate),
									      Double.toString(place.getLongitude()),
									      Double.toString(place.getLatitude()) },
							null);

            // cached entry is still usable
            if (c!=null && c.moveToFirst()
            		&& (c.getDouble(c.getColumnIndex("date_for"))-Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() > DateUtils.DAY_IN_MILLIS ||
            		Math.abs(c.getDouble(c.getColumnIndex("date_set"))-WeatherUnits.startOfDay(forDate, place)) <= DateUtils.DAY_IN_MILLIS)) {
            	// The row is reused when its date_for is more than a day ahead of now, or its
            	// date_set is within a day of the start of forDate's day. For example, a row set
            	// at 09:00 gives 09:00 minus 00:00 = 9 h ≤ 24 h, so it is reused.
            	long ret = c.getLong(c.getColumnIndex(rise ? "sunrise" : "sunset"));
            	return ret;
            }

		} catch (Throwable ex) {
			WeatherApplication.logError("SunDataCache", "ac", ex);

		} finally {
			if (c != null)
				c.close();
		}

		// Stays 0 if the calculation throws before a time is read.
		long ts = 0;
		try {
			double latitude = place.getLatitude();
			double longitude = place.getLongitude();
			double elevation = place.getElevation();

			SunCalculator sc = new SunCalculator(forDateCal, latitude,
				      longitude, elevation, pressure,
				      temp, place.getTimeZoneOffset());
			
			int status = sc.calculate();
			// A non-zero status means the calculation failed. Nothing is cached, and 0 is
			// returned.
			if (status != 0) {
				WeatherApplication.logError("SunDataCache", "ipfs="+status, null);
				return 0;
			}
			if (rise)
				ts = sc.getSunrise().getTimeInMillis();
			else
				ts = sc.getSunset().getTimeInMillis();

			// Both times are stored, even though only one is returned. This lets the other getter
			// find them later.
			ContentValues values = new ContentValues();
			values.put("date_set", System.currentTimeMillis());
			values.put("sunrise", sc.getSunrise().getTimeInMillis());
			values.put("sunset", sc.getSunset().getTimeInMillis());
			values.put("pressure", pressure);
			values.put("temp", temp);
			// date_for holds the start of the place's day, while lookups pass forDate unchanged.
			values.put("date_for", WeatherUnits.startOfDay(forDate, place));
			values.put("place_lon", place.getLongitude());
			values.put("place_lat", place.getLatitude());
			values.put("place_MAMSL", place.getElevation());

			context.getContentResolver().insert(
							Uri.withAppendedPath(
									DBContentProvider.contentUri,
									"insert_sundata"), values);
			// If insert throws, the catch below still returns the computed ts.
			return ts;
		} catch (Throwable ex) {
			WeatherApplication.logError("SunDataCache", "sdc:add", ex);
		}
		return ts;
	}
	
	public DayPeriod getSunState(Place place, long timestamp) {
		// If no row exists, getSunrise computes and inserts one. getSunset can then read sunset
		// from that row.
		long s = getSunrise(timestamp, place);
		long e = getSunset(timestamp, place);
				
		return getPolarState(timestamp, s,e);
	}

	/**
	 * Times below 10 count as absent. With sunrise 06:00 and sunset 18:00, a timestamp of 12:00
	 * gives DAY, and 20:00 falls through to NIGHT. A sunrise of 0 with a sunset before the
	 * timestamp gives MIDNIGHT_SUN.
	 */
	private static DayPeriod getPolarState(long timestamp, long sunrise, long sunset) {
		// if sunrise and sunset are 0, then ignore check cases	
		if (sunrise == 0 && sunset == 0)
			return DayPeriod.UNKNOWN;
		else if (sunrise > 10 && sunrise > timestamp)
			return DayPeriod.NIGHT;
		else if (sunset > 10 && sunset > timestamp)
			return DayPeriod.DAY;
		else if (sunrise < 10 )
			return DayPeriod.MIDNIGHT_SUN;
		else if (sunset < 10)
			return DayPeriod.POLAR_NIGHT;
		return DayPeriod.NIGHT;
	}
}
