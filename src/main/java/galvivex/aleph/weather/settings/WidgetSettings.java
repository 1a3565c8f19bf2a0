/*
 * Holds the widget's colors and display switches, first set to built-in defaults and then overlaid
 * from the same shared preferences file AppSettings reads. Text and background colors go through
 * WeatherColors.colorFromPrefs with a freshly built AppSettings, so constructing this object also
 * loads the app settings from key 110 and the preferences. Nothing in this class writes settings
 * back.
 */
package galvivex.aleph.weather.settings;

import android.content.Context;
import android.content.SharedPreferences;

import galvivex.aleph.weather.WeatherApplication;

public class WidgetSettings {
	
	final private String commaSeparator=","; 
	final private String pipeSeparator="|";
	
	/**
	 * Set to the current time by setDefaults; no stored value is read for it.
	 */
	public long lastUpdated;
	final private String lastUpdateKey="LG00:";

	public String tempScheme;

	public int textColor;
	public int backgroundColor;
	public int delimColor;
	public int tempCurrColor;
	public int tempHighColor;
	public int tempLowColor;	
	/**
	 * loadPreferences does not read it, so it keeps the -1 from setDefaults.
	 */
	public float opacity;

	public int todayBackColor;
	public int tomorrowBackColor;
	public int moreBackColor;

	public boolean useDayOfWeek;
	public boolean showCurrentPicture;
	public boolean resetPosition;
	public boolean noLocationName;
	public boolean skipTodayNow;
	
	/**
	 * A failed load resets every field, so a partial mix of loaded and default values never
	 * survives.
	 */
	public WidgetSettings(Context context) {
		setDefaults(context);
		try {
			loadPreferences(context);
		}
		catch(Throwable lo) {
			WeatherApplication.logError("SettingsUI", "lo", lo);
			setDefaults(context);
		}
	}
	
	final private String sc01Key="SC01:";
	final private String ic02Key="IC02:";
	final private String ic03Key="IC03:";
	final private String ic04Key="IC04:";	
	final private String ic05Key="IC05:";
	final private String ic06Key="IC06:";	
	final private String ic07Key="IC07:";	
	final private String fc08Key="FC08:";
	final private String ic09Key="IC09:";	
	final private String ic10Key="IC10:";
	final private String ic11Key="IC11:";
	final private String ba01Key="BA01:";
	final private String ba02Key="BA02:";
	final private String ba03Key="BA03:";
	final private String ba04Key="BA04:";	
	final private String ba05Key="BA05:";
	
	
	private void setDefaults(Context context) {
		lastUpdated=System.currentTimeMillis();
		tempScheme="RAINBOW";
		textColor=0xffbbbbbb;
		backgroundColor=0xff000000;
		delimColor=0x80888888;
		tempCurrColor=0xfff3c910;
		tempHighColor=0xffffffb6;
		tempLowColor=0xff008cff;
		opacity=-1;
		todayBackColor=0x80606060;
		tomorrowBackColor=0x80b0b0b0;
		moreBackColor=0x80808080;
		useDayOfWeek=true;
		showCurrentPicture=true;
		resetPosition=false;
		noLocationName=false;
		skipTodayNow=false;
	}
	
	/**
	 * Each other read falls back to the field's current value, so setDefaults must run first. The
	 * AppSettings built here is used only by the two colorFromPrefs calls.
	 */
	private void loadPreferences(Context context) {		
		final AppSettings baseSettings=new AppSettings(context);
		final SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences",Context.MODE_PRIVATE);
		tempScheme=prefs.getString("prefs_color_widget_temp_scheme", tempScheme);
		textColor=WeatherColors.colorFromPrefs(baseSettings, prefs, WeatherColors.ColorRole.COLOR_WIDGET_TEXT, false);
		backgroundColor=WeatherColors.colorFromPrefs(baseSettings, prefs, WeatherColors.ColorRole.COLOR_WIDGET_BACKGROUND, false);
		delimColor=prefs.getInt("prefs_color_widget_delim", delimColor);
		tempCurrColor=prefs.getInt("prefs_color_widget_temp_curr", tempCurrColor);
		tempHighColor=prefs.getInt("prefs_color_widget_temp_high", tempHighColor);
		tempLowColor=prefs.getInt("prefs_color_widget_temp_low", tempLowColor);
		todayBackColor=prefs.getInt("prefs_gridwidget_back_today", todayBackColor);
		tomorrowBackColor=prefs.getInt("prefs_gridwidget_back_tomorrow", tomorrowBackColor);
		moreBackColor=prefs.getInt("prefs_gridwidget_back_more", moreBackColor);
		useDayOfWeek=prefs.getBoolean("prefs_widget_use_dayofweek", useDayOfWeek);
		showCurrentPicture=prefs.getBoolean("prefs_widget_show_current_pict", showCurrentPicture);
		resetPosition=prefs.getBoolean("prefs_widget_reset_position", resetPosition);
		noLocationName=prefs.getBoolean("prefs_widget_nolocname", noLocationName);
		skipTodayNow=prefs.getBoolean("prefs_widget_skiptodaynow", skipTodayNow);
	}
}
