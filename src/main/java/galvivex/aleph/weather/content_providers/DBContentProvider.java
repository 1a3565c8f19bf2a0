/*
 * Exposes the weather database to other app components as a content provider: a static UriMatcher
 * turns each path under one authority into an integer code, and query, insert, bulkInsert, update
 * and delete switch on that code. Arguments arrive mostly as positional selectionArgs, are parsed
 * in each branch, and go to MeteoDatabase, WeatherCursorMaker or ProbabilityIntervals. onCreate
 * builds all three around one shared database helper. Those five methods are synchronized on the
 * provider instance, so they run one at a time. Bad paths or argument counts raise
 * IllegalArgumentException, which each method catches and logs, so callers get a null cursor, zero
 * or the base URI instead of an exception.
 */
package galvivex.aleph.weather.content_providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.cursors.WeatherCursorMaker;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.images.ProbabilityIntervals;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Place.LocationType;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WidgetConfig2;

public class DBContentProvider extends ContentProvider {

	/**
	 * Base URI of the provider; insert returns it, and notification URIs are built by appending a
	 * path to it.
	 */
	public static final Uri contentUri = Uri.parse("content://galvivex.aleph.weather.dbprovider");

	/**
	 * Maps exact path names to codes. Codes 1 to 18 are reads, 21 to 25 deletes and 31 to 37
	 * updates, while 101 to 106 are inserts; code 5 is handled by both query and update.
	 */
	private static final UriMatcher uriMatcher;

	public enum StationFilter {
		DATA_PROVIDERS, DATA_AIRPORTS, DATA_PWS, DATA_HOURLY, ONLY_WITH_DATA, ONLY_WITHOUT_DATA, SORT_DISTANCE
	}

	public enum InfoType {
		NONE, UNKNOWN, CURRENT, TIME_HOURLY, DAY_DAILY
	}


	/**
	 * Set only in onCreate; every data operation goes through it directly or through the two
	 * objects built from it.
	 */
	private MeteoDatabase dbHelper;

	
	/**
	 * Builds the composite cursors for query codes 1 to 7 and 15 to 17.
	 */
	private WeatherCursorMaker weatherProvider;

	/**
	 * Its rebuildSources(-1, false) is called after deletes that removed rows, and on update code
	 * 31.
	 */
	private ProbabilityIntervals cacheManager;
	
	
	/**
	 * Same path as query code 16, so cursors returned for that path are told to reload whenever
	 * hourly data is inserted.
	 */
	private final static String PATH_NOTIFY_SOURCES = "get_sources_curr";

	private final static String TAG = "DBContentProvider";

	static {

		// With NO_MATCH, any path not registered below yields -1 and ends in a method's default
		// branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Paths are registered without wildcards, so a URI with an extra trailing segment such as
		// an id does not match any code.
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider", "locations_all",
				6);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"locations_weather_now", 1);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"weather_hourly", 2);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider", "weather_daily",
				3);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"weather_extended_info", 4);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"generic_storage_bykey", 5);

		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"location_delete", 21);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"widget_delete", 22);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_probabilitycache", 31);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_widget_info", 32);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_location", 33);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_stats", 34);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_indexes", 35);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_indexes_delete", 36);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"update_autocurrent", 37);

		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"widget_get_info", 7);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_stats", 8);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_oldcurrs", 9);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_mdataforrange", 10);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_sundata", 11);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_location", 12);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_close_location", 13);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_citycode", 14);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_wdata_date", 15);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_sources_curr", 16);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_date_update", 17);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"get_wid", 18);



		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"delete_olddata", 23);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"delete_meteodata", 25);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"delete_sundata", 24);


		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_sundata", 101);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_hourly_data", 102);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_daily_data", 103);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_wdata_bulk", 105);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_stats_bulk", 106);
		uriMatcher.addURI("galvivex.aleph.weather.dbprovider",
				"insert_citycode", 104);
	}

	
	/**
	 * Parses the last path segment as a number, giving -1 when there is no segment or it is not
	 * numeric; ".../get_wid" yields -1, ".../12" yields 12.
	 */
	private synchronized long getIdFromUri(Uri uri) {

		long locationId = -1;
		String tmp = uri.getLastPathSegment();
		if (tmp != null) {
			try {
				locationId = Long.parseLong(tmp);
			} catch (NumberFormatException e) {
				Log.e(TAG, "invalid url_id=" + tmp);
				locationId = -1;
			}
		}
		return locationId;
	}

	
	/**
	 * For codes 102, 103, 105 and 106, writes every row with replace into meteo_archive,
	 * meteo_daily, moredata_archive or stats in one transaction. replace overwrites a row that
	 * clashes on a unique key instead of failing. The result is the number of rows replace
	 * accepted, also when an exception is caught and logged part way.
	 */
	@Override
	public synchronized int bulkInsert(final Uri uri, final ContentValues[] values) {
		int rc = 0;


		// Counts rows for which replace did not return -1; this count becomes the result.
		int deleted = 0;
		try {

			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case 102:
				try {
					db.beginTransaction();

					final int v_count = values.length;
					for (int i = 0; i < v_count; i++) {
						long insert_rc = db.replace("meteo_archive",
								null, values[i]);
						if (insert_rc != -1)
							deleted++;
					}
					// With no accepted row the transaction is not marked successful, so
					// endTransaction rolls it back; an empty array leaves every table unchanged
					// and returns 0.
					if (deleted > 0)
						db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// The get_sources_curr observers are notified after every hourly batch, whether or
				// not any row was stored.
				final ContentResolver conResolver = getContext()
						.getContentResolver();
				final Uri otherUri = Uri.withAppendedPath(contentUri,
						PATH_NOTIFY_SOURCES);
				conResolver.notifyChange(otherUri, null);
				break;
			case 103:
				try {
					db.beginTransaction();

					final int v_count = values.length;
					for (int i = 0; i < v_count; i++) {
						long insert_rc = db.replace("meteo_daily",
								null, values[i]);
						if (insert_rc != -1)
							deleted++;
					}
					if (deleted > 0)
						db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case 105:
				try {
					db.beginTransaction();

					final int v_count = values.length;
					for (int i = 0; i < v_count; i++) {
						long insert_rc = db.replace("moredata_archive",
								null, values[i]);
						if (insert_rc != -1)
							deleted++;
					}
					if (deleted > 0)
						db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case 106:
				try {
					db.beginTransaction();

					final int v_count = values.length;
					for (int i = 0; i < v_count; i++) {
						long insert_rc = db.replace("stats",
								null, values[i]);
						if (insert_rc != -1)
							deleted++;
					}
					if (deleted > 0)
						db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			default:
				final String str = "Wrong URI: " + uri;
				// Caught below like any other failure, so an unknown path returns 0.
				throw new IllegalArgumentException(str);
			}
			rc = deleted;
		} catch (Throwable e) {
			rc = deleted;
			WeatherApplication.logError(TAG, "ib", e);
		}
		return rc;
	}


	/**
	 * The selection string is ignored; each code reads its own positional selectionArgs and throws
	 * when they are missing or the wrong count. On success the caller's own URI is notified.
	 */
	@Override
	public synchronized int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		int rc = 0;

		try {
			switch (uriMatcher.match(uri)) {
			default: {
				final String str = "Wrong URI: " + uri;
				throw new IllegalArgumentException(str);
			}
			// selectionArgs[0] is the location id. Its stored weather data is removed first, then
			// its row. For a location that follows the phone position, the data is removed only
			// when findNearestLocation with argument 4 returns a place for its coordinates. The
			// row is deleted, and its count returned, even when no Place was found for the id.
			case 21: {
				if (selectionArgs != null && selectionArgs.length == 1) {
					Place place = dbHelper.findLocationById(Integer
							.parseInt(selectionArgs[0]));
					if (place != null) {
						if (place.usesPhoneLocation()) {
							Place p = 
									MeteoProviderManager.findNearestLocation(getContext(), place.getLongitude(), place.getLatitude(), 4);
							if (p != null)
								dbHelper.removeLocationData(place);
						} else {
							dbHelper.removeLocationData(place);
						}
					}
					rc = dbHelper.deleteLocation(Integer
							.parseInt(selectionArgs[0]));
				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
			}
				break;
			case 22: {
				// selectionArgs[0] is the widget id; the result is deleteWidget's count.
				if (selectionArgs != null && selectionArgs.length == 1)
					rc = dbHelper.deleteWidget(Integer
							.parseInt(selectionArgs[0]));
				else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
			}
				break;
			// selectionArgs[0] is a cutoff timestamp; only when rows were actually removed is the
			// source cache rebuilt.
			case 23: {
				if (selectionArgs != null && selectionArgs.length == 1) {
					long timestamp = Long.parseLong(selectionArgs[0]);
					rc = dbHelper.deleteOldData(timestamp);
					if (rc > 0)
						cacheManager.rebuildSources(-1, false);
				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
			}
				break;
			
			// Argument order is timestamp, longitude, latitude, which differs from code 25 where
			// latitude comes before longitude; rc stays 0 here.
			case 24: {
				if (selectionArgs != null && selectionArgs.length == 3) {
					long correctedTimestamp =  Long.parseLong(selectionArgs[0]);
					double longitude = Double.parseDouble(selectionArgs[1]);
					double latitude = Double.parseDouble(selectionArgs[2]);
					dbHelper.deleteSunData(longitude, latitude, correctedTimestamp);
				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
			}
				break;
			
			
			// All six positions are optional. Numeric ones that are absent or null become -1, and
			// the two strings become null. For example {"5", null, "47.1"} gives timestamp 5,
			// oldTimestamp -1, latitude 47.1, longitude -1, observationYear null and dataType
			// null. An empty string instead of null fails to parse and ends in the catch below.
			case 25: {
				if (selectionArgs != null) {
					long timestamp = -1;
					if (selectionArgs.length > 0 && selectionArgs[0] != null)
						timestamp = Long.parseLong(selectionArgs[0]);

					long oldTimestamp = -1;
					if (selectionArgs.length > 1 && selectionArgs[1] != null)
						oldTimestamp = Long.parseLong(selectionArgs[1]);

					double latitude = -1;
					if (selectionArgs.length > 2 && selectionArgs[2] != null)
						latitude = Double.parseDouble(selectionArgs[2]);

					double longitude = -1;
					if (selectionArgs.length > 3 && selectionArgs[3] != null)
						longitude = Double.parseDouble(selectionArgs[3]);

					String observationYear = null;
					if (selectionArgs.length > 4)
						observationYear = selectionArgs[4];

					String dataType = null;
					if (selectionArgs.length > 5)
						dataType = selectionArgs[5];

					rc = dbHelper.deleteMatchingData(timestamp, oldTimestamp, latitude, longitude, observationYear,
							dataType);
					if (rc > 0)
						cacheManager.rebuildSources(-1, false);

				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
			}
				break;
			}
			// Only reached when a branch finished without throwing; observers of this exact URI
			// are then re-queried.
			getContext().getContentResolver().notifyChange(uri, null);

		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "de", e);
		}
		return rc;
	}

	@Override
	public String getType(final Uri uri) {
		// Every registered path ends in a word, so those URIs give the dir type; only a URI whose
		// last segment is a number, such as ".../7", gives the item type.
		if (getIdFromUri(uri) < 0)
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/dir";
		else
			return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/item";
	}
	

	@Override
	public synchronized Uri insert(final Uri uri, final ContentValues values) {
		try {

			switch (uriMatcher.match(uri)) {
			case 101:
				// Java switch cases share one scope, so db declared here is visible in the later
				// cases, but each case must assign it because this initializer only runs for code
				// 101.
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.replace("sundata_archive", null, values);
				break;
			case 104:
				db = dbHelper.getWritableDatabase();
				db.replace("city_codes", null, values);
				break;
			case 102:
				db = dbHelper.getWritableDatabase();
				db.replace("meteo_archive", null, values);

				// Only hourly rows notify; as in bulkInsert, this refreshes cursors opened on
				// get_sources_curr.
				final ContentResolver conResolver = getContext()
						.getContentResolver();
				final Uri otherUri = Uri.withAppendedPath(contentUri,
						PATH_NOTIFY_SOURCES);
				conResolver.notifyChange(otherUri, null);
				break;

			default:
				final String str = "Wrong URI: " + uri;
				throw new IllegalArgumentException(str);
			}
		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "in", e);
		}
		return contentUri;
	}

	@Override
	public boolean onCreate() {
		try {
			Context context = getContext();
			dbHelper = new MeteoDatabase(context);
			cacheManager = new  ProbabilityIntervals(context,  dbHelper);
			weatherProvider = new WeatherCursorMaker(context, dbHelper, cacheManager);
			return true;
			
		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "cr", e);
		}
		return false;
	}

	
	@Override
	public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
			String[] selectionArgs, final String sortOrder) {
		Cursor c = null;
		int match = -1;
		try {

			match = uriMatcher.match(uri);
			switch (match) {
			case 6: {
				// The location comes from selectionArgs[0] when it parses as an int. Otherwise,
				// with at least three args, it is looked up by the coordinates at positions 2 and
				// 3. For example {"abc", null, "47.0", "8.5"} logs the parse error, then takes the
				// first matching row's _id. selectionArgs[1] is passed through unchanged, or null
				// if absent.
				int v = -1;

				if (selectionArgs != null && selectionArgs.length > 0) {
					try {
						v = Integer.parseInt(selectionArgs[0]);
					} catch (NumberFormatException e) {
						WeatherApplication.logError(TAG, "la_l", e);
					}
				}

				if (v == -1 && selectionArgs != null && selectionArgs.length > 2) {
					double lat = -1, lon = -1;
					Cursor cursor1 = null;
					try {
						lat = Double.parseDouble(selectionArgs[2]);
						if (selectionArgs.length > 3)
							lon = Double.parseDouble(selectionArgs[3]);

						// -1 marks a missing coordinate, so a location at exactly -1 degrees is
						// never looked up this way; v stays -1 when no row matches.
						if (lat != -1 && lon != -1) {
							cursor1 = dbHelper.findLocationCursor(lat, lon, 0, true);
							if (cursor1 != null && cursor1.moveToFirst())
								v = cursor1.getInt(cursor1.getColumnIndex("_id"));
						}
					} catch (Throwable e2) {
						WeatherApplication.logError(TAG, "la", e2);
					} finally {
						if (cursor1 != null)
							cursor1.close();
					}
				}
				c = weatherProvider.getAdjacentLocation(projection, v,
						selectionArgs != null && selectionArgs.length > 1 ? selectionArgs[1] : null);

			}
				break;

			case 7: {
				// Null source when no args are given; with args, position 0 is used without a
				// length check.
				String source = null;
				if (selectionArgs != null)
					source = selectionArgs[0];
				c = weatherProvider.getLocationInfo(source);
			}
				break;
			case 8: // get_stats
				// Six args bind, in order, type, date_start, source, period, lon and lat, and
				// return only the newest row. Seven args are five candidate start dates then lon
				// and lat, returning every match newest first.
				if (selectionArgs != null && selectionArgs.length == 6)
					c = dbHelper.queryTable("stats", projection,
							"type=? AND date_start=? AND source=? AND period=? AND lon=? AND lat=?", selectionArgs,
							"date_start DESC", "1");
				else if (selectionArgs != null && selectionArgs.length == 7) {
					c = dbHelper.queryTable("stats", projection,
							"(date_start=? OR date_start=? OR date_start=? OR date_start=? OR date_start=? ) AND lon=? AND lat=?",
							selectionArgs, "date_start DESC", null);
				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
				break;
			case 9: { // get_oldcurrs
				// Four args bind data_type, the upper bound for date_for, lon and lat; six args
				// add source and source_ws. The extra strings passed to queryTableLimited are
				// interpreted by that method.
				if ((selectionArgs != null) && ((selectionArgs.length == 4) || (selectionArgs.length == 6))) {
					String sWhereClause;
					sWhereClause = "data_type=? AND date_for<=?  AND place_lon=? AND place_lat=?";
					if (selectionArgs.length == 6)
						sWhereClause += " AND source=? AND source_ws=?";
					c = dbHelper.queryTableLimited("meteo_archive", projection, sWhereClause,
							selectionArgs, "date_for, date_set",
							"(date_for - date_set) < 9000000",
							"date_for ASC,date_set",
							null);

				} else {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}
				break;
			}
			case 10: {
				// Expects reference time, range, lat, lon and a pipe-separated source list. The
				// range goes through Integer.parseInt, so it must fit in an int.
				if ((selectionArgs == null) || (selectionArgs.length != 5)) {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				} else {
					long refForDate = Long.parseLong(selectionArgs[0]);
					long rangeIn = Integer.parseInt(selectionArgs[1]);


					// One "?" per source keeps the IN list parameterized. For example, reference
					// 1000, range 200 and sources "a|b" bind {hourly type, "1200", "800", lat,
					// lon, "a", "b"} with "source IN (?,?)".
					final String[] sources = selectionArgs[4].split("\\|");
					final List<String> vals = new ArrayList<>(sources.length + 5);


					// The first placeholder, data_type, is always bound to the hourly forecast
					// type code.
					vals.add(Integer.toString(ForecastType.PER_HOURS.getValue()));

					vals.add(Long.toString(refForDate + rangeIn));
					vals.add(Long.toString(refForDate - rangeIn));
					vals.add(selectionArgs[2]);
					vals.add(selectionArgs[3]);
					final List<String> vals2 = new ArrayList<>(sources.length);
					for (String s: sources) {
						vals.add(s);
						vals2.add("?");
					}
					c = dbHelper.queryTable(
							"meteo_archive",
							projection,
							"data_type=? AND date_for<=? AND date_for>=? AND place_lat=? AND place_lon=? AND source IN ("
									+ TextUtils.join(",", vals2) + ")", vals.toArray(new String[vals.size()])
							, null , null);

				}
				break;
			}
			case 11: {
				// Args are range, lat and lon. A stored location must exist at those coordinates,
				// otherwise the query fails and returns null.
				if ((selectionArgs == null) || (selectionArgs.length != 3)) {
					final String str = "Wrong URI(args=" + (selectionArgs != null ? Integer.toString(selectionArgs.length) : null) + "): " + uri;
					throw new IllegalArgumentException(str);
				}
				else {
					double lat = Double.parseDouble(selectionArgs[1]);
					double lon = Double.parseDouble(selectionArgs[2]);
					Place location = dbHelper.findLocationByCoords(lon, lat, 0, true);
					if (location != null) {
						long rangeIn = Long.parseLong(selectionArgs[0]);
						c = dbHelper.getSunData(rangeIn, location);
					}
					else {
						final String str = "Wrong URI(args2): " + uri;
						throw new IllegalArgumentException(str);
					}
				}
				break;
			}


			case 12:// get_location
				// One arg fetches the locations row with that _id, limit 1. Three args are lat,
				// lon and a type passed as st to findLocationCursor.
				if ((selectionArgs == null) || ((selectionArgs.length != 1) && (selectionArgs.length != 3))) {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				} else {
					if (selectionArgs.length == 1)
						c = dbHelper.queryTable("locations", projection,
								"_id=?", new String[] { selectionArgs[0] },
								null, "1");
					else {
						double lat = Double.parseDouble(selectionArgs[0]);
						double lon = Double.parseDouble(selectionArgs[1]);
						int st = Integer.parseInt(selectionArgs[2]);
						c = dbHelper.findLocationCursor(lon, lat, st, false);
					}
				}
				break;

			case 13:// get_close_location
				// Args are lat then lon.
				if ((selectionArgs == null) || (selectionArgs.length != 2)) {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				} else {
					double lat = Double.parseDouble(selectionArgs[0]);
					double lon = Double.parseDouble(selectionArgs[1]);
					c = dbHelper.nearestStations(lat, lon);
				}
				break;
			case 14:
				// Args are source, lat and lon.
				if ((selectionArgs == null) || (selectionArgs.length != 3)) {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				} else {
					double lat = Double.parseDouble(selectionArgs[1]);
					double lon = Double.parseDouble(selectionArgs[2]);
					// Each coordinate is widened by this amount on both sides so that float
					// rounding in the stored values does not defeat an exact match; 47.0 becomes
					// roughly 46.9999999 to 47.0000001. At most one row is returned.
					double precisionDegree = 0.0000001;
					String[] args = new String[] { Double.toString(lat - precisionDegree),
							Double.toString(lat + precisionDegree), Double.toString(lon - precisionDegree),
							Double.toString(lon + precisionDegree), selectionArgs[0] };

					c = dbHelper.queryTable("city_codes", projection,
							"lon>=? AND lon<=? AND lat>=? AND lat<=? AND source=?", args, null, "1");
				}
				break;
			case 1:
				// Like code 6, but the fallback coordinates sit at positions 3 and 4. The id is
				// passed as text, "-1" when unresolved; position 1 defaults to "-1" and position 2
				// to null.
				int loc_id = -1;
				if (selectionArgs != null && selectionArgs.length > 0) {
					try {
						loc_id = Integer.parseInt(selectionArgs[0]);
					} catch (NumberFormatException e) {
						WeatherApplication.logError(TAG, "wn_l", e);
					}
				}

				if (loc_id == -1 && selectionArgs != null && selectionArgs.length > 3) {
					double lat = -1, lon = -1;
					Cursor cursor1 = null;
					try {
						lat = Double.parseDouble(selectionArgs[3]);
						if (selectionArgs.length > 4)
							lon = Double.parseDouble(selectionArgs[4]);

						if (lat != -1 && lon != -1)
							cursor1 = dbHelper.findLocationCursor(lat, lon, 0, true);

						if (cursor1 != null && cursor1.moveToFirst())
							loc_id = cursor1.getInt(cursor1.getColumnIndex("_id"));
					} catch (Throwable e2) {
						WeatherApplication.logError(TAG, "wn", e2);
					} finally {
						if (cursor1 != null)
							cursor1.close();
					}
				}

				c = weatherProvider.getLocationsOverview(projection, Integer.toString(loc_id),
						selectionArgs != null && selectionArgs.length > 1 ? selectionArgs[1] : "-1",
						selectionArgs != null && selectionArgs.length > 2 ? selectionArgs[2] : null);
				break;
			case 2:
				// Positions 0 to 2 are required and read without a length check. Position 4 is
				// passed before position 3. The last flag is false for hourly and true for daily
				// (code 3).
				c = weatherProvider.getForecastCursor(projection, selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs.length > 4 ? selectionArgs[4] : null,
						selectionArgs.length > 3 ? selectionArgs[3] : null, false);
				break;
			case 3:
				c = weatherProvider.getForecastCursor(projection, selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs.length > 4 ? selectionArgs[4] : null,
						selectionArgs.length > 3 ? selectionArgs[3] : null, true);
				break;
			case 4:
				// Positions 0 to 2 are required; position 3 is optional.
				c = weatherProvider.getWeatherDetails(projection, selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs.length > 3 ? selectionArgs[3] : null);
				break;
			case 5:
				// selectionArgs[0] is the storage key.
				c = weatherProvider.getLocationSettings(selectionArgs[0]);
				break;
			case 15:
				if ((selectionArgs == null) || (selectionArgs.length != 4)) {
					final String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				} else {
					// Exactly four args, passed on in order.
					String offset = selectionArgs[0], date = selectionArgs[1], filter = selectionArgs[2],
							forecast = selectionArgs[3];
					c = weatherProvider.getNavigationDates(projection, offset, date, filter, forecast);
				}
				break;
			case 16: {
				// This is the get_sources_curr path that hourly inserts notify. Position 0 is
				// required and position 1 is optional.
				if (selectionArgs == null || selectionArgs.length <= 0)
					throw new IllegalArgumentException("Wrong URI(args): " + uri);

				c = weatherProvider.getWeatherCursor(selectionArgs[0], projection,
						selectionArgs.length > 1 ? selectionArgs[1] : null);
			}
				break;

			case 17: {
				// Coordinates are used only when at least two args exist, otherwise both are -1. A
				// third arg of "true" (case-insensitive) requests a complete update; any other
				// text means false.
				double lat = selectionArgs != null && selectionArgs.length > 1 ? Double.parseDouble(selectionArgs[0])
						: -1;
				double lon = selectionArgs != null && selectionArgs.length > 1 ? Double.parseDouble(selectionArgs[1])
						: -1;
				boolean isCompleteUpdateNeeded = selectionArgs != null && selectionArgs.length > 2
						&& Boolean.parseBoolean(selectionArgs[2]);
				c = weatherProvider.getDateCursor(lat, lon, isCompleteUpdateNeeded);
			}
				break;
			case 18: {
				long updatePeriod;
				// Exactly two args: a pipe-separated source list, then the period.
				if (selectionArgs == null || selectionArgs.length != 2) {
					String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}

				// An unparsable period falls back to the current time minus two hours.
				try {
					updatePeriod = Long.parseLong(selectionArgs[1]);
				} catch (NumberFormatException e) {
					updatePeriod = System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS;
				}

				String sources = selectionArgs[0];
				if (sources == null || sources.trim().length() == 0) {
					String str = "Wrong URI(args): " + uri;
					throw new IllegalArgumentException(str);
				}



				// "a|b" becomes {"a", "b"}; the pipe is escaped because split takes a regular
				// expression.
				final String[] sources2 = sources.split("\\|");
				c = dbHelper.queryForecastSources(sources2, updatePeriod);

			}
				break;
			default:
				final String str1 = "Wrong URI: " + uri;
				throw new IllegalArgumentException(str1);

			}

			// Lets the cursor reload when notifyChange is called for the same URI, for example
			// after hourly writes for get_sources_curr.
			if (c != null)
				c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "qu:" + Integer.toString(match), e);
		}
		return c;
	}

	@Override
	public synchronized int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int loc_id = -1;
		if (values != null && values.containsKey("loc_id"))
			loc_id = values.getAsInteger("loc_id");

		int rc = 0;
		try {

			int match = uriMatcher.match(uri);

			/* switch URI */
			switch (match) {
			default: {
				final String str = "wrong_url=" + uri;
				throw new IllegalArgumentException(str);
			}
			case 5: {
				// Saves values' "value" under the int key in selectionArgs[0]. Without exactly one
				// arg nothing is saved.
				int value_from_url = -1;
				if (selectionArgs != null && selectionArgs.length == 1)
					value_from_url = Integer.parseInt(selectionArgs[0]);
				else
					break;
				if (values != null && values.containsKey("value"))

					dbHelper.getWidgetHelper().save(value_from_url,
							values.getAsString("value"));
			}
				break;
			case 31: {
				return cacheManager.rebuildSources(-1, false);
			}
			case 32:
				// Loads the current config for the widget id, overwrites only the keys present
				// (param to textColor, size to layout, location to locationId, config_string to
				// rawConfig), then saves it back.
				if (selectionArgs != null && selectionArgs.length == 1
						&& values != null) {
					int widgetId = Integer.parseInt(selectionArgs[0]);
					WidgetConfig2 w = new WidgetConfig2();
					w.widgetId = widgetId;
					dbHelper.loadWidget(w);
					if (values.containsKey("param"))
						w.textColor = values.getAsInteger("param");
					if (values.containsKey("type"))
						w.type = values.getAsInteger("type");
					if (values.containsKey("opacity"))
						w.opacity = values.getAsInteger("opacity");
					if (values.containsKey("size"))
						w.layout = values.getAsInteger("size");
					if (values.containsKey("location"))
						w.locationId = values.getAsInteger("location");
					if (values.containsKey("config_string"))
						w.rawConfig = values.getAsString("config_string");
					dbHelper.saveWidget(w);
				}
				break;
			case 33:
				
				// Finds the Place by loc_id, or else by lat, lon and type, which are then all
				// required. If nothing is found, a new Place is built with name "N/A", elevation
				// -1000 and type as an index into LocationType. The optional keys are then
				// applied.
				if (values == null)
					throw new IllegalArgumentException("no_parameters");

				double lati = -1.0, longi = -1.0;
				int type = -1;
				int sort_id = -1;

				if (values.containsKey("lat"))
					lati = values.getAsDouble("lat");
				if (values.containsKey("lon"))
					longi = values.getAsDouble("lon");

				if (values.containsKey("type"))
					type = values.getAsInteger("type");

				Place s = null;
				if (loc_id != -1)
					s = dbHelper.findLocationById(loc_id);
				else {

					if (lati == -1 || longi == -1 || type == -1)
						throw new IllegalArgumentException(
								"cant_get_location");

					Cursor cursor = null;

					try {
						cursor = dbHelper.findLocationCursor(lati, longi, type, false);
						if (cursor != null && cursor.moveToFirst())
							s = new Place(cursor);
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}

				// Also reached when loc_id was given but no row had that id; lat, lon and type
				// must then be present to create one.
				if (s == null) {
					if (lati == -1 || longi == -1 || type == -1)
						throw new IllegalArgumentException("required lat,lon,type");

					s = new Place("N/A", lati, longi, -1000, "NA", LocationType.values()[type]);
				}

				// Given coordinates and type override those of an existing Place as well.
				if (lati != -1 && longi != -1)
					s.setCoordinates(lati, longi);
				if (type != -1)
					s.setLocationType(type);
				if (values.containsKey("mamsl"))
					s.setElevation(values.getAsDouble("mamsl"));
				if (values.containsKey("name"))
					s.setName(values.getAsString("name"));
				if (values.containsKey("tz"))
					s.setTimeZoneId(values.getAsString("tz"));

				if (values.containsKey("ws"))
					s.setStationsFromString(values.getAsString("ws"));

				if (values.containsKey("src"))
					s.setSourcesFromString(values.getAsString("src"));

				if (values.containsKey("opts"))
					s.setOptions(new UpdateOptions(values.getAsString("opts")));
				
				if (values.containsKey("s_id"))
					sort_id = values.getAsInteger("s_id");
				
				// An id of -1 means insert. Otherwise the row is updated with sort_id, which stays
				// -1 unless s_id was supplied.
				if (s.getId() == -1)
					dbHelper.insertLocation(s);
				else
					dbHelper.updateLocation(s, sort_id);
								
				break;
			case 34:
				final SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Single-row form of bulk code 106.
				db.replace("stats", null, values);
				break;
			case 35:
				dbHelper.createIndexes();
				break;
			case 36:
				dbHelper.dropIndexes();

				break;
			case 37:
				// Without loc_id in values this is a no-op; otherwise update options are built
				// from the context.
				if (loc_id != -1) {
					UpdateOptions uo = new UpdateOptions(getContext());
					dbHelper.refreshLocation(uo, loc_id);
				}
				break;
			}

		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "up", e);
		}
		return rc;
	}

}
