/*
 * Holds one saved weather location: coordinates, elevation, time zone, location type, name,
 * weather sources, nearby stations and update options. It loads from a cursor row and writes back
 * through the content provider. Each setter records a key in changedKeys, and saveToProvider sends
 * only those fields, then clears the set. Both constructors clear changedKeys at the end, so a
 * place that was just loaded or built counts as unchanged. Sources and stations are stored as
 * delimited strings, and each parse method here pairs with a serializer: setSourcesFromString with
 * getSourcesString, setStationsFromString with getStationsString.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.geo.lookup.TimezoneProvider;

public class Place {

	private double latitude;
	private double longitude;
	private double elevation;
	private String timeZoneId;
	private LocationType locationType;
	private String name;
	
	/**
	 * Zero means no station is set; getStationsString returns null while primaryStationId is 0.
	 */
	private long primaryStationId = 0, secondaryStationId = 0;
	private Map <String,Station2> stations = null; //station ID, station
	private Set<String> sources = null;
	private Set<String> currentSources = null;
	/**
	 * Time of the last source merge, in milliseconds; it is stored in the sources string as UPDT=
	 * and skipped there when 0.
	 */
	private long sourcesUpdateTime = 0;
	private UpdateOptions options = null;
	
	/**
	 * id is -1 until the place is stored; saveToProvider uses that value to decide whether to
	 * insert a new row or update one.
	 */
	private int id, sortId;	
	/**
	 * Keys used by saveToProvider's switch: coords, mamsl, name, ws, opts, src, tz, s_id, type.
	 */
	private Set<String> changedKeys;
	public boolean hasChanges = false;
	public boolean locked = false;
	public boolean enabled = false;
	// set per update run by MeteoProviderManager: current data is due / sources were refreshed
	public boolean currentDue = false;
	public boolean sourcesRefreshed = false;
	/**
	 * Cached zone built whenever the zone id is set. For PHONE_LOCATION_AUTO_TZ it holds the
	 * device offset from when it was built.
	 */
	private TimeZone timeZone;

	public Place(Cursor cursor){
		if(cursor == null || cursor.getCount() == 0 || cursor.isClosed())
			throw new IllegalArgumentException("invalid_cursor");
	
		changedKeys = new HashSet<String>();
		// Coordinates go in before sources. In a constructor the old coordinates are 0,0, so a
		// place far from there makes setCoordinates clear the sources; loading them afterwards
		// keeps them.
		setCoordinates(
				cursor.getDouble(cursor.getColumnIndex("lat")), 
				cursor.getDouble(cursor.getColumnIndex("lon")));
		elevation = cursor.getDouble(cursor.getColumnIndex("MAMSL"));
		timeZoneId = cursor.getString(cursor.getColumnIndex("tz"));
		// The type column holds the enum ordinal, so reordering LocationType would misread stored
		// rows.
		locationType = LocationType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
		// Set after locationType, so a phone-located place with an automatic zone takes the
		// phone's offset; tz must not be null.
		timeZone =TimeZone.getTimeZone(getTimeZoneId());
		name = cursor.getString(cursor.getColumnIndex("name"));
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		sortId = cursor.getInt(cursor.getColumnIndex("sortid"));
		setSourcesFromString(cursor.getString(cursor.getColumnIndex("sources")));
		setStationsFromString(cursor.getString(cursor.getColumnIndex("pws")));
		String val = cursor.getString(cursor.getColumnIndex("options"));
		// When the options column is null, options stays null, and getSourcesFor and
		// getOptionsText return null.
		if(val != null)
			setOptions(new UpdateOptions(val));
		changedKeys.clear();
	}

	public Place(String name, double latitude, double longitude, double elevation, String tzId, LocationType type){
		changedKeys = new HashSet<String>();
		setCoordinates(latitude, longitude);
		this.elevation = elevation;
		this.locationType = type;
		this.name = name;
		this.timeZoneId = tzId;
		timeZone =TimeZone.getTimeZone(getTimeZoneId());
		// -1 marks a place that has not been stored yet; see saveToProvider.
		id = sortId = -1;
		setSourcesFromString(null);
		setStationsFromString((String)null);
		changedKeys.clear();
	}

	public enum LocationType{
		COORDS_AUTO_TZ,  //lat,lon, GMT = lon/15
		COORDS_MANUAL_TZ,  //lat,lon, manual GMT offset
		PHONE_LOCATION_AUTO_TZ,
		PHONE_LOCATION_MANUAL_TZ
	}
	
	private String[] splitCommaList(String str){
		return str.split("\\s*,\\s*");
	}
	/**
	 * Returns the offset in seconds. A phone place with an automatic zone uses the device's
	 * current offset. Any other place uses whole hours from longitude, truncated toward zero: lon
	 * 37.6 gives 2 hours, 7200; lon -74 gives -4 hours, -14400.
	 */
	private int computeUtcOffset(){
		if(getLocationType() == LocationType.PHONE_LOCATION_AUTO_TZ)
			return TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
		return (int)(getLongitude()/15)*3600;
	}	
	public double getLatitude() {
		return latitude;
	}
	public String getOptionsText(Context ctx){
		if(options != null && !options.isDefault())
			return options.toPlaceString(ctx);
		return null;
	}
	//return null if not found
	public String findSource(WeatherProvider src, boolean exact){
		if(sources != null){
			if(sources.size() == 0)
				return null;
			for(String key : sources){
				if(Station2.matchesType(src,key))
					return Station2.labelFromKey(key);
				if(!exact && key.equals(src.name()))
					return key;
			}
		}
		return null;
		
	}
	/**
	 * Returns the options' disabled current or disabled daily provider set, or null without
	 * options.
	 */
	public Set<WeatherProvider>  getSourcesFor(ForecastType type){
		if(options == null)
			return null;
		return ForecastType.CURRENT == type ? options.disabledCurrentSources : options.disabledDailySources;
	}
	public void setElevation(double elevation) {
		// Values at or below -1000 become the sentinel -1000, which getElevation reports as 0;
		// others are rounded to one decimal.
		this.elevation = elevation > -1000 ? WeatherUnits.roundToPlaces(elevation, 1) : -1000;
		changedKeys.add("mamsl");
	}
	public void setCoordinates(double lat, double lon) {
		double oldLatitude = getLatitude();
		double oldLongitude = getLongitude();
		// The int cast truncates to six decimals toward zero: 12.3456789 becomes 12.345678.
		latitude = ((int)(lat * 1e6)) / 1e6;
		longitude = ((int)(lon * 1e6)) / 1e6;
		changedKeys.add("coords");
		
		// The distance uses the untruncated new values. A move of more than 4 in
		// haversineDistance's units drops the source list, so it can be fetched again for the new
		// spot.
		if(WeatherUnits.haversineDistance(oldLongitude, oldLatitude, lon, lat, true) > 4)
			clearSources();
	}
	public void setTimeZoneOffset(float newVal) {
		try{
		// Builds a GMT±HH:MM id from decimal hours: 5.5 gives "GMT+05:30" and -3.75 gives
		// "GMT-03:45". Since the sign test is > 0, 0 gives "GMT-00:00". The value -100 stores
		// "NA", which makes the zone come from computeUtcOffset.
		timeZoneId =newVal != -100.0F ? String.format("GMT"+(newVal > 0 ? "+" : "-") + "%02d:%02d", (int)Math.abs(newVal),(int)(60*(Math.abs(newVal) - (int)Math.abs(newVal)))) :"NA";
		}catch (Throwable t){
			t.printStackTrace();
		}

		timeZone =TimeZone.getTimeZone(getTimeZoneId());
		changedKeys.add("tz");	
	}
	public void setSortId(int sortId) {
		this.sortId = sortId;
		changedKeys.add("s_id");
	}
	public void setStations(long primId, long secId, Set<Station2> stations) {
		if(this.stations == null){
			this.stations = new HashMap<String, Station2>(stations != null ? stations.size() : 0);
		}else
			this.stations.clear();
		
		if(stations != null){
			for(Station2 stat : stations){
				if(stat.isUsable())
					this.stations.put(stat.getStationId(), stat);
			}
		}
		primaryStationId = primId;
		// A secondary id of 0 leaves the previous secondary station in place.
		if(secId != 0)
			secondaryStationId = secId;
		changedKeys.add("ws");
	}
	public void setLocationType(Integer val) {
		locationType = LocationType.values()[val];
		changedKeys.add("type");
	}
	public void setName(String name) {
		this.name = name;
		changedKeys.add("name");
	}
	/**
	 * Removes every source key, current source key and station whose provider type is in
	 * bannedSources. It marks src or ws only if that collection actually shrank.
	 */
	public void removeSources(Set<WeatherProvider> bannedSources) {
		if(bannedSources == null)
			return;
		if(sources != null){
			int sizeBefore = sources.size();
			for(Iterator<String> it = sources.iterator(); it.hasNext();){
				WeatherProvider src = Station2.typeFromKey(it.next());
				if(bannedSources.contains(src)){
					it.remove();
				}
			}
			if(sizeBefore != sources.size()){
				changedKeys.add("src");
			}
		}
		if(currentSources != null){
			int sizeBefore = currentSources.size();
			for(Iterator<String> it = currentSources.iterator(); it.hasNext();){
				WeatherProvider src = Station2.typeFromKey(it.next());
				if(bannedSources.contains(src)){
					it.remove();
				}
			}
			if(sizeBefore != currentSources.size()){
				changedKeys.add("src");
			}
		}
		if(stations != null){
			int sizeBefore = stations.size();
			for(Iterator<String> it = stations.keySet().iterator(); it.hasNext();){
				WeatherProvider src = Station2.typeFromKey(it.next());
				if(bannedSources.contains(src)){
					it.remove();
				}
			}
			if(sizeBefore != stations.size()){
				changedKeys.add("ws");
			}
		}		
	}
	/**
	 * Stores the set as the disabled current or daily providers, creating default options if
	 * needed. It marks opts only when the value differs; null replacing null counts as no change.
	 */
	public void setSourcesFor(Set<WeatherProvider> sources, ForecastType type){
		if(options == null)
			options = new UpdateOptions((String)null);
		boolean changed;
		if(ForecastType.CURRENT == type){
			changed = options.disabledCurrentSources != null && !options.disabledCurrentSources.equals(sources) || options.disabledCurrentSources == null && sources != null;
			options.disabledCurrentSources = sources;
		}
		else{
			changed = options.disabledDailySources != null && !options.disabledDailySources.equals(sources) || options.disabledDailySources == null && sources != null;
			options.disabledDailySources = sources;
		}
		if(changed){
			changedKeys.add("opts");
		}
	}
	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
		changedKeys.add("type");
	}
	public void setOptions(UpdateOptions options) {
		this.options = options;
		changedKeys.add("opts");
	}
	public void setAutoTimeZone(boolean val){
		if(usesPhoneLocation() != val){
			// Keeps the auto/manual half of the type and switches only the phone half:
			// COORDS_AUTO_TZ with val true becomes PHONE_LOCATION_AUTO_TZ.
			setLocationType(isAutoType() ? (val ? LocationType.PHONE_LOCATION_AUTO_TZ : LocationType.COORDS_AUTO_TZ) : (val ? LocationType.PHONE_LOCATION_MANUAL_TZ : LocationType.COORDS_MANUAL_TZ));
			changedKeys.add("type");
		}
	}
	public double getLongitude() {
		return longitude;
	}
	public void setTimeZoneId(String tzId) {
		// A null id or the same id leaves the zone and changedKeys untouched.
		if(tzId != null && !tzId.equals(this.timeZoneId)){
			this.timeZoneId = tzId;
			timeZone =TimeZone.getTimeZone(getTimeZoneId());
			changedKeys.add("tz");
		}
	}


	/**
	 * Returns false and writes nothing when no key changed. An existing row is addressed by
	 * loc_id. A new one always carries lat, lon and type, so the coords and type cases skip them.
	 * The keys are cleared after the update call.
	 */
	public boolean saveToProvider(Context ctx){
		if(changedKeys.isEmpty())
			return false;
		boolean isNew = false;
		ContentValues cv = new ContentValues();
		if(id != -1)
			cv.put("loc_id", id);
		else{
			cv.put("lat", latitude);
			cv.put("lon", longitude);
			cv.put("type", locationType.ordinal());
			isNew = true;
		}
		for(String key : changedKeys){
			switch(key){
			case "coords":
				if(!isNew){
					cv.put("lat", latitude);
					cv.put("lon", longitude);
				}
				break;
			case "mamsl":
				cv.put("mamsl", elevation);
				break;
			case "name":
				cv.put("name", name);
				break;
			case "ws":
				cv.put("ws", getStationsString());
				break;
			case "opts":
				cv.put("opts", getOptionsText(ctx));
				break;
			case "src":
				cv.put("src", getSourcesString());
				break;
			case "tz":
				cv.put("tz", timeZoneId);
				break;
			case "s_id":
				cv.put("s_id", sortId);
				break;
			case "type":
				if(!isNew)
					cv.put("type", locationType.ordinal());
				break;
			}
		}

		ctx.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_location"), cv, null, null);
		changedKeys.clear();
		return true;
	}
	/**
	 * Returns true only if the resulting set differs from the previous one. Even so, it always
	 * stamps the update time and marks src.
	 */
	public boolean mergeSources(Set<String> sources) {
		if(sources == null  )
			return false;
		
		// Incoming sources win. An existing source is kept only if no incoming entry has the same
		// suffix-stripped form.
		Set<String> merged = new HashSet<String>(sources);
		//add only the missing provider sources to this
		if(this.sources == null){
			this.sources = merged;
			sourcesUpdateTime =System.currentTimeMillis();
			changedKeys.add("src");
			return true;
		}
		for(String src : this.sources){
			String stripped = WeatherProvider.stripSuffix(src);
			boolean found = false;
			for(Iterator<String> it = merged.iterator(); it.hasNext();){
				String val = it.next();
				// Empty incoming entries are logged and skipped for matching, but they stay in
				// merged.
				if(val == null || val.length() == 0){
					Log.e(Place.class.getSimpleName(), "invalid_source_update for " +getName());
					continue;
				}
				val = WeatherProvider.stripSuffix(val);
				if(val.equals(stripped)){
					found = true;
					break;
				}
			}
			if(!found)
				merged.add(src);
		}
		Set<String> previous = this.sources;
		this.sources = merged;
		changedKeys.add("src");
		sourcesUpdateTime =System.currentTimeMillis();
		if(merged.equals(previous))
			return false;
		return true;
	}
	public String getName() {
		return name;
	}
	//format: primaryId|secondaryId|station|station...
	public void setStationsFromString(String str) {
		if(this.stations != null){
			this.stations.clear();
			changedKeys.add("ws");
		}
		if(str == null || str.length() == 0){
			changedKeys.add("ws");
			return;
		}
		try{
			String[] split = str.split("\\|");
			try{
				primaryStationId = Long.parseLong(split[0]);
				secondaryStationId = split.length > 1 ? Long.parseLong(split[1]) : 0;
			}catch(Throwable t){
				t.printStackTrace();
				Log.e("Place", "ws_str_error=" + str);
			}
			String[] stationStrings = Arrays.copyOfRange(split, 2, split.length);
			this.stations = new HashMap<String, Station2>(stationStrings.length);
			for(String st : stationStrings){
				Station2 station = new Station2(st);
				if(station.isUsable())
					this.stations.put(station.getStationId(), station);
			}
			changedKeys.add("ws");
		}catch(Throwable t){
			t.printStackTrace();
			Log.e("Place", "ws_str_error2=" + str);
		}
	}
	/**
	 * Returns early on null or an equal set. The LinkedHashSet keeps the caller's order, which
	 * getSourcesString reproduces after CURRENT=.
	 */
	public void setCurrentSources(Set<String> compressed) {
		if(compressed == null || compressed.equals(currentSources))
			return;
		if(currentSources == null)
			currentSources = new LinkedHashSet<String>(compressed.size());
		else
			currentSources.clear();
		for(String src : compressed ){
			if(src == null || src.length() == 0){
				Log.e(Place.class.getSimpleName(), "invalid_source_curr=" + src);
				continue;
			}
			currentSources.add(src);
		}
		changedKeys.add("src");
	}

	public int getSortId() {
		return sortId;
	}

	/**
	 * Parses comma-separated entries. CURRENT=a|b fills currentSources, UPDT=n sets the update
	 * time, and anything else is a source. Null or empty input nulls both sets.
	 */
	public void setSourcesFromString(String lociSources) {
		if(currentSources != null)
			currentSources.clear();
		if(sources != null)
			sources.clear();
		if(lociSources == null || lociSources.length() == 0){
			currentSources = null;
			sources = null;
			changedKeys.add("src");
			return;
		}
		String[] split = splitCommaList(lociSources);
		Set<String> newSources = new HashSet<String>(split.length);
		Set<String> newCurrentSources = new HashSet<String>(2);
		for(String src : split){
			if(src == null || src.length() == 0){
				Log.e("Place", "invalid_sources=" + lociSources);
				continue;
			}
			if(src.startsWith("CURRENT="))
				newCurrentSources = new HashSet<String>(Arrays.asList(src.substring("CURRENT=".length()).split("\\|")));
			else if(src.startsWith("UPDT=")){
				try{
				sourcesUpdateTime = Long.parseLong(src.substring("UPDT=".length()));
				}catch(NumberFormatException ex){
					ex.printStackTrace();
				}
			}else
				newSources.add(src);
		}
		// The earlier clear() calls already emptied the old sets, so an input made only of UPDT
		// leaves them empty rather than replacing them.
		if(!newSources.equals(sources) || !newCurrentSources.equals(this.currentSources)){
			changedKeys.add("src");
			currentSources = newCurrentSources;
			sources = newSources;
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Equality and hashCode both depend only on latitude, longitude and type, so name, id and
	 * sources do not affect either.
	 */
	public boolean equals(Object other){
		return other instanceof Place && ((Place)other).latitude == latitude && ((Place)other).longitude == longitude && ((Place)other).getLocationType() == locationType;
	}
	public LocationType getLocationType() {
		return locationType;
	}
	public String getTimeZoneId() {
		// A phone place with an automatic zone, or the id "NA", gets a GMT id built from
		// computeUtcOffset instead of the stored one.
		return getLocationType() == LocationType.PHONE_LOCATION_AUTO_TZ || timeZoneId.equals("NA")
				? TimezoneProvider.formatGmtOffset(TimezoneProvider.secondsToHours(computeUtcOffset()))
				: timeZoneId;
	}
	public TimeZone getTimeZone(){
		if(this.timeZone == null)
			this.timeZone = TimeZone.getTimeZone(getTimeZoneId());
		return this.timeZone;
	}
	public int hashCode() {
		return (Double.toString(latitude) + Double.toString(longitude) + Integer.toString(locationType.ordinal())).hashCode();
	}
	public float getTimeZoneOffset() {
		// Only the nine-character GMT±HH:MM form made by setTimeZoneOffset is parsed. Other ids
		// fall back to computeUtcOffset, and a parse result of -100 becomes 0.
		if(getLocationType().equals(LocationType.PHONE_LOCATION_AUTO_TZ) || timeZoneId.equals("NA") || timeZoneId.length() != 9)
			return  TimezoneProvider.secondsToHours(computeUtcOffset());
		float offs = TimezoneProvider.parseOffset(timeZoneId);
		return offs == -100.0F ? 0.0F : offs;
	}
	
	public double getElevation() {
		return elevation == -1000 ? 0 : elevation;
	}
	public String getStationsString(){
		if(primaryStationId == 0)
			return null;
		String ret = "";
		if(stations != null)
			for(Station2 st: stations.values())
				ret += "|" + st.serialize();
		// Output mirrors setStationsFromString, for example "5|7|<station>|<station>", with
		// stations in map order.
		return Long.toString(primaryStationId) + "|" + Long.toString(secondaryStationId) + ret;
	}
	public Map <String,Station2> getStationMap(){
		// Returns a copy, or null rather than an empty map.
		return stations != null && !stations.isEmpty() ? new HashMap<String,Station2>(stations) : null;
	}
	public Set<Station2> getStationSet(){
		return stations != null && !stations.isEmpty() ? new HashSet<Station2>(stations.values()) : null;
	}
	public long getPrimaryStationId() {
		return primaryStationId;
	}
	public long getSecondaryStationId() {
		return secondaryStationId;
	}

	/**
	 * Example: sources {A,B}, current {C}, time 5 give "A,B,CURRENT=C,UPDT=5", with source order
	 * taken from the set. Empty parts and their commas are left out.
	 */
	public String getSourcesString(){
		String ret = "";
		if(sources != null){
			for(String src : sources){
				ret +=(ret.length() == 0 ? "" : ",")+ src;
			}
		}
		if(currentSources != null){
			String cur = "";
			for(String src : currentSources)
				cur += (cur.length() == 0 ? "" : "|") + src;
			if(cur.length() != 0)
				ret += (ret.length() == 0 ? "" : ",") + "CURRENT=" + cur;
		}
		if(sourcesUpdateTime != 0)
			ret += (ret.length() == 0 ? "" : ",") +"UPDT=" + Long.toString(sourcesUpdateTime);
		return ret;
	}
	public Set<WeatherProvider> getSourceSet() {
		Set<WeatherProvider> ret = null;
		if(sources != null)
			for(String src : sources){
				if(ret == null )
					ret = new HashSet<WeatherProvider>();
				// Each key is mapped to its provider type, so several keys of one type collapse
				// into one entry.
				ret.add(Station2.typeFromKey(src));
			}
		return ret;
	}

	//ret never null 
	public Set<String> getCurrentSources() {
		// When unset, it fills in AUTO without marking src, so nothing is saved for this alone;
		// callers get a copy.
		if(currentSources == null){
			currentSources = new HashSet<String>(1);
			currentSources.add(WeatherProvider.AUTO.name());
		}
		return new HashSet<String>(currentSources);
	}
	public  void clearSources(){
		sources = null;
		changedKeys.add("src");
	}
	public long getSourcesUpdateTime() {
		return sourcesUpdateTime;
	}
	public boolean isAutoType() {
		LocationType type = getLocationType();
		return !type.equals(LocationType.COORDS_MANUAL_TZ) && 
				!type.equals(LocationType.PHONE_LOCATION_MANUAL_TZ);
	}
	public boolean usesPhoneLocation() {
		LocationType type = getLocationType();
		return !type.equals(LocationType.COORDS_AUTO_TZ) && 
				!type.equals(LocationType.COORDS_MANUAL_TZ);
	}
	//returns null if none
	public Set<String> getAutoSources() {
		Set<String> ret = null;
		for(String src : getCurrentSources()){
			if(Station2.hasType(src)){
				if(ret == null)
					ret = new HashSet<String>();
				ret.add(src);
			}
		}
		if(sources != null){
			for(String ps : sources){
				if(Station2.hasType(ps)){
					if(ret == null)
						ret = new HashSet<String>();
					ret.add(ps);
				}
			}
		}
		return ret;
	}
	public UpdateOptions getOptions(){
		return options;
	}
	public void clearChangedKeys(){
		changedKeys.clear();
	}
}
