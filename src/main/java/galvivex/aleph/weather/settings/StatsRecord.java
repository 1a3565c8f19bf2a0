/*
 * Holds forecast accuracy tallies for one location, source and time period: three arrays of
 * counts, indexed by StatsUpdater.DiffLevel, for codes, temperatures and precipitation. Records
 * are read and written through DBContentProvider, using "get_stats" and "update_stats" URIs under
 * its content URI. The counts are stored as a single text value in the form
 * "c0=3;c1=0;...;t0=...;p0=...;". serializeValue writes this form and parseInto reads it. The
 * context constructor loads the stored counts at once. loadRecords instead builds records from
 * query rows and indexes them by makeKey. Callers then use increment or merge and finally save.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.HashMap;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.stats.StatsUpdater;

public class StatsRecord {
	public enum CountKind {
		CODES, TEMPS, PRECIPITATIONS
	}
	/**
	 * Each array has one slot per DiffLevel value, in ordinal order.
	 */
	public int[] codeCounts, tempCounts, precipCounts;
	private int period, source;
	private double lon, lat;
	private long dateStart;
	private StatsUpdater.Period type;
	/**
	 * Only the seven-argument constructor sets this field, so load and save need a record built
	 * with that constructor.
	 */
	private Context context;
	
	public StatsRecord()
	{
		codeCounts = new int[StatsUpdater.DiffLevel.values().length];
		tempCounts = new int[StatsUpdater.DiffLevel.values().length];
		precipCounts = new int[StatsUpdater.DiffLevel.values().length];
	}
	public StatsRecord( Context context, int source, double lon, double lat, long date, StatsUpdater.Period type, StatsUpdater.Range period  )
	{
		this.context = context;
		this.source = source;
		this.lon = lon;
		this.lat = lat;
		// Normalises the date to the start of its period, so any timestamp inside the same week,
		// month or year maps to the same stored row.
		this.dateStart = WeatherUnits.startOfPeriod(date, type);
		this.type = type;
		this.period = period.getHours();
		codeCounts = new int[StatsUpdater.DiffLevel.values().length];
		tempCounts = new int[StatsUpdater.DiffLevel.values().length];
		precipCounts = new int[StatsUpdater.DiffLevel.values().length];
		load();
	}
	private StatsRecord( Cursor cursor )
	{
		// With a null cursor, every field stays at its default and the count arrays stay null.
		if( cursor != null ) {
			this.source = cursor.getInt(cursor.getColumnIndex("source"));
			this.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
			this.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			this.dateStart = cursor.getLong(cursor.getColumnIndex("date_start"));
			this.type = StatsUpdater.Period.values()[cursor.getInt(cursor.getColumnIndex("type"))];
			this.period = cursor.getInt(cursor.getColumnIndex("period"));
			codeCounts = new int[StatsUpdater.DiffLevel.values().length];
			tempCounts = new int[StatsUpdater.DiffLevel.values().length];
			precipCounts = new int[StatsUpdater.DiffLevel.values().length];
			String ccs = cursor.getString(cursor.getColumnIndex("value"));
			loadValue(ccs);
		}
	}

	private int hashLong( long x ) {
		// Folds the high 32 bits into the low 32 bits with XOR, the same way Long.hashCode does.
		return (int)(x ^ (x >>> 32));
	}

	public static String makeKey( int source, double lon, double lat, long dateStart, int period, StatsUpdater.Period type ) {
		// The start is normalised again here, so a key built from any time in the period matches
		// the key of a loaded record. The parts are joined with no separator.
		long ds = WeatherUnits.startOfPeriod(dateStart, type);

		return Integer.toString(source) + Double.toString(lon) + Double.toString(lat) + Long.toString(ds) + Integer.toString(period) + Integer.toString(type.ordinal());
	}

	/* Load stats records of the current and previous periods for a location */
	public static HashMap<String, StatsRecord> loadRecords( Context context, double lon, double lat ) 
	{
		HashMap<String, StatsRecord> map = new HashMap<String, StatsRecord>(0);
		
		long now = System.currentTimeMillis();
		// The query asks for the current week, month and year, and also for the previous week and
		// the previous month. The previous week is found by stepping back seven days from the
		// start of this week. The previous month is found by stepping back one month from the
		// start of this month.
		long dsWeek = WeatherUnits.startOfPeriod(now, StatsUpdater.Period.WEEK);
		long dsMonth = WeatherUnits.startOfPeriod(now, StatsUpdater.Period.MONTH);
		long dsYear = WeatherUnits.startOfPeriod(now, StatsUpdater.Period.YEAR);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dsWeek);
		c.add(Calendar.DAY_OF_MONTH, -7);
		long dsWeek2 = WeatherUnits.startOfPeriod( c.getTimeInMillis(), StatsUpdater.Period.WEEK );
		c.setTimeInMillis(dsMonth);
		c.add(Calendar.MONTH, -1);
		long dsMonth2 = WeatherUnits.startOfPeriod( c.getTimeInMillis(), StatsUpdater.Period.MONTH );
		
		Cursor cursor = null;
		try {
	        // The selection arguments are passed in the order a, b, c, e, f for the five period
	        // starts, then h for latitude and i for longitude.
	        cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_stats"), null,
	        		"a=? AND b=? AND c=? AND e=? AND f=? AND h=? AND i=?", 
	                new String[] { Long.toString(dsWeek), Long.toString(dsMonth), 
	        			Long.toString(dsYear), Long.toString(dsWeek2), Long.toString(dsMonth2), Double.toString(lat), Double.toString(lon) }, null);
	        if( cursor != null && cursor.moveToFirst() ) {
	            do {
	            	StatsRecord record = new StatsRecord( cursor );
	            	map.put( makeKey(record.source, record.lon, record.lat, record.dateStart, record.period, record.type), record );
	            }
	            while (cursor.moveToNext());
	        }
		}
		catch(Throwable t) {
			// Any failure is logged, and the map returned may hold only the rows read before the
			// error.
			WeatherApplication.logError("WeatherStatsRecord", "gs4l", t);
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return map;
	}

	private boolean loadValue( String s ) 
	{
		return parseInto( this, s ); 
	}
	private static boolean parseInto( StatsRecord record, String s ) 
	{
		if( s == null || s.length() == 0 ) {
			return false;
		}
		
		String[] parts = s.split(";");
		try {
			for( String part : parts ) {
				// The index is one character after the letter. For example, "t2=7" gives position
				// 2 and sets tempCounts[2] to 7. Parts whose third character is not "=" are
				// skipped.
				int pos = Integer.parseInt(part.substring(1, 2));
				if( part.substring(2, 3).equals("=") ) {
					if( part.startsWith("c") ) {
						int count = Integer.parseInt( part.substring(3) );
						record.codeCounts[pos] = count;				
					}
					else if( part.startsWith("t") ) {
						int count = Integer.parseInt( part.substring(3) );
						record.tempCounts[pos] = count;					
					}
					else if( part.startsWith("p") ) {
						int count = Integer.parseInt( part.substring(3) );
						record.precipCounts[pos] = count;					
					}
	
				}
			}
		}
		catch( Throwable t ) {
			// Counts parsed before the bad part stay in the record.
			WeatherApplication.logError("WeatherStatsRecord", "ps="+s, t);
			return false;
		}
		return true;
	}
	
	private void load()
	{
		Cursor cursor = null;
		try {
	        // The arguments are passed in this order: a for the period type ordinal, b for the
	        // start date, c for the source, e for the period hours, f for longitude and h for
	        // latitude. Only the first row is read, and if there is no row, all counts stay zero.
	        cursor = context.getContentResolver().query(
	        		Uri.withAppendedPath(DBContentProvider.contentUri, "get_stats"), new String[] { "value" },
	                "a=? AND b=? AND c=? AND e=? AND f=? AND h=?",             		
	                new String[] { Integer.toString( type.ordinal() ), Long.toString(dateStart), Integer.toString( source ), Integer.toString(period), Double.toString(lon), Double.toString(lat) }, null);
	        if( cursor != null && cursor.moveToFirst() ) {
	            String ccs = cursor.getString(cursor.getColumnIndex("value"));
	            loadValue( ccs );
	        }
		}
		catch( Throwable t ) {
			WeatherApplication.logError("WeatherStatsRecord", "lo", t);
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
	}
	private String serializeValue()
	{
		String s = "";
		for( int i = 0; i < codeCounts.length; ++i ) {
			s+= "c" + Integer.toString(i) + "=" + codeCounts[i]+";";			
		}
		for( int i = 0; i < tempCounts.length; ++i ) {
			s+= "t" + Integer.toString(i) + "=" + tempCounts[i]+";";			
		}
		for( int i = 0; i < precipCounts.length; ++i ) {
			s+= "p" + Integer.toString(i) + "=" + precipCounts[i]+";";			
		}
		return s;
	}
	public void reset()
	{
		// Loops over the DiffLevel count, which matches every array's length because each array is
		// created with that size.
		for( int i = 0; i < StatsUpdater.DiffLevel.values().length; ++i ) {
			codeCounts[i] = 0; tempCounts[i] = 0; precipCounts[i] = 0;
		}
	}
	public void increment( CountKind kind, StatsUpdater.DiffLevel value )
	{
		if( kind.equals(CountKind.CODES) ) {
			// The value's ordinal is used as the slot index. Each kind is checked separately, so
			// exactly one array is changed.
			++codeCounts[value.ordinal()];		
		}
		if( kind.equals(CountKind.TEMPS) ) {
			++tempCounts[value.ordinal()];		
		}
		if( kind.equals(CountKind.PRECIPITATIONS) ) {
			++precipCounts[value.ordinal()];		
		}
	}

	public void merge( StatsRecord other ) {
		for( int i = 0; i < StatsUpdater.DiffLevel.values().length; ++i ) {
			// Adds the other record's counts slot by slot without checking that its key matches
			// this record's key.
			codeCounts[i] += other.codeCounts[i];
			tempCounts[i] += other.tempCounts[i];
			precipCounts[i] += other.precipCounts[i];
		}
	}

	public ContentValues toContentValues() {
		String ccs = serializeValue();
		
		ContentValues values = new ContentValues();
		values.put( "type", type.ordinal() );
		values.put( "date_start", dateStart );
		values.put( "source", source );
		values.put( "lon", lon );
		values.put( "lat", lat );
		values.put( "period", period );
		values.put( "value", ccs );
		
		return values;
	}
	public void save() 
	{
		ContentValues values = toContentValues();
		
		// The update has no selection, so the provider must find the row from the values
		// themselves.
		context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_stats"), values, null, null );
		
	}
	public int total() {
		int tot = 0;
		// Sums only the code counts and not the temperature or precipitation counts.
		for( int x : codeCounts ) {
			tot += x;
		}
		return tot;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatsRecord other = (StatsRecord) obj;
		// Compares only the identity fields used in makeKey, not the counts. Two records for the
		// same place and period are equal even when their tallies differ.
		return other.source == source && other.lon == lon && other.lat == lat && other.dateStart == dateStart && other.period == period && other.type.ordinal() == type.ordinal(); 
	}
	@Override
	public int hashCode() {
	      final int prime = 31;
	      // Combines the same fields as equals in a fixed order, with each step multiplied by 31.
	      return prime * (prime * (prime * (prime * (prime * (prime + source) + hashLong( Double.doubleToLongBits(lon)) ) + hashLong( Double.doubleToLongBits(lat)) ) + hashLong(dateStart) ) + period ) + type.ordinal();
	}
}
