/*
 * Downloads the met.no location forecast XML for a place and converts it into hourly
 * WeatherRecords in a DataBuffer. getEndOffset fetches the text with one retry and passes it to
 * parseForecast, which walks the XML with a pull parser; buildModel calls getEndOffset and labels
 * the holder on success. A time element whose from and to are equal opens a new record. Interval
 * elements then supply precipitation and symbol from the shortest interval seen for that record,
 * mapped through symbolMap by mapSymbol. getStartOffset always returns -1, so this class makes no
 * separate current-conditions request.
 */
package galvivex.aleph.weather.meteo.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * met.no provider
 */
class MetNoProvider extends AbstractMeteoProvider {

	MetNoProvider(Context context) {
		super(context, WeatherProvider.METNO);
	}

	private final String logTag = "ProviderMetNo";

	/**
	 * Pairs of met.no symbol number and weather code, searched linearly by mapSymbol; numbers not
	 * listed, such as 35 to 39, yield 0.
	 */
	private final int[][] symbolMap = {
			// met.no symbol number to weather code: 1-15, 16-34, 40-50
			{1, 100},
			{2, 101},
			{3, 102},
			{4, 104},
			{5, 500},
			{6, 640},
			{7, 410},
			{8, 400},
			{9, 501 },
			{10, 502},
			{11, 642},
			{12, 411 },
			{13, 402},
			{14, 611},
			{15, 201 },
			{16, 100},
			{17, 101},
			{18, 500},
			{19, 400 },
			{20, 630},
			{21, 610},
			{22, 641},
			{23, 631},
			{24, 622},
			{25, 640},
			{26, 630},
			{27, 630},
			{28, 610 },
			{29, 610 },
			{30, 622},
			{31, 631},
			{32, 631},
			{33, 611},
			{34, 611},
			{40, 302},
			{41, 500},
			{42, 410},
			{43, 410},
			{44, 400},
			{45, 491},
			{46, 302},
			{47, 411},
			{48, 411},
			{49, 401},
			{50, 491},
	};

	@SuppressLint("SimpleDateFormat")
	private int parseForecast(String src, Place location, DataBuffer target){
		ArrayList<WeatherRecord> dailyRecords = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(src));
			int eventType = xpp.getEventType();

			boolean withinLocation = false;

			ForecastType ft = ForecastType.PER_HOURS;

			long curDuration = 0;
			WeatherRecord lastDailyRecord = null;
			WeatherRecord curDailyRecord = null;
			boolean curAccepted = true;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

			Date startDate = null;
			Date endDate = null;

			while (eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					String elementName = xpp.getName();
					if(elementName.equals("time")) {
						startDate = null;
						endDate = null;
						try {
							startDate = sdf.parse(xpp.getAttributeValue(null, "from"));
							endDate = sdf.parse(xpp.getAttributeValue(null, "to"));
						} catch (Exception ex) {
							ex.printStackTrace();
							startDate = null;
							endDate = null;
						}

						// A point-in-time element closes the previous record, which is kept only
						// if an interval was seen for it (curDuration not 0). The kept record is
						// normalized and its precipitation split, and then a fresh record starts
						// with curDuration reset.
						if(startDate != null && startDate.equals(endDate)){
							if(curDuration != 0){
								curDailyRecord.normalize();
								splitPrecipitation(curDailyRecord);

								if(lastDailyRecord == null || curDailyRecord.timeStamp < lastDailyRecord.timeStamp)
									lastDailyRecord = curDailyRecord;

								if(dailyRecords == null)
									dailyRecords = new ArrayList<>(100);

								dailyRecords.add(curDailyRecord);
							}

							curDailyRecord = new WeatherRecord(info, ft);
							curDailyRecord.timeStamp = startDate.getTime();
							curDailyRecord.latitude = location.getLatitude();
							curDailyRecord.longitude = location.getLongitude();
							curDuration = 0;
						}else if(startDate != null){
							// An interval narrower than every one seen since the last point is
							// accepted and becomes the new width; a wider one is rejected. For
							// example, after a 1 h interval (3600000 ms) a 6 h one is rejected, so
							// the 1 h precipitation and symbol stay.
							if(curDuration == 0 || ((endDate.getTime() - startDate.getTime()) < curDuration)){
								curDuration = endDate.getTime() - startDate.getTime();
								curAccepted = true;
							}else curAccepted = false;
						}
					} else if(elementName.equals("location"))
						withinLocation = true;

					// A bad attribute is printed and skipped so the rest of the document still
					// parses. Temperature goes from Celsius to Kelvin by adding 273.15, and
					// integer fields are rounded by adding 0.5. Only precipitation and symbol
					// depend on curAccepted.
					try {
						if(withinLocation && elementName.equals("temperature"))
							curDailyRecord.temperature = Float.parseFloat(xpp.getAttributeValue(null, "value")) + 273.15f;
						else if(withinLocation && elementName.equals("windDirection"))
							curDailyRecord.windDirection = (int) (Float.parseFloat(xpp.getAttributeValue(null, "deg")) + 0.5f);
						else if(withinLocation && elementName.equals("windSpeed"))
							curDailyRecord.windSpeed = Float.parseFloat(xpp.getAttributeValue(null, "mps"));
						else if(withinLocation && elementName.equals("humidity"))
							curDailyRecord.humidity = (int) (Float.parseFloat(xpp.getAttributeValue(null, "value")) + 0.5f);
						else if(withinLocation && elementName.equals("pressure"))
							curDailyRecord.pressure = (int) (Float.parseFloat(xpp.getAttributeValue(null, "value")) + 0.5f);
						else if(withinLocation && elementName.equals("cloudiness"))
							curDailyRecord.clouds = (int) (Float.parseFloat(xpp.getAttributeValue(null, "percent")) + 0.5f);
						else if(withinLocation && curAccepted && elementName.equals("precipitation"))
							curDailyRecord.rain = Float.parseFloat(xpp.getAttributeValue(null, "value"));
						else if(withinLocation && curAccepted && elementName.equals("symbol"))
							curDailyRecord.iconCode = mapSymbol(Integer.parseInt(xpp.getAttributeValue(null, "number")));
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}else if(eventType == XmlPullParser.END_TAG){
					if(xpp.getName().equals("location"))
						withinLocation = false;
				}

				eventType = xpp.next();
			}

			// Closes the last record after the document ends, using the same rule as for each new
			// point-in-time element.
			if(curDuration != 0){
				curDailyRecord.normalize();
				splitPrecipitation(curDailyRecord);

				if(lastDailyRecord == null || curDailyRecord.timeStamp < lastDailyRecord.timeStamp)
					lastDailyRecord = curDailyRecord;

				if(dailyRecords == null)
					dailyRecords = new ArrayList<>(100);

				dailyRecords.add(curDailyRecord);
			}

			// The record with the earliest timestamp is also added to the location's current data.
			if(lastDailyRecord != null){
				List<WeatherRecord> daily = target.getLocationData(location);
				daily.add(lastDailyRecord);
			}

			if(dailyRecords != null){
				for(WeatherRecord wr : dailyRecords)
					target.addData(wr);

				if(!dailyRecords.isEmpty()) {
					// Daily records are derived from the same hourly list once it has been added.
					List<WeatherRecord> dailyForecast = buildDailyForecasts(location, dailyRecords);
					for (WeatherRecord r : dailyForecast)
						target.addData(r);
				}
			}

		}
		catch (Throwable e) {
			WeatherApplication.logError(logTag, "pa", e);
			return -11;
		}

		if(dailyRecords == null || dailyRecords.isEmpty())
			return -1;
		else
			return 0;
	}

	private String baseUrl(){
		return "https://api.met.no/weatherapi/locationforecastlts/1.3/?";
	}

	@Override
	ValueHolder buildModel(Place selectedLocation, DataBuffer target) {
		ValueHolder holder = new ValueHolder();
		holder.index = getEndOffset(selectedLocation, target);

		if(holder.index == 0)
			holder.label = info.name();

		return holder;
	}

	@Override
	boolean isSupported(Place selectedLocation) {
		return false;
	}

	@Override
	boolean parseEntries(Map<String, Station2> retrievedStations, DataBuffer target) {
		return false;
	}

	@Override
	int getStartOffset(Place location, DataBuffer target) {
		return -1;
	}

	@Override
	int getEndOffset(Place location, DataBuffer target) {
		// Two attempts; a null result or a thrown exception leads to a retry, but only the null
		// case pauses 500 ms. Returns -10 when both attempts fail. A body of only whitespace is
		// logged and returns 0 without being parsed.
		String content = null;
		for (int i = 0; i < 2; i++) {
			try {
				content = fetchText(context, baseUrl() + "lat=" + Double.toString(location.getLatitude()) + ";" + "lon=" + Double.toString(location.getLongitude()));

				if (content != null)
					break;

				SystemClock.sleep(500);
			} catch (Exception e) {
				WeatherApplication.logError(logTag, "dh1", e);
			}
		}

		if (content != null) {
			if (content.trim().length() == 0) {
				WeatherApplication.logDebug(logTag, "metn", null);
				return 0;
			} else {
				return parseForecast(content, location, target);
			}
		}

		return -10;
	}

	/**
	 * Numbers above 100 are reduced by 100 before the lookup, so 103 maps like 3, to 102; no match
	 * returns 0.
	 */
	private int mapSymbol(int symbolId){
		if (symbolId > 100)
			symbolId -= 100;

		for(int i = 0; i < symbolMap.length; i++){
			if(symbolMap[i][0] == symbolId)
				return symbolMap[i][1];
		}

		// no icon
		return 0;
	}
}
