/*
 * Models a weather station that is stored as one comma-separated line: an id with an optional
 * "MANUAL:" prefix, a station type name, latitude, longitude, elevation and free-text notes. The
 * string constructor parses this line, and serialize writes the fields back in the same order.
 * Fixed values stand for missing data: -1 for a coordinate and -1000 for elevation. The static
 * helpers build and take apart string keys that combine a WeatherProvider name with an optional
 * label, and with an "H-" prefix for hourly forecasts. Equality and hashing use only the id
 * without its prefix.
 */
package galvivex.aleph.weather.settings;

import java.security.InvalidParameterException;

public class Station2 {
	public enum StationType { UNKNOWN, AIRPORT, PWS_GENERIC }

	public String notes="";
	public final boolean manual;
	private final String stationId;
	public final StationType type;
	public final double latitude, longitude, elevation;
	
	public Station2( String reference )
	{
		// String.split drops trailing empty strings, so an empty reference gives one empty term,
		// and the exception is only thrown when the reference holds nothing but commas.
		String[] terms = reference.split(",");
		if( terms.length == 0 ) {
			throw new InvalidParameterException();
		}
		
		manual = terms[0].startsWith("MANUAL:");
		stationId = manual ? terms[0].substring("MANUAL:".length() ) : terms[0];
		
		StationType exractType = StationType.UNKNOWN;
		if( terms.length > 1 ) {
			try {
				// If the name does not match a StationType, the stack trace is printed and the
				// type stays UNKNOWN.
				exractType = StationType.valueOf(terms[1]);
			}
			catch( Throwable t ) {
				t.printStackTrace();
			}
		}
		type = terms.length <= 1 ? StationType.UNKNOWN : exractType;
		
		// Latitude and longitude are only read when both are present, which needs at least four
		// terms.
		latitude = terms.length > 3 ? Double.parseDouble( terms[2] ) : -1;
		longitude = terms.length > 3 ? Double.parseDouble( terms[3] ) : -1;
		elevation = terms.length > 4 ? Double.parseDouble( terms[4] ) : -1000;
		
		// Notes stay a single term because serialize replaces commas in them with spaces.
		notes = terms.length > 5 ? terms[5] : "";
	}
	
	public Station2( StationType type, String stationId, double lat, double lon, double elevation )
	{
		this.type = type;
		manual = stationId.startsWith("MANUAL:");
		this.stationId = manual ? stationId.substring("MANUAL:".length() ) : stationId;
		// A value of exactly -1 in either coordinate marks both as unset.
		if( lat != -1 && lon != -1 ) {
			// Truncates toward zero to six decimals through an int, for example 12.3456789 becomes
			// 12345678 and then 12.345678.
			this.latitude = ((int)(lat * 1000000)) / 1000000.0;
			this.longitude = ((int)(lon * 1000000)) / 1000000.0;
		}
		else {
			this.latitude = -1;
			this.longitude = -1;
		}
		this.elevation = elevation != -1000 ? WeatherUnits.roundToPlaces( elevation, 1 ) : -1000;
	}
	
	public static String toKey( WeatherRecord wx ) {
		if( wx.type == ForecastType.PER_HOURS ) {
			// Hourly forecasts are keyed by provider only
			return "H-"+wx.provider.name();
		}
		else {
			return makeKey( wx.provider, wx.locationName );
		}
	}
	public String getStationId() {
		return stationId;
	}
	/**
	 * A station without coordinates is still usable if it was entered manually, but it always
	 * needs a non-empty label from its key.
	 */
	public boolean isUsable() {
		return  getKey() != null && getKey().length() != 0 &&
				( ( latitude != -1 && longitude != -1 ) || manual );
	}
	public WeatherProvider getSource() {
		String strippedId = WeatherProvider.stripSuffix( stationId );
		WeatherProvider source = WeatherProvider.UNKNOWN;
		try {
			source = WeatherProvider.valueOf( strippedId );
		}
		catch( Throwable t ) {
			source = WeatherProvider.UNKNOWN;
		}
		return source;
	}
	public String getKey() {
		return labelFromKey(stationId);
	}
	public String serialize() {
		notes = notes.replaceAll(",", " ");
		notes = notes.replaceAll("\\|", " ");
		
		String s =  (manual ? "MANUAL:" : "") + stationId + 
				"," + type.name() + ","	+	Double.toString(latitude) + "," + Double.toString(longitude) +
				"," + Double.toString( elevation )+
				"," + notes;
		return s;
	}
	
	public static String makeKey( WeatherProvider source, String label )
	{		
		// Combine provider name with original label
		return (label != null && label.length() > 0) ? source.name() + ":" + label : source.name();
	}
	public static WeatherProvider typeFromKey( String key ) {		
		// Removes the hourly "H-" prefix before stripping, so a hourly key still resolves to its
		// provider, and an unknown name falls back to UNKNOWN.
		String strippedId = WeatherProvider.stripSuffix( isHourly(key) ? key.substring("H-".length()) : key );
		
		WeatherProvider source = WeatherProvider.UNKNOWN;
		try {
			source = WeatherProvider.valueOf( strippedId );
		}
		catch( Throwable t ) {
			source = WeatherProvider.UNKNOWN;
		}
		
		return source;
	}
	public static String labelFromKey( String key ) {
		String strippedId = WeatherProvider.stripSuffix( key );
		if( key.equals(strippedId)) {
			return null;
		}
		
		// Skips "<stripped id>:", where the stripped id keeps any "H-" prefix. For "X:abc" with
		// stripped id "X", this gives "abc".
		return key.substring( (strippedId+":").length() );
	}
	
	public static boolean matchesType( WeatherProvider source, String key ) {
		String strippedId = WeatherProvider.stripSuffix( key );
		// Gives false when stripSuffix leaves the key unchanged; otherwise the stripped part must
		// equal the provider's name.
		return strippedId.equals(key) ? false : strippedId.equals( source.name() );		
	}
	public static boolean isHourly( String key ) {
		return key.startsWith("H-");
	}
	public static boolean hasType( String key ) {
		return ! WeatherProvider.stripSuffix( key ).equals(key);
	}
	@Override
	public boolean equals( Object o ) {
		// A manual station and a non-manual station with the same bare id are equal.
		return o instanceof Station2 && stationId.equals( ((Station2) o).stationId );
	}
	@Override
	public int hashCode() {
		return stationId.hashCode();
	}
}
