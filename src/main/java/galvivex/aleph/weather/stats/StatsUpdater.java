/*
 * Scores how closely weather forecasts matched stored readings and rolls those scores up into
 * monthly and yearly records. updateStats compares each place's displayable forecasts with stored
 * meteo rows fetched through the content provider. It grades condition code, temperature and
 * precipitation as DiffLevels, groups them into weekly StatsRecords by source, place, set time and
 * lead-time Range, bulk inserts them, and then deletes older hourly and current data. update runs
 * computeStats, which walks back over weeks and months for every location, daily source and Range,
 * merging weekly records into month records and month records into year records before saving
 * them.
 */
package galvivex.aleph.weather.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.settings.ForecastAccuracy;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.StatsRecord;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

public class StatsUpdater {
  /**
   * Used for every content resolver call and handed to each StatsRecord it builds.
   */
  private Context context;

  /**
   * Projection for the get_mdataforrange query; updateStats reads these columns back by name, so
   * renaming one breaks its getColumnIndex lookups.
   */
  private final String[] columns = new String[] { "date_for", "date_set", "data_type",
      "weather_id", "temp", "rain_mm", "snow_mm", "source" };

  // how big the time difference between forecast and actual date
  public enum Range {
    /**
     * MAX carries -1 as a marker rather than a span; rangeFor maps -1 and any lead time of a week
     * or more to MAX.
     */
    HOURS8(8), DAY(24), TWODAYS(48), THREEDAYS(72), FOURDAYS(96), LAST(24 * 7), MAX(-1);

    private final int hours;

    Range(int hours) {
      this.hours = hours;
    }

    public int getHours() {
      return hours;
    }
  }

  // how far a forecast value was from the stored one, each level with its factor
  public enum DiffLevel {
    /**
     * Declared from best to worst match, and updateStats keeps the lowest ordinal as the best
     * grade, so reordering the constants changes which level wins.
     */
    NO_DIFF(1), TINY(.95), SMALL(.9), AVERAGE(.75), LARGE(.45), EXTREME(.1);

    private final double factor;

    DiffLevel(double factor) {
      this.factor = factor;
    }

    public double getFactor() {
      return factor;
    }
  }

  public enum Period {
    YEAR, MONTH, WEEK;
  }

  public StatsUpdater(Context context) {
    super();
    this.context = context;
  }

  /**
   * Picks the first band whose upper bound, inclusive, covers the lead time, except that HOURS8
   * stretches to 12 hours (8 plus half of 8). For example, 12 gives HOURS8, 12.5 gives DAY, 30
   * gives TWODAYS, 100 gives LAST and 168 gives MAX.
   */
  public static Range rangeFor(double hours) {
    if (hours == -1 || hours >= Range.LAST.getHours()) {
      return Range.MAX;
    } else if (hours <= Range.HOURS8.getHours() + Range.HOURS8.getHours() * 0.5) {
      return Range.HOURS8;
    } else if (hours <= Range.DAY.getHours()) {
      return Range.DAY;
    } else if (hours <= Range.TWODAYS.getHours()) {
      return Range.TWODAYS;
    } else if (hours <= Range.THREEDAYS.getHours()) {
      return Range.THREEDAYS;
    } else if (hours <= Range.FOURDAYS.getHours()) {
      return Range.FOURDAYS;
    } else {
      return Range.LAST;
    }
  }

  /**
   * Adds one graded comparison to the weekly record keyed by source, coordinates, set time and
   * range hours. A key already seen in this batch reuses its record, so repeated rows for one key
   * add up instead of replacing each other.
   */
  private void storeStat(HashMap<String, StatsRecord> stats, int source, Place place, long key,
      double hours, DiffLevel code, DiffLevel temp, DiffLevel rain) {
    Range range = rangeFor(hours);
    StatsRecord record;
    String recordKey = StatsRecord.makeKey(source, place.getLongitude(), place.getLatitude(), key,
        range.getHours(), Period.WEEK);
    if (stats.isEmpty()) {
      record = null;
    } else {
      record = stats.get(recordKey);
    }
    if (record == null) {
      record = new StatsRecord(this.context, source, place.getLongitude(), place.getLatitude(), key,
          Period.WEEK, range);
    }

    record.increment(StatsRecord.CountKind.CODES, code);
    record.increment(StatsRecord.CountKind.TEMPS, temp);
    record.increment(StatsRecord.CountKind.PRECIPITATIONS, rain);

    // Needed for a newly created record; an existing one is the same object already in the map.
    stats.put(recordKey, record);
  }

  private void computeStats() {
    Cursor cursor = null;
    try {
      Calendar cal = Calendar.getInstance();
      // Calendar.MONTH is zero-based, so a value above 3 means May or later, and then two years
      // are rolled up instead of one.
      int monthsBack = 1;
      if (cal.get(Calendar.MONTH) > 3) {
        monthsBack = 2;
      }
      Set<WeatherProvider> sources = MeteoProviderManager.getAllSources();
      cursor = this.context.getContentResolver().query(
          Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
          null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          Place place = new Place(cursor);
          for (WeatherProvider source : sources) {
            if (!source.hasDaily())
              continue;
            // Every Range, MAX included, gets its own month and year records, and the start points
            // are re-read from cal for each one, so each range begins at the current week and
            // month.
            for (int i = 0; i < Range.values().length; i++) {
              long start1mon = WeatherUnits.startOfPeriod(cal.getTimeInMillis(), Period.MONTH);
              long start1week = WeatherUnits.startOfPeriod(cal.getTimeInMillis(), Period.WEEK);
              // Two passes: the current month, then the one before it.
              for (int monthBack = 0; monthBack < 2; monthBack++) {
                // ok, this is for one month for a given source
                long till1mon = WeatherUnits.startOfPeriod(start1mon - DateUtils.DAY_IN_MILLIS,
                    Period.MONTH);
                StatsRecord monthStats = new StatsRecord(this.context, source.getId(),
                    place.getLongitude(), place.getLatitude(), start1mon, Period.MONTH,
                    Range.values()[i]);
                monthStats.reset();
                // Caps the week walk at six passes, since the do-while tests month-- > 0 after
                // each pass starting from 5.
                int month = 5;
                long till1week;
                do {
                  // ok, now, this is for one week
                  StatsRecord weekStats = new StatsRecord(this.context, source.getId(),
                      place.getLongitude(), place.getLatitude(), start1week, Period.WEEK,
                      Range.values()[i]);
                  monthStats.merge(weekStats);
                  till1week = WeatherUnits.startOfPeriod(start1week - DateUtils.DAY_IN_MILLIS,
                      Period.WEEK);
                  // Stops if stepping back one day did not give an earlier week start, which would
                  // otherwise repeat the same week.
                  if (till1week >= start1week)
                    break;
                  weekStats.total();
                  start1week = till1week;
                  // A week starting before the month start is not merged here; because start1week
                  // carries over below, it becomes the first week of the pass over the earlier
                  // month.
                  if (start1week < start1mon)
                    break; // we're out of the month's territory
                } while (month-- > 0); // this is a sane limit on iteration
                monthStats.save();
                start1week = till1week;
                start1mon = till1mon;
              }
              // now the yearly stats
              long start1year = WeatherUnits.startOfPeriod(cal.getTimeInMillis(), Period.YEAR);
              // Set once per range, so the second year's month walk continues from where the first
              // year's walk stopped.
              long start1mon2 = WeatherUnits.startOfPeriod(cal.getTimeInMillis(), Period.MONTH);
              // Runs monthsBack times, so one or two years are saved per range.
              for (int yearBack = monthsBack; yearBack > 0; yearBack--) {
                long till1year = WeatherUnits.startOfPeriod(start1year - DateUtils.DAY_IN_MILLIS,
                    Period.YEAR);
                StatsRecord yearStats = new StatsRecord(this.context, source.getId(),
                    place.getLongitude(), place.getLatitude(), start1year, Period.YEAR,
                    Range.values()[i]);
                yearStats.reset();
                // Caps the month walk at thirteen passes by the same post-decrement test as the
                // week loop.
                int maxMons = 12;
                long till1mon2;
                do {
                  StatsRecord monthStats = new StatsRecord(this.context, source.getId(),
                      place.getLongitude(), place.getLatitude(), start1mon2, Period.MONTH,
                      Range.values()[i]);
                  yearStats.merge(monthStats);
                  till1mon2 = WeatherUnits.startOfPeriod(start1mon2 - DateUtils.DAY_IN_MILLIS,
                      Period.MONTH);
                  // Same guard as for weeks: the month start must move strictly earlier.
                  if (till1mon2 >= start1mon2)
                    break;
                  monthStats.total();
                  start1mon2 = till1mon2;
                  if (start1mon2 < start1year)
                    break; // out of the year's territory
                } while (maxMons-- > 0); // this is a sane limit on
                                         // iteration
                yearStats.save();
                start1mon2 = till1mon2;
                start1year = till1year;
              }
            }
          }
        } while (!cursor.isAfterLast() && cursor.moveToNext());
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  public void update() {
    computeStats();
  }

  /**
   * Returns false for a null map, otherwise whether any stats were stored; the cleanup delete at
   * the end runs for any non-null map, even when nothing matched.
   */
  public boolean updateStats(Map<Place, List<WeatherRecord>> forecastAutoMap) {
    if (forecastAutoMap == null)
      return false;
    Cursor cursor = null;
    long now = System.currentTimeMillis();
    List<ContentValues> allVals = new ArrayList<ContentValues>();
    HashMap<String, StatsRecord> statsToStore = new HashMap<String, StatsRecord>();
    for (Place place : forecastAutoMap.keySet()) {
      // places that follow the phone's location are skipped when a location is found near them
      if (place.usesPhoneLocation()
          && MeteoProviderManager.findNearestLocation(this.context, place.getLongitude(),
              place.getLatitude(), 4) != null)
        continue;
      List<WeatherRecord> forecastOfPlace = forecastAutoMap.get(place);
      if (forecastOfPlace == null || forecastOfPlace.isEmpty())
        continue;
      // collect the displayable forecasts of each active source, "auto" added last
      LinkedHashSet<String> activeSources = new LinkedHashSet<String>(place.getCurrentSources());
      if (!activeSources.contains(WeatherProvider.AUTO.name()))
        activeSources.add(WeatherProvider.AUTO.name());
      List<WeatherRecord> forecasts = new ArrayList<WeatherRecord>();
      int index = 0;
      // The first active source and AUTO contribute only their first displayable matching record;
      // every other source contributes all of its matches. With sources A, B plus AUTO, that is
      // one record from A, all from B and one from AUTO.
      for (String source : activeSources) {
        for (WeatherRecord rec : forecastOfPlace) {
          if (rec.isDisplayable()) {
            String recSource = Station2.toKey(rec);
            if (recSource.equals(source)) {
              forecasts.add(rec);
              if (index == 0 || source.equals(WeatherProvider.AUTO.name()))
                break;
            }
          }
        }
        index++;
      }
      if (forecasts.isEmpty())
        continue;
      // loop over the records and then get the stored records
      int size = forecasts.size();
      // Taken from the first collected record, which belongs to the first active source, and
      // passed as the query's a argument.
      long oldest = forecasts.get(0).timeStamp;
      try {
        // Provider ids joined with "|", for example ids 3 and 7 give "3|7".
        String sources = "";
        for (WeatherProvider source : PrefsUpdate.getProviders(this.context, place,
            ForecastType.PER_HOURS)) {
          sources += (sources.length() == 0 ? "" : "|") + source.getId();
        }
        cursor = this.context.getContentResolver().query(
            Uri.withAppendedPath(DBContentProvider.contentUri, "get_mdataforrange"), columns,
            "a=? AND b=? AND c=? AND e=? AND f=?",
            new String[] { Long.toString(oldest), Integer.toString(1800000),
                Double.toString(place.getLatitude()), Double.toString(place.getLongitude()),
                sources }, null);
        if (cursor != null && cursor.moveToFirst()) {
          do {
            // compare this record with all the forecasts ones
            DiffLevel minTemp = DiffLevel.EXTREME;
            DiffLevel minCode = DiffLevel.EXTREME;
            DiffLevel minPrec = DiffLevel.EXTREME;
            for (int row = 0; row < size; row++) {
              WeatherRecord weatherRecord = forecasts.get(row);
              double temp = cursor.getDouble(cursor.getColumnIndex("temp"));
              int code = cursor.getInt(cursor.getColumnIndex("weather_id"));
              // Both sides compare rain plus snow as one precipitation amount.
              double rain = cursor.getDouble(cursor.getColumnIndex("rain_mm"))
                  + cursor.getDouble(cursor.getColumnIndex("snow_mm"));
              minTemp = DiffLevel.values()[Math.min(minTemp.ordinal(),
                  ForecastAccuracy.tempDifference(weatherRecord.temperature, temp)
                      .ordinal())];
              minCode = DiffLevel.values()[Math.min(minCode.ordinal(),
                  ForecastAccuracy.codeDifference(weatherRecord.iconCode, code).ordinal())];
              minPrec = DiffLevel.values()[Math.min(minPrec.ordinal(), ForecastAccuracy
                  .precipDifference(weatherRecord.rain + weatherRecord.snow, rain)
                  .ordinal())];
            }
            int provider = cursor.getInt(cursor.getColumnIndex("source"));
            long start = cursor.getLong(cursor.getColumnIndex("date_set"));
            // Lead time in whole hours; integer division truncates, so 90 minutes counts as 1
            // hour.
            long diff = (cursor.getLong(cursor.getColumnIndex("date_for")) - cursor
                .getLong(cursor.getColumnIndex("date_set"))) / DateUtils.HOUR_IN_MILLIS;
            // The key and provider come from the stored row, not from the forecasts it was
            // compared with.
            storeStat(statsToStore, provider, place, start, (double) diff, minCode, minTemp,
                minPrec);
          } while (cursor.moveToNext());
        }
      } finally {
        if (cursor != null)
          cursor.close();
        cursor = null;
      }
    }
    if (!statsToStore.isEmpty()) {
      for (StatsRecord rec : statsToStore.values())
        allVals.add(rec.toContentValues());
    }
    // One row per distinct record key gathered across all places.
    if (!statsToStore.isEmpty()) {
      this.context.getContentResolver().bulkInsert(
          Uri.withAppendedPath(DBContentProvider.contentUri, "insert_stats_bulk"),
          allVals.toArray(new ContentValues[allVals.size()]));
    }
    // clean up stored hourly and current data
    boolean hasNewStats = !statsToStore.isEmpty();
    if (hasNewStats)
      statsToStore.clear();
    String sources = null;
    // Fills a to f in order; b is a cutoff six hours before this call began, and f joins the two
    // forecast types with "|".
    String[] deleteArgs = new String[] { Long.toString(-1),
        Long.toString(now - 21600000L), Double.toString(-1.0),
        Double.toString(-1.0), sources, ForecastType.PER_HOURS + "|" + ForecastType.CURRENT,
    };
    // Runs on every call with a non-null map, whether or not stats were inserted.
    this.context.getContentResolver().delete(
        Uri.withAppendedPath(DBContentProvider.contentUri, "delete_meteodata"),
        "a=? AND b=? AND c=? AND d=? AND e=? AND f=?",
        deleteArgs);
    return hasNewStats;
  }
}
