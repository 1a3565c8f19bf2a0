/*
 * Turns raw weather numbers and timestamps into display text. Temperature and UV values go through
 * formatValue, which either shows "N/A" or formats the number and colors it. The color depends on
 * the scheme ("RAINBOW", "FIXED" or anything else), the field, and optional contrast adjustment.
 * The three public value methods differ only in which settings object supplies the scheme, colors
 * and opacity. Each date and time method builds a Calendar in the place's time zone, or the
 * default zone when place is null, before formatting.
 */
package galvivex.aleph.weather.settings;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.Calendar;
import java.util.Locale;

public class WeatherFormatter {
	
	public enum TempMode {
		TEMP_NORMAL,
		TEMP_HEATINDEX,
		TEMP_HUMIDEX,
		TEMP_APPARENT
	}

	public enum WeatherField {
		TEMP_CURRENT,
		TEMP_HIGH,
		TEMP_LOW,
		TEMP_TEXT,
		TEMP_FEELSLIKE_HIGH,
		TEMP_FEELSLIKE_LOW,
		TEMP_FEELSLIKE_CURRENT,
		TEMP_WIDGET,
		TEMP_DEWPOINT,
		UVI
	}
	
	/**
	 * Threshold compared with the raw value before any unit conversion or formatting; the UV index
	 * is exempt from it.
	 */
	private static int minValue = 100;
	
	/**
	 * Mutates the given string and returns the same instance; the second AbsoluteSizeSpan argument
	 * makes size a dip value, not raw pixels.
	 */
	public static SpannableString applyAbsoluteSize(int size, SpannableString sizedString) {
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size, true);
		
		sizedString.setSpan(sizeSpan, 0, sizedString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sizedString;
	}

	/**
	 * Unlike applyAbsoluteSize, this wraps the text in a new SpannableString, so the caller's
	 * String is untouched.
	 */
	public static SpannableString applyColor(int color, String text) {
		SpannableString coloredString = new SpannableString(text);
		coloredString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return coloredString;
	}

	// format value for display
	// values below minValue (except UV index) are shown as "N/A"
	private static SpannableString formatValue(WeatherSettings settings, WeatherField field, TempMode type, String temperatureScheme, 
			Double value, boolean show_degrees,	int defaultColor, int primaryColor, int highColor, int lowColor, 
			float opacity, boolean isWidget, boolean autoColors) {
		
		SpannableString output;
		ForegroundColorSpan colorSpan;
		int color;
		// value is unboxed here; the public callers pass a primitive double, so it arrives
		// autoboxed and non-null.
		if (field.equals(WeatherField.UVI)==false && value < minValue) {
			output = new SpannableString("N/A");
			color = defaultColor;
			colorSpan = new ForegroundColorSpan(color);
			output.setSpan(colorSpan, 0, output.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);			
			return output;
		}
		
		String valueStr;
		
		// Temperatures get unit conversion, degree sign and precision from settings, while the UV
		// index is truncated to an integer, e.g. 6.8 becomes "6".
		if (field.equals(WeatherField.UVI)==false)
			valueStr = WeatherUnits.formatTemperature(value, settings.temperatureUnit, show_degrees, settings.preciseTemperature);
		else
			valueStr = Integer.toString(value.intValue()); 
		
		// In this scheme the color comes from a WeatherColors helper chosen by field, or by the
		// feels-like mode for ordinary temperature fields.
		if (temperatureScheme.equals("RAINBOW")) {
			output = new SpannableString(valueStr);
		    if (field.equals(WeatherField.TEMP_DEWPOINT))
		    	color = WeatherColors.temperatureColor(value);
		    else if (field.equals(WeatherField.UVI))
		    	color = WeatherColors.dewpointColor(value);
		    else
		    	color = WeatherColors.temperatureColorByType(type, value);
	    	// Contrast adjustment runs against defaultColor, the surrounding text color, using the
	    	// caller's opacity.
	    	if (autoColors) {
	    		color = WeatherColors.contrastAdjusted(color, defaultColor, opacity, false, isWidget);
	    	}
			colorSpan = new ForegroundColorSpan(color);
			output.setSpan(colorSpan, 0, valueStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);			
			return output;
		} else if (temperatureScheme.equals("FIXED")) {
			output = new SpannableString(valueStr);
		    // High and low fields, including their feels-like versions, take the configured high
		    // and low colors; every other temperature field takes primaryColor.
		    switch(field) {
		    case TEMP_HIGH: case TEMP_FEELSLIKE_HIGH:
		    	color = highColor;
		    	break;
		    case TEMP_LOW: case TEMP_FEELSLIKE_LOW:
		    	color = lowColor;
		    	break;
		    case UVI:
		    	color = defaultColor;
		    	break;	    	
		    default:
		    	color = primaryColor;
		    	break;
		    }
	    	// the UV index keeps the plain default color
	    	if (autoColors && !field.equals(WeatherField.UVI)) {
	    		color = WeatherColors.contrastAdjusted(color, defaultColor, opacity, false, isWidget);
	    	}
			colorSpan = new ForegroundColorSpan(color);
			output.setSpan(colorSpan, 0, valueStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);			
			return output;
		} else {
			// Any other scheme name shows the value in the plain default color, with no contrast
			// adjustment.
			SpannableString outputNone = new SpannableString(valueStr);
			ForegroundColorSpan colorSpanNone = new ForegroundColorSpan(defaultColor);
			outputNone.setSpan(colorSpanNone, 0, valueStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return outputNone;
		}

	}

	public static SpannableString formatCurrentValue(WeatherSettings settings, NotificationSettings notifySettings, double value, WeatherField field, boolean showDegrees, boolean isHigh) {
		// isHigh only chooses which color is the default: alertTextColor when true, textColor when
		// false.
		TempMode type = feelsLikeType(settings, field);
		// Notification text always gets auto contrast, with tempColorCorrection passed in the
		// opacity slot.
		return formatValue(settings, field, type, notifySettings.tempScheme, value, showDegrees, isHigh ? notifySettings.alertTextColor : notifySettings.textColor, notifySettings.tempCurrColor, notifySettings.tempHighColor, notifySettings.tempLowColor, notifySettings.tempColorCorrection, false, true);
	}

	public static SpannableString formatDayValue(WeatherSettings settings, AppSettings appSettings, double value, WeatherField field, boolean showDegrees) {
		TempMode type = feelsLikeType(settings, field);
		// Only this caller lets the user turn contrast adjustment off, through
		// appSettings.autoColors.
		return formatValue(settings, field, type, appSettings.tempScheme, value, showDegrees, appSettings.colorAppText, appSettings.tempCurrentColor, appSettings.tempHighColor, appSettings.tempLowColor, appSettings.tempColorCorrection, false, appSettings.autoColors);
	}

	public static SpannableString formatDetailValue(WeatherSettings settings, WidgetSettings widgetSettings, double value, WeatherField field, boolean showDegrees) {
		TempMode type = feelsLikeType(settings, field);
		// Widget opacity feeds the contrast adjustment, while isWidget is passed as false.
		return formatValue(settings, field, type, widgetSettings.tempScheme, value, showDegrees, widgetSettings.textColor, widgetSettings.tempCurrColor, widgetSettings.tempHighColor, widgetSettings.tempLowColor, widgetSettings.opacity, false, true);
	}
	
	/**
	 * METNO and NOAA get "Based on data from " and every other provider "Powered by ", followed by
	 * the provider label. With short_version true only the label is returned.
	 */
	public static String sourceCredit(int sourceCode, boolean short_version) {

		return (sourceCode==WeatherProvider.METNO.getId() || sourceCode==WeatherProvider.NOAA.getId() ? 
				(short_version ? "" : "Based on data from ") : (short_version ? "" : "Powered by "))
				+ WeatherUnits.fromCode(sourceCode).getLabel();
	}
	
	public static String formatWeekdayShort(Locale locale, long time, Place place)
	{
	    // format day
	    Calendar calendar_day;
	    if (place != null) 
	        calendar_day = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	        calendar_day = Calendar.getInstance(locale);
	    calendar_day.setTimeInMillis(time);
	    // %ta gives the locale's abbreviated weekday name.
	    String day = String.format(locale, "%ta", calendar_day);
	    return day;		
	}

	public static String formatDate(Locale locale, long time, Place place, String dateFormat, String decimalSeparator)
	{
	    // format day
	    Calendar calendar_day;
	    if (place != null) 
	        calendar_day = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	        calendar_day = Calendar.getInstance(locale);
	    calendar_day.setTimeInMillis(time);
	    String day = "";
	    // Braceless nesting: the final else belongs to this outer if, so separator replacement
	    // only happens for a non-"." separator with a pattern other than the two month-name
	    // layouts.
	    if (decimalSeparator.equals(".") || dateFormat.equals("MMM, dd") || dateFormat.equals("dd MMM"))
		    if (dateFormat.equals("MMM, dd")) {
		    	// The month name is recased so its first letter is upper case, and %te prints the
		    	// day without a leading zero, e.g. "Jan, 5".
		    	day = String.format(locale, "%tb", calendar_day).substring(0,1).toUpperCase(locale) + String.format(locale, "%tb", calendar_day).substring(1) + ", " + String.format(locale, "%te", calendar_day);
		    	return day;
		    }
		    else if (dateFormat.equals("dd MMM")) {
		    	// Same parts in day-first order, e.g. "5 Jan".
		    	day = String.format(locale, "%te", calendar_day) + " " + String.format(locale, "%tb", calendar_day).substring(0,1).toUpperCase(locale) + String.format(locale, "%tb", calendar_day).substring(1);
		    	return day;
		    }
		    else // decimal separator is a '.' some other arrangement e.g. 'yyyy.MM.dd'
		    	day = (String) DateFormat.format(dateFormat, calendar_day);
	    else // replace the '.' with the decimal separator
		    day = (String) DateFormat.format(dateFormat.replace('.', decimalSeparator.charAt(0)), calendar_day);

	    return day;		
	}

	public static String formatTime(Locale locale, long time, Place place, boolean use24Hour)
	{
	    // format time
	    Calendar calendar_time;
	    if (place != null) 
	        calendar_time = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	    	calendar_time = Calendar.getInstance(locale);
	    calendar_time.setTimeInMillis(time);
	    String timeStr = "";
	    // 12-hour output uses the zero-padded %tI hour and the locale's am/pm marker, e.g. 14:05
	    // gives "02:05 pm". 24-hour output gives "14:05".
	    if (!use24Hour) 
	    	timeStr = String.format(locale, "%tI", calendar_time) + ":" + String.format(locale, "%tM", calendar_time) + String.format(locale, " %tp", calendar_time);
	    else
	    	timeStr = String.format(locale, "%tH", calendar_time) + ":" + String.format(locale, "%tM", calendar_time);
	    
	    return timeStr;		
	}

	public static String formatLocalDate(WeatherSettings settings, Locale locale, long time, Place place)
	{
		// Binds formatDate to the user's stored date pattern and separator.
		return formatDate(locale, time, place, settings.dateFormat, settings.displaySeparator);
	}

	private static TempMode feelsLikeType(WeatherSettings settings, WeatherField field) {
		// Only the three feels-like fields use an index mode; every other field, including dew
		// point and UV, is TEMP_NORMAL.
		if (field.equals(WeatherField.TEMP_FEELSLIKE_CURRENT) || field.equals(WeatherField.TEMP_FEELSLIKE_HIGH) || field.equals(WeatherField.TEMP_FEELSLIKE_LOW) ) {
			switch (settings.feelsLikeIndex) {
			case "HUM":
				return TempMode.TEMP_HUMIDEX;
			case "HI":
				return TempMode.TEMP_HEATINDEX;
			case "AT":
				return TempMode.TEMP_APPARENT;
			// An unrecognized feelsLikeIndex falls back to heat index, the same as "HI".
			default:
				return TempMode.TEMP_HEATINDEX;
			}
		} else {			
			return TempMode.TEMP_NORMAL;
		}
	}

	public static String formatWeekdayLong(Locale locale, long time, Place place)
	{
	    // format day
	    Calendar calendar_day;
	    if (place != null) 
	        calendar_day = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	    	calendar_day = Calendar.getInstance(locale);
	    calendar_day.setTimeInMillis(time);
	    // %tA gives the full weekday name, unlike the abbreviated %ta in formatWeekdayShort.
	    String day = String.format(locale, "%tA", calendar_day);
	    return day;		
	}

	public static String formatNumericDate(Locale locale, long time, Place place, String dateFormat, String decimalSeparator)
	{
	    // format date numerically
	    Calendar calendar_day;
	    if (place != null) 
	        calendar_day = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	    	calendar_day = Calendar.getInstance(locale);
	    calendar_day.setTimeInMillis(time);
	    String format = "dd.MM";
	    // Field order follows the user's pattern. For "yyyy.MM.dd", "dd" is at 8 and "MM" at 5, so
	    // the result is month first. A pattern lacking "MM" gives -1 for it and so also turns
	    // month first.
	    if (dateFormat.indexOf("dd") > dateFormat.indexOf("MM"))
	    	format = "MM.dd";
	    // Only the first separator character replaces the dot, e.g. "/" turns "MM.dd" into
	    // "MM/dd".
	    if (!decimalSeparator.equals("."))
	    	format = format.replace('.', decimalSeparator.charAt(0));
	    String day = (String) DateFormat.format(format, calendar_day);
	    return day;		
	}

	public static String formatMonthDate(Locale locale, long time, Place place, String dateFormat, String decimalSeparator)
	{
	    // format day
	    Calendar calendar_day;
	    if (place != null) 
	        calendar_day = Calendar.getInstance(place.getTimeZone(), locale);
	    else
	    	calendar_day = Calendar.getInstance(locale);
	    calendar_day.setTimeInMillis(time);
	    String day = "";
	    // Mirrors formatDate, including the braceless else binding, but uses the full month name
	    // (%tB) in the two month-name layouts.
	    if (decimalSeparator.equals(".") || dateFormat.equals("MMM, dd") || dateFormat.equals("dd MMM"))
		    if (dateFormat.equals("MMM, dd")) {
		    	day = String.format(locale, "%tB", calendar_day).substring(0,1).toUpperCase(locale) + String.format(locale, "%tB", calendar_day).substring(1) + ", " + String.format(locale, "%te", calendar_day);
		    	return day;
		    }
		    else if (dateFormat.equals("dd MMM")) {
		    	// Example: day 5 of March gives "5 March" once the first letter is upper-cased.
		    	day = String.format(locale, "%te", calendar_day) + " " + String.format(locale, "%tB", calendar_day).substring(0,1).toUpperCase(locale) + String.format(locale, "%tB", calendar_day).substring(1);
		    	return day;
		    }
		    else // decimal separator is a '.' some other arrangement e.g. 'yyyy.MM.dd'
			    day = (String) DateFormat.format(dateFormat, calendar_day);
	    else // replace the '.' with the decimal separator
		    day = (String) DateFormat.format(dateFormat.replace('.', decimalSeparator.charAt(0)), calendar_day);

	    return day;		
	}

}
