/*
 * Fetches current conditions, hourly and daily forecasts and lists of nearby personal stations
 * from a JSON weather web API, and converts them into WeatherRecord and ForecastRecord entries in
 * a DataBuffer. The mode, API key and enabled flag are stored as one pipe-separated string under
 * generic-storage key 150 and are read in the constructor; the mode decides which endpoints
 * getEndOffset requests. Every request runs in a retry loop that first checks getRemainingWait and
 * then calls recordRequest, which keeps a comma-separated list of request timestamps under key
 * 103, so a request waits while ten timestamps fall within the last sixty seconds. In CUMULUS mode
 * parseHourly must run before parseDaily, because it sets lastForecastTime, which parseDaily uses
 * to skip days already covered by hourly data.
 */
package galvivex.aleph.weather.meteo.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastRecord;
import galvivex.aleph.weather.settings.ForecastRecord.ValueType;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Place.LocationType;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.Station2.StationType;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.json.JSONArray;
import org.json.JSONObject;

public class WundergroundProvider extends AbstractMeteoProvider {
	private static final String API_PREFIX="http://api.wunderground.com/api/"; 
	/**
	 * Stays empty when no settings are stored; an empty key makes every fetching method return its
	 * failure code before any request is made.
	 */
	private String apiKey="";
	/**
	 * NONE disables fetching in the same way as an empty key; the other values choose the endpoint
	 * combination in getEndOffset.
	 */
	private Mode mode=Mode.NONE;
	public enum Mode {
		NONE,STRATUS,CUMULUS,ANVIL;
	}
	// requests out of the per-minute limit of 10 that are left unused when updating stations
	public static int throttleReserve=4;
	/**
	 * Timestamp of the last daily record built from hourly data; zero means parseDaily keeps every
	 * day it receives.
	 */
	private long lastForecastTime=0;
	
	public WundergroundProvider(Context context) {
		super(context,WeatherProvider.WUD);
		
		// When nothing is stored or the stored text is rejected, the fields keep their defaults of
		// empty key and NONE.
		Settings s=loadSettings(context);
		if (s!=null) {
			mode=s.getMode();
			apiKey=s.getApiKey();
		}
	}
	
	/**
	 * Holds the three values decoded by parseSettings; flag is the enabled switch that
	 * isConfigured checks.
	 */
	public static class Settings {
		private String apiKey;
		private Mode mode;
		private boolean flag;
		
		public Settings(String apiKey,Mode mode,boolean flag) {
			this.apiKey=apiKey;
			this.mode=mode;
			this.flag=flag;
		}
		
		public boolean isEnabled() {
			return flag;
		}
		public String getApiKey() {
			return apiKey;
		}
		public Mode getMode() {
			return mode;
		}
	}	
	
	/**
	 * Produces "MODE|key|flag", for example "CUMULUS|abc|true"; the key must not contain a pipe,
	 * because parseSettings splits on it.
	 */
	public static String serialize(Mode mode,String key,boolean flag) {
		return mode.name()+"|"+key+"|"+Boolean.toString(flag);
	}
	
	/**
	 * Needs at least two parts and a non-empty key, otherwise returns null. A missing third part
	 * leaves the flag true, so "STRATUS|abc" counts as enabled. An unknown mode name makes
	 * Mode.valueOf throw IllegalArgumentException.
	 */
	public static Settings parseSettings(String value) {
		String parts[]=value.split("\\|");
		if (parts.length>=2 && parts[1].length()!=0) {
			Mode mode=Mode.valueOf(parts[0]);
			boolean flag=true; 
			if (parts.length>=3)
				flag=Boolean.parseBoolean(parts[2]);
			return new Settings(parts[1], mode, flag);
		}
		return null;
	}
	
	public static Settings loadSettings(Context context) {
		// Blank or whitespace-only stored text is treated the same as no settings.
		String settings = ProviderQueries.getStoredValue(context, 150);
		if (settings!=null && settings.trim().length()>0) {
			return parseSettings(settings);
		}
		return null;
	}

	/**
	 * Writes to the same key 150 that loadSettings reads, using the same format that parseSettings
	 * decodes.
	 */
	public static void saveSettings(Context context,Mode mode,String key,boolean flag) {
		ContentValues values = new ContentValues();
		values.put("value", serialize(mode,key,flag));
		context.getContentResolver().update(
				Uri.withAppendedPath(DBContentProvider.contentUri,
						"generic_storage_bykey"),
				values, "key=?", new String[] { Integer
						.toString(150) });
	}
	
	/**
	 * True only when settings exist, the mode is not NONE, the key is non-empty and the flag is
	 * set.
	 */
	public static boolean isConfigured(Context context) {
		Settings s=loadSettings(context);
		if (s!=null && !s.getMode().equals(Mode.NONE) && s.getApiKey().length()!=0 && s.isEnabled())
			return true;
		return false;
	}
	
	@Override
	ValueHolder buildModel(Place location, DataBuffer existing) {
		ValueHolder h=new ValueHolder();
		// index carries the getEndOffset status code; the label is set only on success (0).
		h.index=getEndOffset(location,existing);
		if (h.index==0) {
			h.label=info.name();
		}
		return h;
	}
	
	@Override
	boolean parseEntries(Map<String, Station2> entries,DataBuffer buffer) {
		boolean success=false;
		
		if (apiKey==null || apiKey.length()==0)
			return false;
		if (mode.equals(Mode.NONE))
			return false;

		int updated=0;
		// The stations chosen for the place (manual) come first, so the per-minute share reaches them.
		List<Station2> ordered=new ArrayList<Station2>(entries.values());
		// Each manual station is moved to index 0 in turn, so manual stations come first, in
		// reverse order of iteration.
		for (Station2 s2:entries.values()) if (s2.manual) { ordered.remove(s2); ordered.add(0, s2); }
		for (Station2 s2:ordered) {
			if (Station2.matchesType(info, s2.getStationId())) {
				// With throttleReserve 4 the limit checked here is 6. Example: if six requests
				// fall within the last minute and the oldest was 20 s ago, delay is 40000, so the
				// user sees "retry in 40 sec." and the remaining stations are skipped after a
				// two-second pause.
				long delay=getThrottleDelay(10-throttleReserve);
				if (delay>1000) {			
					UpdateUtils.broadcastProgress(context, null,context.getString(R.string.text_Please_retry_in)+" "+Long.toString(delay/1000)+" sec.",-1);
					SystemClock.sleep(2000);
					break;
				}
				
				StationType type=s2.type;
				if (type.equals(StationType.UNKNOWN) && s2.getKey().length()==4)
					type=StationType.AIRPORT; // four-letter keys are ICAO airport codes
				// Airport keys are queried without the "pws:" prefix; all other types use it.
				String station=fetchStationJson(s2.getKey(), type);
				if (station!=null) {
					try {
						JSONObject ob=new JSONObject(station);
						// A Place is built from the station's own coordinates, and the non-empty
						// key passed as stationId makes parseCurrent store the record through
						// addToMatchingLocations.
						if (parseCurrent(ob, new Place(s2.getStationId(), s2.latitude, s2.longitude, s2.elevation, "NA", LocationType.COORDS_AUTO_TZ), s2.getKey(),buffer)==0)
							updated++;
					}
					catch (Throwable t) {
						WeatherApplication.logError("ProviderWUD", "udw", t);
					}
				}
			}
		} // for
		if (updated>0) {
			success=true;
		}
		return success;
	}
	
	@Override
	boolean isSupported(Place location) {
		if (apiKey==null || apiKey.length()==0)
			return false;
		if (mode.equals(Mode.NONE))
			return false;

		String result = null;
		// Shared retry pattern: at most two counted attempts. While throttled it sleeps 5 s, and
		// if still throttled it decrements x so the wait does not use up an attempt, which means
		// it keeps waiting until the window frees. A response of 50 characters or fewer counts as
		// a failure and is followed by a 500 ms pause; an interruption also uses up an attempt.
		for (int x = 0; x < 2;x++) {
			try {
				long s=getRemainingWait();
				if (s!=0) {
					Thread.sleep(5000);
					if (getRemainingWait()!=0) {
						x--;
						continue;
					}
				}
				result = fetchText(context, API_PREFIX + apiKey   + "/geolookup/q/"   + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()) + ".json");
				recordRequest();
				if (result != null && result.length() > 50)
					break;
				else
					Thread.sleep(500); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Set<Station2> entries=null;
		if (result!=null && result.length()>50) {
			try {
				JSONObject root=new JSONObject(result);
				// A missing location or station section counts as a failure, and entries is still
				// null at this point.
				if (root.isNull("location") || root.getJSONObject("location").isNull("nearby_weather_stations")) {
					// no stations
					// fail
					requestData(location, System.currentTimeMillis(), 0, entries);
					return false;
				}
				entries=new HashSet<Station2>();
				JSONObject stations=root.getJSONObject("location").getJSONObject("nearby_weather_stations");
				if (!stations.isNull("pws")) {
					JSONArray a=stations.getJSONObject("pws").optJSONArray("station");
					if (a!=null) {
						JSONObject ob;
						// Stops at the first index where optJSONObject returns null, which is the
						// end of the array or a non-object element.
						for (int x=0;(ob=a.optJSONObject(x))!=null;x++) {
							String id;
							double lon, lat;
							try {
								// optDouble returns NaN instead of throwing when a field is
								// absent, so such stations are still added with NaN coordinates.
								lon=ob.optDouble("lon");
								lat=ob.optDouble("lat");
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							id=ob.optString("id");
							// Stations without an id are skipped; elevation is recorded as 0.
							if (id.length()>0)
								entries.add(new Station2(StationType.PWS_GENERIC,Station2.makeKey(info,id),lat,lon,0));
						}
					}
				}
				requestData(location, System.currentTimeMillis(), 0, entries);
				return true;
				
			} catch (Throwable t) {
				WeatherApplication.logError("ProviderWUD", "uwl", t);
			}
		}
		// fail
		requestData(location, System.currentTimeMillis(), 0, entries);
		return false;
	}

	@Override
	int getStartOffset(Place location,DataBuffer existing) {
		// Only current conditions are fetched here; forecasts come from getEndOffset.
		return fetchObservations(location,existing,false);
	}
	
	@Override
	int getEndOffset(Place location,DataBuffer existing) {

		if (apiKey==null || apiKey.length()==0)
			return -1;
		if (mode.equals(Mode.NONE))
			return -1;

		String result = null;
		for (int x = 0; x < 2;x++) {
			try {
				long s=getRemainingWait();
				if (s!=0) {
					Thread.sleep(5000);
					if (getRemainingWait()!=0) {
						x--;
						continue;
					}
				}
				// STRATUS requests conditions and the daily forecast, CUMULUS conditions, hourly
				// and ten-day daily data, and ANVIL (the remaining case) conditions and ten-day
				// hourly data.
				result = fetchText(context, API_PREFIX +apiKey+(mode.equals(Mode.STRATUS)?"/conditions/forecast/q/":mode.equals(Mode.CUMULUS)?"/conditions/hourly/forecast10day/q/":"/conditions/hourly10day/q/")   + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()) + ".json");
				recordRequest();
				if (result != null && result.length() > 50)
					break;
				else
					Thread.sleep(500); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (result==null)
			return -10;
		
		try {
			JSONObject root=new JSONObject(result);
			// A -1 or -11 from parseCurrent does not stop forecast parsing.
			if (parseCurrent(root, location,"",existing)==-10) {
				return -10;
			}
			int ret1=0,ret2=0;
			if (mode.equals(Mode.STRATUS)) {
				ret2=parseDaily(root,location,existing);
			}
			else if (mode.equals(Mode.CUMULUS)) {
				lastForecastTime=0; // the hourly parser sets it again when it has data
				ret1=parseHourly(root,location,existing);
				if (ret1==-10) {
					return -10;
				}
				ret2=parseDaily(root,location,existing);
			}
			else
				ret2=parseHourly(root,location,existing);
			
			// Priority: -10 from either parser, then -1 from either, then any other non-zero daily
			// code, then the hourly code. Example: CUMULUS with hourly -2 and daily 0 returns -2;
			// with hourly -11 and daily -1 it returns -1.
			if (ret2==-10) return -10;
			if (ret1==-10) return -10;
			if (ret2==-1) return -1;
			if (ret1==-1) return -1;
			if (ret2==0 && ret1==0) return 0;
			if (ret2!=0) return ret2;
			return ret1;
			
		} catch (Throwable t) {
			WeatherApplication.logError("ProviderWUD", "dh", t);
		}
		// Reached only when parsing the response throws.
		return -11;
	}

	/**
	 * Groups hourly UVI values by calendar day in the location's time zone and returns one
	 * PER_DAYS record per day, with dataString "max|min". Example: 2, 7 and 4 on one day give
	 * "7|2". Expects records in time order, as parseHourly supplies them; a new day is detected
	 * when the day-of-month changes.
	 */
	private List<ForecastRecord> buildDailyUvi(Place location,List<ForecastRecord> uviDetails) {
		List<ForecastRecord> ret=new ArrayList<ForecastRecord>(0);
		Calendar c=Calendar.getInstance(location.getTimeZone());
		ForecastRecord day=null;
		// from starts at 100 and to at -1, so a day with no non-negative value fails the from>=0
		// && to>=0 check and is not emitted.
		int from=100,to=-1,day1=0,day2=0;
		long now=System.currentTimeMillis();

		day=new ForecastRecord(info, ForecastType.PER_DAYS, location.getLatitude(), location.getLongitude());
		for (int x=0;x<uviDetails.size();x++) {
			ForecastRecord d=uviDetails.get(x);
			// Past values and non-UVI records are ignored, so only today's remaining hours and
			// later days count.
			if (d.dateFor<now || d.type != ValueType.UVI.ordinal()) 
				continue;
			
			c.setTimeInMillis(d.dateFor);
			if (day2!=c.get(Calendar.DATE)) {
				// new day
				if (day2!=0) {
					// next day
					if (from >=0 && to >=0) {
						// Flushes the finished previous day before starting a new record for the
						// next one.
						day.dataString=Integer.toString(to)+"|"+Integer.toString(from);
						ret.add(day);
					}
					
					day=new ForecastRecord(info, ForecastType.PER_DAYS, location.getLatitude(), location.getLongitude());
				}
				
				day.type = ValueType.UVI.ordinal();
				day.dateFor=WeatherUnits.startOfDay(d.dateFor, location) ;
				day1=1;
				day2=c.get(Calendar.DATE);
				from=100;
				to=-1;
			}
			if (d.dataInt>=0) {
				from=Math.min(from, d.dataInt);
				to=Math.max(to, d.dataInt);
			}
		}
		// day1 is set once any day has started, so the last day is flushed here; an empty or
		// all-past input returns an empty list.
		if (day1!=0 && from>=0 && to >=0) {
			day.dataString=Integer.toString(to)+"|"+Integer.toString(from);
			ret.add(day);
		}
		
		return ret;
	}

	// returns <0 if fail
	private int fetchObservations(Place location,DataBuffer existing,boolean force) {

		if (apiKey==null || apiKey.length()==0)
			return -1;
		if (mode.equals(Mode.NONE))
			return -1;

		try {
			String result = collectEntries(location);
			if (result==null)
				return -10;
			JSONObject root=new JSONObject(result);
			return parseCurrent(root, location,"",existing);
		}
		catch (Throwable t) {
			WeatherApplication.logError("ProviderWUD", "cr", t);
		}
		return -11;
	}

	private String fetchStationJson(String station,StationType type) {
		// Returns the raw text, which may still be null or short after both attempts; parseEntries
		// skips only null.
		String result = null;
		for (int x = 0; x < 2;x++) {
			try {
				long s=getRemainingWait();
				if (s!=0) {
					Thread.sleep(5000);
					if (getRemainingWait()!=0) {
						x--;
						continue;
					}
				}
				result = fetchText(context, API_PREFIX +apiKey+"/conditions/q/"+ (type.equals(StationType.AIRPORT)?"":"pws:") +station+".json");
				recordRequest();
				if (result != null && result.length() > 50)
					break;
				else
					Thread.sleep(500); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private long getRemainingWait() {
		// Uses the full limit of ten, unlike parseEntries, which holds back throttleReserve
		// requests.
		return getThrottleDelay(10);
	}

	// check how much time until next request. 
	private long getThrottleDelay(int queue) {
		// Returns 0 when fewer timestamps are stored than the limit, without checking their age.
		// Otherwise it counts stamps younger than 60 s, takes the first of them (the oldest, since
		// recordRequest appends) as frameStart, and returns frameStart+60000-now once the count
		// reaches the limit. Example: limit 10, ten recent stamps, the oldest 45 s old: returns
		// 15000 and shows a waiting message. An unparseable entry is treated as now and counts as
		// recent. Errors return 0, so no wait happens.
		try {

			String s = ProviderQueries.getStoredValue(context, 103);
			if (s!=null && s.length()>0) {
				
				String a[]=s.split(",");
				if (a.length<queue)
					return 0;
				
				long frameStart=-1;
				long n=System.currentTimeMillis();
				int count=0;
				for (String ss:a) {
					long l=n;
					try {
						l=Long.parseLong(ss);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (n-l<60000) {
						count++;
						if (frameStart==-1)
							frameStart=l;
					}
				}
				long delay= (frameStart+60000-n);
				// The waiting message is shown only for the full limit of ten, not for the reduced
				// limit used in parseEntries.
				if (count>=queue && delay>1000 && queue==10) {
					UpdateUtils.broadcastProgress(context, null,context.getString(R.string.text_Waiting)+"("+Long.toString(delay/1000)+context.getString(R.string.text_seconds_short)+")",-1);
				}
				if (count<queue)
					return 0;
				return delay;
			}
		
		}
		catch (Throwable t) {
			WeatherApplication.logError("ProviderWUD", "gd", t);
		}
		return 0;
	}
	
	// put request time stamp into the generic storage
	// then try to remove the obsolete entries not to bloat the line 
	private void recordRequest() {
		// Keeps only parseable stamps younger than 60 s and appends the current time, so the list
		// stays oldest-first, which getThrottleDelay relies on.
		try {

			String s = ProviderQueries.getStoredValue(context, 103);
			String gen="";
			long now=System.currentTimeMillis();
			
			if (s!=null && s.length()>0) {
				String a[]=s.split(",");
				for (String ss:a) {
					try {
						long l=Long.parseLong(ss);
						if (now-l<60000) {
							gen+=(gen.length()>0?",":"")+Long.toString(l);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			gen+=(gen.length()>0?",":"")+Long.toString(now);
			ContentValues values = new ContentValues();
			values.put("value", gen);
			context.getContentResolver().update(
					Uri.withAppendedPath(DBContentProvider.contentUri,
							"generic_storage_bykey"),
					values, "key=?", new String[] { Integer
							.toString(103) });
			
		}
		catch (Throwable t) {
			WeatherApplication.logError("ProviderWUD", "su", t);
		}
	}

	/**
	 * Returns -1 when current_observation is missing, -11 on an exception, and 0 otherwise, even
	 * when the record was not displayable and so was not stored.
	 */
	private int parseCurrent(final JSONObject root, final Place location, final String stationId,DataBuffer buffer) {
		try {
			if (!root.has("current_observation")) 
				return -1;
			
			JSONObject current=root.getJSONObject("current_observation");
			WeatherRecord record=new WeatherRecord(info, ForecastType.CURRENT);
			record.latitude=location.getLatitude();
			record.longitude=location.getLongitude();
			record.locationName=stationId;
			record.timeStamp=current.optLong("observation_epoch")*1000;
			// Celsius is converted to Kelvin; a missing field yields NaN.
			record.temperature=current.optDouble("temp_c")+273.15;
			record.pressure=current.optDouble("pressure_mb");
			if (!current.isNull("relative_humidity")) {
				String humidity=current.optString("relative_humidity");
				try {
					if (humidity.length()>0)
						record.humidity=Integer.parseInt(humidity.substring(0, humidity.length()-1));
				} catch (Throwable t) {
				}
			}
			// kph to m/s, for example 18 kph becomes 5 m/s.
			record.windSpeed=current.optDouble("wind_kph")/3.6;
			record.windDirection=current.optInt("wind_degrees");
			record.windGust=current.optDouble("wind_gust_kph")/3.6;

			String amountS=current.getString("visibility_km");
			// The text is checked for placeholder values before the value is read, and visibility
			// is kept only when positive.
			if (amountS.length()>0 && !amountS.equals("--") && !amountS.equals("N/A")) {
				try {
					double d = current.optInt("visibility_km")*1000;
					if (d>0) {
						record.visibility=d;
					}
				} catch (NumberFormatException e) {
				}
			}			
			
			// The condition text is tried first; the icon name is used only when the text maps to
			// 0.
			record.iconCode=conditionCode(current.optString("weather"));
			String codeS=current.optString("icon");
			if (record.iconCode==0)
				record.iconCode=conditionCode(codeS);
			
			// UV goes to the buffer as a separate CURRENT ForecastRecord stamped with the
			// observation time, not as a field of the weather record.
			if (!current.isNull("UV")) {
				int i=current.optInt("UV");
				if (i>=0) {
					ForecastRecord uvi=new ForecastRecord(info, ForecastType.CURRENT, location.getLatitude(), location.getLongitude());
					uvi.type=ValueType.UVI.ordinal();
					uvi.dateFor=record.timeStamp;
					uvi.dataInt=i;
					buffer.addData(uvi);
				}
			}
			
			String ss=current.getString("precip_1hr_metric");

			double amount_day=Double.NaN;
			if (ss.length()>0 && !ss.equals("--") && !ss.equals("N/A"))
				try {amount_day=Double.parseDouble(ss.trim());} catch (Throwable t) {}

			// limit of significance
			if (!Double.isNaN(amount_day) && amount_day>0.1 ) {
				// calc fraction for sleet 
				int conditionCode=record.iconCode;
				double ddd,sss;
				// Codes 410, 411, 630 and 631 split the amount equally; other 400s and 610/611 are
				// all snow; any other code of 300 or above is all rain. Below 300 the temperature
				// decides: within 0.05 K of 273.15 the amount is split, above is rain, below is
				// snow. The final branch is reached only when temperature is NaN. Example: 2.0 mm,
				// code 0, 275 K gives 2.0 mm of rain.
				if ((conditionCode==410 || conditionCode==411 || conditionCode==630 || conditionCode==631)) {
					sss=ddd=amount_day/2;
				}
				else if ((conditionCode>=400 && conditionCode<500) || conditionCode==610 || conditionCode==611) {
					ddd=0;
					sss=amount_day;
				}
				else if (conditionCode>=300) {
					ddd=amount_day;
					sss=0;
				}
				else if (record.temperature>273.1 && record.temperature<273.2) {
					ddd=sss=amount_day/2;
				}
				else if (record.temperature>273.15) {
					ddd=amount_day;
					sss=0;
				}
				else if (record.temperature<273.15) {
					ddd=0;
					sss=amount_day;
				}
				else {
					ddd=sss=0;
				}
				
				if (ddd>0) {
					record.rain=ddd;
				}
				if (sss>0) {
					record.snow=sss;
				}
			}
			if (record.isDisplayable()) {
	            // An empty station id stores the record under the requested location; otherwise it
	            // goes to every location matching the station key.
	            if (stationId.length()==0)
	                buffer.getLocationData(location).add(record);
	            else {
	                buffer.addToMatchingLocations(Station2.makeKey(info, stationId), record);
	            }
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return -11;
		}
		return 0;
	}
	
	/**
	 * Returns -1 when hourly_forecast is missing, -2 when no hour produced a record, -11 on an
	 * exception, and 0 otherwise. Besides the hourly records it adds UVI records, daily UVI ranges
	 * and daily records built from the hours, and sets lastForecastTime.
	 */
	private int parseHourly(final JSONObject root, final Place location,DataBuffer buffer) {
		try {
		    List<WeatherRecord> result=new ArrayList<WeatherRecord>();
            List<ForecastRecord> uviDetails=new ArrayList<ForecastRecord>();
			
			if (!root.has("hourly_forecast")) 
				return -1;
			
			JSONArray a=root.getJSONArray("hourly_forecast");
			if (a==null) {
				return -1;
			}
			
			// Runs until optJSONObject returns null; entries without FCTTIME are skipped entirely.
			for (int x=0;;x++) {
				JSONObject ob=a.optJSONObject(x);
				if (ob==null) break;

				WeatherRecord record=new WeatherRecord(info, ForecastType.PER_HOURS);
				record.latitude=location.getLatitude();
				record.longitude=location.getLongitude();
				if (!ob.isNull("FCTTIME")) {
					ob=ob.getJSONObject("FCTTIME");
					record.timeStamp=ob.optLong("epoch")*1000;
					// ob is pointed back at the hour entry after FCTTIME has been read, so the
					// following fields come from the hour rather than the time block.
					ob=a.optJSONObject(x);
					if (!ob.isNull("temp"))
						record.temperature=ob.getJSONObject("temp").optDouble("metric")+273.15;
					String s=ob.optString("icon");
					record.iconCode=conditionCode(ob.optString("condition"));
					if (record.iconCode==0)
						record.iconCode=conditionCode(s);

					if (!ob.isNull("sky"))
						record.clouds=ob.optInt("sky"); 

					if (!ob.isNull("wspd"))
						record.windSpeed=ob.getJSONObject("wspd").optDouble("metric")/3.6;
					if (!ob.isNull("wdir"))
						record.windDirection=ob.getJSONObject("wdir").optInt("degrees");
					record.humidity=ob.optInt("humidity"); 

					if (!ob.isNull("uvi")) {
						int i=ob.optInt("uvi");
						if (i>=0) {
							ForecastRecord uvi=new ForecastRecord(info, ForecastType.PER_HOURS, location.getLatitude(), location.getLongitude());
							uvi.type=ValueType.UVI.ordinal();
							uvi.dateFor=record.timeStamp;
							uvi.dataInt=i;
							uviDetails.add(uvi);
							buffer.addData(uvi);
						}
					}

					// The same rain and snow split as in parseCurrent is applied to the hourly
					// amount.
					if (!ob.isNull("qpf")) {
						String ss=ob.getJSONObject("qpf").getString("metric");
						
						double qpf=0;
						if (ss.length()>0 && !ss.equals("--") && !ss.equals("N/A"))
							try {qpf= Double.parseDouble(ss.trim());} catch (Throwable t) {}
						
						// limit of significance
						if (!Double.isNaN(qpf) && qpf>0.1) {
							// calc fraction for sleet 
							int conditionCode=record.iconCode;
							double ddd,sss;
							if ((conditionCode==410 || conditionCode==411 || conditionCode==630 || conditionCode==631)) {
								sss=ddd=qpf/2;
							}
							else if ((conditionCode>=400 && conditionCode<500) || conditionCode==610 || conditionCode==611) {
								ddd=0;
								sss=qpf;
							}
							else if (conditionCode>=300) {
								ddd=qpf;
								sss=0;
							}
							else if (record.temperature>273.1 && record.temperature<273.2) {
								ddd=sss=qpf/2;
							}
							else if (record.temperature>273.15) {
								ddd=qpf;
								sss=0;
							}
							else if (record.temperature<273.15) {
								ddd=0;
								sss=qpf;
							}
							else {
								ddd=sss=0;
							}
							
							if (ddd>0) {
								record.rain=ddd;
							}
							if (sss>0) {
								record.snow=sss;
							}
						}
					}
					record.precipProbability=ob.optInt("pop");
					if (!ob.isNull("mslp")) {
						ob=ob.getJSONObject("mslp");
						record.pressure=ob.optDouble("metric");
					}
					// Only readings above 0.1 are adjusted for the location's elevation, using the
					// hour's temperature.
					if (record.pressure>0.1)
						record.pressure=WeatherUnits.adjustPressureForAltitude(record.pressure, record.temperature, location.getElevation());
					record.normalize();
					result.add(record);
				}
			} // for
            // The earliest hour becomes the location's displayed record, added even when it is not
            // displayable; only displayable hours go into the general buffer.
            WeatherRecord displayedRecord=null;
            for (WeatherRecord wr:result) {
                if (displayedRecord==null || wr.timeStamp<displayedRecord.timeStamp)
                    displayedRecord=wr;
                if (wr.isDisplayable())
                    buffer.addData(wr);
            }
            if (displayedRecord!=null)
                buffer.getLocationData(location).add(displayedRecord);
            if (!uviDetails.isEmpty()) {
                for (ForecastRecord r:buildDailyUvi(location,uviDetails)) {
                    buffer.addData(r);
                }
            }
            
            List<WeatherRecord> forecasts=buildDailyForecasts(location,result);
            for (WeatherRecord r:forecasts) {
                buffer.addData(r);
            }
            // lastForecastTime becomes the timestamp of the last daily record, and parseDaily uses
            // it to skip days up to and including that one.
            if (forecasts.size()!=0)
                lastForecastTime=forecasts.get(forecasts.size()-1).timeStamp;
            else 
                lastForecastTime=0;
            // The empty check comes after the buffer updates, so an empty forecast still resets
            // lastForecastTime to 0.
            if (result.isEmpty()) {
                // fail
                return -2;
            }
		} catch (Throwable t) {
		    WeatherApplication.logError("ProviderWUD", "hr", t);
            return -11;
		}
		return 0;
	}

	/**
	 * Returns -1 when forecast is missing, -11 when the simpleforecast path is absent or parsing
	 * throws, and 0 otherwise. Records are added to the buffer only after the loop finishes, so an
	 * exception partway through adds no daily records.
	 */
	private int parseDaily(final JSONObject root, final Place location,DataBuffer buffer) {
		try {
			List<WeatherRecord> result=new ArrayList<WeatherRecord>();
			SunDataCache sun=new SunDataCache(context);
			
			if (root.isNull("forecast")) 
				return -1;
			
			JSONArray a=root.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
			if (a==null) {
				return -2;
			}
			
			for (int x=0;;x++) {
				JSONObject ob=a.optJSONObject(x);
				if (ob==null) break;

				if (ob.isNull("date")) 
					continue;
				
				// skip days already covered by the hourly forecast
				if (lastForecastTime!=0 && WeatherUnits.startOfDay(ob.getJSONObject("date").optLong("epoch")*1000,location)<=lastForecastTime)
					continue;
				
				WeatherRecord record=new WeatherRecord(info, ForecastType.PER_DAYS);
				record.latitude=location.getLatitude();
				record.longitude=location.getLongitude();
				if (!ob.isNull("date")) {
					// The timestamp is normalised to the start of the day in the location's time
					// zone, matching the comparison above.
					record.timeStamp=WeatherUnits.startOfDay(ob.getJSONObject("date").optLong("epoch")*1000,location);
					if (!ob.isNull("high"))
						record.dayTemp=ob.getJSONObject("high").optDouble("celsius")+273.15;
					if (!ob.isNull("low"))
						record.nightTemp=ob.getJSONObject("low").optDouble("celsius")+273.15;
					String s=ob.optString("icon");
					record.iconCode=conditionCode(ob.optString("condition"));
					if (record.iconCode==0)
						record.iconCode=conditionCode(s);
					// A single daily condition fills the mostly, best and worst fields alike.
					record.weatherIdMostly=record.iconCode;
					record.weatherIdBest=record.iconCode;
					record.weatherIdWorst=record.iconCode;
					
					record.precipProbability=ob.optInt("pop");
					// The same rain and snow split as for hourly data is applied to the all-day
					// amount.
					if (!ob.isNull("qpf_allday")) {
						String ss=ob.getJSONObject("qpf_allday").optString("mm"); 
						
						double qpf=0;
						if (ss.length()>0 && !ss.equals("--") && !ss.equals("N/A"))
							try {qpf= Double.parseDouble(ss.trim());} catch (NumberFormatException t) {}
						
						// limit of significance
						if (!Double.isNaN(qpf) && qpf>0.1) {
							// calc fraction for sleet 
							int conditionCode=record.iconCode;
							double ddd,sss;
							if ((conditionCode==410 || conditionCode==411 || conditionCode==630 || conditionCode==631)) {
								sss=ddd=qpf/2;
							}
							else if ((conditionCode>=400 && conditionCode<500) || conditionCode==610 || conditionCode==611) {
								ddd=0;
								sss=qpf;
							}
							else if (conditionCode>=300) {
								ddd=qpf;
								sss=0;
							}
							else if (record.temperature>273.1 && record.temperature<273.2) {
								ddd=sss=qpf/2;
							}
							else if (record.temperature>273.15) {
								ddd=qpf;
								sss=0;
							}
							else if (record.temperature<273.15) {
								ddd=0;
								sss=qpf;
							}
							else {
								ddd=sss=0;
							}
							
							if (ddd>0) {
								record.rain=ddd;
							}
							if (sss>0) {
								record.snow=sss;
							}
						}
					}
					
					record.humidity=ob.optInt("avehumidity");
					record.humidityMax=ob.optInt("maxhumidity");
					record.humidityMin=ob.optInt("minhumidity");
					if (!ob.isNull("maxwind")) {
						record.windSpeedMax=ob.getJSONObject("maxwind").getDouble("kph")/3.6;
					}
					if (!ob.isNull("avewind")) {
						ob=ob.getJSONObject("avewind");
						record.windSpeed=ob.getDouble("kph")/3.6;

						record.windDirection=ob.optInt("degrees");
					}
					// Estimates the minimum wind by mirroring the maximum around the average:
					// average 4 m/s and maximum 6 m/s give 2 m/s, and average 2 m/s with maximum 6
					// m/s gives -2, which is clamped to 0.
					record.windSpeedMin=record.windSpeed*2-record.windSpeedMax;
					if (record.windSpeedMin<0)
						record.windSpeedMin=0;
					// Derived values are computed first; the dew point is then rounded by adding
					// 0.5 before the int cast, which rounds correctly only for non-negative
					// values.
					record.computeDerived(true);
					record.dewPointMax=(int)(AtmosphereFormulas.dewPoint(record.temperature, record.humidity)+0.5);
					record.dewPointMin=record.dewPointMax;

					result.add(record);
					// Sun data is cached for each accepted day, using the day's pressure and
					// temperature.
					sun.cacheSunData(record.timeStamp,location,record.pressure,record.temperature);
				}
			} // for
			for (WeatherRecord wr:result) {
				buffer.addData(wr);
			}
		} catch (Throwable t) {
			WeatherApplication.logError("ProviderWUD", "dl", t);
			return -11;
		}
		return 0;
	}

	/**
	 * Unlike the other fetch loops, any non-null response ends the loop, even a very short one.
	 */
	private String collectEntries(Place location) {
		String result = null;
		for (int x = 0; x < 2;x++) {
			try {
				long s=getRemainingWait();
				if (s!=0) {
					Thread.sleep(5000);
					if (getRemainingWait()!=0) {
						x--;
						continue;
					}
				}
				result = fetchText(context, API_PREFIX +apiKey+"/conditions/q/"   + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()) + ".json");
				recordRequest();
				if (result != null)
					break;
				else
					Thread.sleep(500); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * Runs a single conditions query at fixed coordinates and returns "OK" when
     * current_observation is present; otherwise it returns a short diagnostic string, with the
     * response text appended when the response was short but non-empty. The mode is not checked.
     */
    public String testConnection() {
        if (apiKey==null || apiKey.length()==0)
            return "WUD no key";
        String result=null;
        for (int x=0;x<2;x++) {
            try {
                long s=getRemainingWait();
                if (s!=0) {
                    Thread.sleep(5000);
                    if (getRemainingWait()!=0) {
                        x--;
                        continue;
                    }
                }
                result=fetchText(context, API_PREFIX+apiKey+"/conditions/q/50.4501,30.5234.json");
                recordRequest();
                if (result!=null && result.length()>50)
                    break;
                else
                    Thread.sleep(500); 
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (result==null || result.length()<=50)
            return "WUD incorrect"+(result!=null && result.length()>0?" ("+result+") ":"");

        try {
            JSONObject root=new JSONObject(result);
            if (!root.isNull("current_observation")) {
                return "OK";
            }
            return "WUD no data";
            
        }
        catch (Throwable t) {
            WeatherApplication.logError("ProviderWUD", "ki", t);
            return "WUD error "+t.getMessage();
        }
    }
	

	/**
	 * Maps a lowercased condition description to an internal code, and the first matching branch
	 * wins. Examples: "Light Rain Showers" gives 521, "Freezing Drizzle" gives 331, "Mostly Sunny"
	 * gives 101, "Funnel Cloud" gives 908. Unknown text gives 0, which callers treat as a signal
	 * to try the icon name.
	 */
	private int conditionCode(String ss) {
		final int sunny=100;
		final int partlyCloudy=102;
		final int mostlySunny=101;
		final int mostlyCloudy=103;
		final int overcast=104;
		boolean light=false,heavy=false;
		String s=ss.toLowerCase(Locale.ENGLISH);
		// The intensity flags match anywhere in the text and are read by several branches below.
		if (s.contains("light")) light=true;
		if (s.contains("heavy")) heavy=true;
		
		if (s.equals("clear") || s.equals("sunny")) return sunny;
		else if (s.equals("cloudy")) return mostlyCloudy;
		else if (s.contains("cloud")) {
				if (s.contains("funnel")) return 908; 
		
				else if (s.contains("mostly")) return mostlyCloudy;
				return partlyCloudy;
		}
		else if (s.equals("overcast")) return overcast;
		else if (s.contains("hail") && !s.contains("small")) return 902;
		else if (s.contains("thunder") || s.contains("tstorm")) {
			if (heavy) return 691;
			if (s.contains("rain")) return light?641:642;
			if (s.contains("snow")) return 611;
			if (s.contains("pellet") || s.contains("hail")) return 681;
			return light?601:602;
		}
		else if (s.contains("rain")) {
			// Within rain, "shower" is checked before "heavy", "mist" and "freezing", so "heavy
			// rain showers" gives 591 and "light rain showers" gives 521.
			if (s.contains("shower")) return heavy?591:(light?521:522);
			if (heavy) return 591;
			if (s.contains("mist")) return 501;
			if (s.contains("freezing")) return 552;
			return light?501:502;
		}
		else if (s.contains("snow")) {
			if (s.contains("shower")) return 421;
			if (s.contains("drifting")) return 221;
			if (s.contains("blowing")) return 406;
			if (heavy) return 491;
			if (s.contains("grains")) return 401;
			return light?401:402;
		}
		else if (s.contains("drizzle")) 
		{
			if (heavy) return 391;
			if (s.contains("freezing")) return 331;
			return light?301:302;
		}
		else if (s.contains("mist")) return 202;
		else if (s.contains("haze")) return 221;
		else if (s.contains("hazy")) return 221;
		else if (s.contains("fog")) return heavy||light?201:221;
		else if (s.contains("smoke")) return 211;
		else if (s.contains("sand") || s.contains("dust")) return 221;
		else if (s.contains("ash")) return 221;
		else if (s.contains("ice")) return 595;
		else if (s.contains("shower")) return 522;
		else if (s.contains("sleet")) return 411;
		else if (s.contains("flurr")) return 401;
		else if (s.contains("blizzard")) return 492;
		else if (s.contains("squall")) return 293;
		else if (s.equals("very hot")) return 904;
		else if (s.equals("very cold")) return 903;
		else if (s.contains("hail")) return 902;
		else if (s.contains("sunny")) return s.contains("mostly")?mostlySunny:partlyCloudy;
		else return 0;
	}
	
}
