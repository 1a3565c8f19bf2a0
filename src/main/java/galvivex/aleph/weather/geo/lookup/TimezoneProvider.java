/*
 * Finds a place's UTC offset in hours by asking web timezone services in a fallback order, and
 * stores it on the place when it has changed. -100 is the failure value throughout: parseOffset
 * and every fetcher return it on error, and callers accept any value above it. The helpers convert
 * between seconds, offset strings such as GMT+05:30 or -0330, and float hours. The Context held
 * from the constructor serves the connectivity check, the HTTP fetches and the saving.
 */
package galvivex.aleph.weather.geo.lookup;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Xml;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateUtils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimezoneProvider {
	private Context context;
	
	/**
	 * Works on the absolute value and negates at the end. Example: 19800 s gives 0 days, 5 hours
	 * and 330-300=30 minutes, so 5.5; -12600 gives -3.5. Whole days are dropped from the hours.
	 */
	public static float secondsToHours(float seconds) {
		float offset = 0; // timezone offset in hours
		int days, hours, minutes;
		days = (int) (Math.abs(seconds) / 60.0 / 60 / 24);
		hours = (int) (Math.abs(seconds) / 60.0 / 60 - days * 24);
		minutes = (int) (Math.abs(seconds) / 60.0 - ((int) (Math.abs(seconds) / 60.0 / 60)) * 60);
		offset = (float) (hours + (minutes/60.0));
		if (seconds<=0)
			offset = -offset;
		return offset;
	}
	
	public TimezoneProvider(Context context) {
		this.context=context;
	}
	
	public static float parseOffset(String offset) {
		int startIndex, endIndex, minutes, hours;
		String hoursStr, minutesStr;
		float ret; //gmt offset
		
		// Accepts a leading sign, a GMT or UTC prefix that must be followed by a sign, or a bare
		// leading digit; any other start returns -100.
		if (offset.charAt(0)=='+' || offset.charAt(0)=='-') {
			startIndex=1;
		} else if (offset.startsWith("GMT") || offset.startsWith("UTC")) {
			if (offset.length()>3 && (offset.charAt(3)=='-' || offset.charAt(3)=='+')) {
				startIndex=4;
			} else {
				return -100;
			}
		} else {
			try {
				Integer.parseInt(offset.substring(0,1)); //Just to prove that the char is an integer.
				startIndex=0;
			} catch (NumberFormatException e) {
				return -100;
			}
		}
		// Without a colon, the last two digits are minutes when more than two digits follow: +5 is
		// 5 hours and -0330 is 3 hours 30 minutes. With a colon, the hours may have at most two
		// digits and the minutes must have exactly two.
		endIndex=offset.indexOf(':');
		if (endIndex == -1) {
			String sos = offset.substring(startIndex);
			if (sos.length()>4) return -100;
			if (sos.length()<=2) {
				minutesStr = "";
				hoursStr = sos;
			} else {
				hoursStr = sos.substring(0, sos.length()-2);
				minutesStr = sos.substring(sos.length()-2);
			}
		} else {
			hoursStr = offset.substring(startIndex,endIndex); //Get the hours.
			minutesStr = offset.substring(endIndex+1); //Get the minutes.
			if (hoursStr.length()>2)
				return -100;
			if (minutesStr.length() != 2) return -100;
		}
		// leading zeros are stripped before parsing
		hours = Integer.parseInt(hoursStr.charAt(0)=='0' && hoursStr.length()!=1 ? hoursStr.substring(1) : hoursStr);
		minutes = 0;
		if (minutesStr.length()!=0) {
			if (minutesStr.charAt(0)=='0')
				minutes = Integer.parseInt(minutesStr.substring(1));
			else
				minutes = Integer.parseInt(minutesStr);
		}
		// Example: GMT+05:30 gives 5 hours and 30 minutes, so 5.5, and the '+' before index 4
		// keeps it positive. An unsigned value stays positive.
		ret = (float) (hours + (minutes/60.0));
		
		if (startIndex!=0) {
			if (offset.charAt(startIndex-1)=='+') {
				return ret;
			} else {
				ret = -ret;
			}
		}
		return ret;
	}
	
	private float fetchEarthtoolsOffset(Place p) {
		float ret=-100; //gmt offset
		
		if (p==null) return -100;
		
		HttpURLConnection conn = null;
		try {
			// The XML root must be a timezone element, and the text of the first offset element is
			// read directly as hours. Any failure yields -100, and the finally block disconnects
			// any connection that was opened.
			String urlString = "http://www.earthtools.org/timezone-1.1/" + Double.toString(p.getLatitude()) + "/" + Double.toString(p.getLongitude());
			URL url = new URL(AbstractMeteoProvider.serverUrl(urlString));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(conn.getInputStream(), null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "timezone");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("offset")) {
						parser.next();
						ret = Float.parseFloat(parser.getText());
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (MalformedURLException e) {
			ret=-100; //error
			return ret;
		} catch (XmlPullParserException e) {
			ret=-100; //error
		} catch (Throwable e) {
			ret=-100; //error
			return ret;
		} finally{
			if (conn != null)
				conn.disconnect();
		}
		return ret;
	}
	
	public static String formatGmtOffset(float offset) {
		int hour = (int) (Math.abs(offset));
		int min = (int) (((Math.abs(offset)-(int)(Math.abs(offset)))*60));
		// Example: 5.5 gives GMT+05:30 and -3.5 gives GMT-03:30.
		return String.format("GMT" + (offset>0 ? '+' : '-') + "%02d:%02d", hour, min);
	}
	
	private float fetchTimezoneDbOffset(Place p) {
		String line ="";
		float ret=-100; //gmt offset
		
		// Makes at most two attempts and sleeps one second after a null or short reply. A reply of
		// 10 characters or fewer counts as a failure, and an exception ends the lookup with -100.
		for (int i = 0; i < 2; i++) {
			try {
				line = AbstractMeteoProvider.fetchText(context, "http://api.timezonedb.com/?key=YOUR_TIMEZONEDB_KEY&format=json&lng=" + p.getLongitude() + "&lat=" + p.getLatitude());
				if (line!=null)
					if (line.length()>10)
						break;
				SystemClock.sleep(1000);
			} catch (Throwable e1) {
				return -100;
			}
		}
		
		if (line==null) {
			return -100; //error
		}
		if (line.length()<=10) {
			return -100; //error
		}
		
		try {
			JSONObject json_data = new JSONObject(line);
			if (!json_data.getString("status").equals("OK"))
				return -100; //error
			// gmtOffset is in seconds and is converted to hours here.
			ret=secondsToHours(json_data.getInt("gmtOffset"));
			return ret;
		} catch (Throwable e) {
			WeatherApplication.logError("TimezoneProvider", "gettzdb", e);
			return -100; //error
		}
	}
	
	private float fetchGoogleOffset(Place p) {
		String line ="";
		float ret; // returned value
		
		for (int i = 0; i < 2; i++) {
			try {
				// The current Unix time is sent so the service reports the daylight saving in
				// effect now, and rawOffset plus dstOffset gives the total offset.
				line = AbstractMeteoProvider.fetchText(context, "https://maps.googleapis.com/maps/api/timezone/json?sensor=false&location=" + p.getLatitude() + "," + p.getLongitude()+"&timestamp="+Integer.toString((int)(System.currentTimeMillis()/1000)));
				if (line==null) {
					SystemClock.sleep(1000);
					continue;
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				return -100;
			}
		}
		
		if (line==null) {
			return -100; //error
		}
		
		try {
			JSONObject json_data = new JSONObject(line);
			if (!json_data.getString("status").equals("OK"))
				return -100; //error
			ret=secondsToHours(json_data.getInt("rawOffset") + json_data.getInt("dstOffset"));
		} catch (Throwable e) {
			WeatherApplication.logError("TimezoneProvider", "gettzgoogle", e);
			return -100;
		}
		return ret;
	}
	
	public float getOffset(Place p, int id) {
		try {
			float x;
			if (!UpdateUtils.ensureConnected(context, false, false)) {
				// don't even try
				return -100;
			}
			// An id of 0 tries Google first and TimezoneDB second; any other id tries them the
			// other way round. Earthtools is then tried twice, one second apart, and the first
			// value above -100 is returned.
			if (id==0) {
				x = fetchGoogleOffset(p);
			} else {
				x = fetchTimezoneDbOffset(p);
			}
			if (x>-100) {
				return x;
			}
			if (id==0) {
				x = fetchTimezoneDbOffset(p);
			} else {
				x = fetchGoogleOffset(p);
			}
			if (x>-100) {
				return x;
			}
			x = fetchEarthtoolsOffset(p);
			if (x>-100) {
				return x;
			}
			try {
				SystemClock.sleep(1000);
			} catch (Exception e) {
				// ignore
			}
			return fetchEarthtoolsOffset(p); //try again, but after a while
		} catch (Throwable e) {
			WeatherApplication.logError("TimezoneProvider", "getoff", e);
		}
		return -100;
	}
	
	// returns true if timezone was changed
	public boolean updateTimezone(Place p) {
		float off;
		Place.LocationType locationType = p.getLocationType();
		// These three location types keep their stored offset, and the method returns false.
		if (locationType.equals(Place.LocationType.COORDS_MANUAL_TZ) || 
				locationType.equals(Place.LocationType.PHONE_LOCATION_AUTO_TZ)  || 
				locationType.equals(Place.LocationType.PHONE_LOCATION_MANUAL_TZ) ) {
			// the offset is not looked up for these location types
		} else {
			off=this.getOffset(p, 0);
			// -100 is a failed look-up: the stored zone and sun data stay.
			if (off != -100 && p.getTimeZoneOffset() != off) {
				// The new offset is saved, then the sun data is deleted through the content
				// provider, with the current time, longitude and latitude passed as selection
				// arguments.
				p.setTimeZoneOffset(off);
				p.saveToProvider(context);
				ContentResolver cr = context.getContentResolver();
				cr.delete(Uri.withAppendedPath(DBContentProvider.contentUri, "delete_sundata"),
						"a=? b=? c=?",
		 				new String[] {Long.toString(System.currentTimeMillis()), Double.toString(p.getLongitude()), Double.toString(p.getLatitude())});
				return true;
			}
		}
		return false;
	}
}
