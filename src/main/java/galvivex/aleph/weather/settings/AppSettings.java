/*
 * Holds the app's display settings as public fields, filled by the constructor in three passes:
 * built-in defaults, then the packed string stored at generic storage key 110, then the shared
 * preferences file. parseSettings reads the packed string, and toString writes it in the same
 * comma-separated "XXXX:value" form. saveToProvider stamps lastUpdated and writes that string back
 * to row 110. The default-location, interface-style and home-view setters change the field and
 * commit it to the preferences file only when the value differs. getIconFor passes the text,
 * background and iconset colors plus autoColors to the image cache to choose an icon.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.AppDefaults;

/**
 * Display settings come from two stores. A packed string at generic storage key 110 holds only
 * lastUpdated and tempColorCorrection; the shared preferences file holds everything else.
 */
public class AppSettings {
	
	final private String commaSeparator=","; 
	final private String pipeSeparator="|";
	
	/**
	 * Milliseconds since the epoch. setDefaults and saveToProvider set it to the current time, and
	 * the packed string overwrites it on load.
	 */
	public long lastUpdated;
	final private String lastUpdateKey="LG00:";
	
	public String interfaceStyle;
	public boolean showAllInterfaces;
	public int defaultLocation;//=-1;
	public String homeView;//default = ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name()
	
	
	public String dialogFontGeneric;//=null;
	public String dialogFontSize;//=AppDefaults.defaultValue()
	public String backgroundTheme;//="COLOR";
	public String backgroundPicturePath;//=null;
	public String imageMode;
	public int imageBlurFactor;
	
	public String appThemes;
	
	public String tempScheme;
	
	public int colorAppText;
	public int colorAppBackground;
	public int iconsetColor;
	public int colorAppInterface;
	public int colorAppSelector;
	public int tempCurrentColor;
	public int tempHighColor;
	public int tempLowColor;
	public float tempColorCorrection;//=0;
	public boolean autoColors;//=true;
	/**
	 * Defaults come first because loadPreferences falls back to several current field values. If
	 * either load throws, setDefaults runs again, so no half-loaded mix of stored and default
	 * values survives.
	 */
	public AppSettings(final Context context) {
		setDefaults(context);
		try {
			loadFromProvider(context);
			loadPreferences(context);
		}
		catch(final Throwable cr) {
			WeatherApplication.logError("SettingsUI", "cr", cr);
			setDefaults(context);
		}
	}
	
	final private String sourceKey="SI00:";
	final private String blurKey="BI01:";
	final private String iconSetKey="II02:";
	final private String styleKey="SI03:";
	final private String sizeKey="SI04:";
	final private String fontKey="SI05:";
	
	final private String boxKey="SB00:"; 
	final private String boxTextKey="SB01:";
	final private String boxIconKey="SB02:";
	final private String boxBorderKey="IB03:";
	
	final private String colorKey="SC00:";
	final private String colorTextKey="SC01:";
	final private String iconColorKey="IC02:";
	final private String iconTextKey="IC03:";
	final private String iconBackKey="IC04:";
	final private String iconBorderKey="IC05:";
	final private String iconSelectKey="IC06:";
	final private String iconHoverKey="IC07:";
	final private String iconShadowKey="IC08:";
	final private String iconHighKey="IC09:";
	final private String tempColorCorrectionKey="FC10:";
	final private String borderColorKey="BC11:";
	
	/**
	 * Splits on commas and drops whitespace around them. Only entries of at least five characters
	 * whose fifth character is a colon are kept; the first five characters are the label and the
	 * rest is the value. For "LG00:5000, FC10:1.5" it sets lastUpdated to 5000 and
	 * tempColorCorrection to 1.5. Null input leaves the defaults. An unknown label is only logged
	 * as a warning. A bad number is logged and skips just that entry, so fields parsed before it
	 * keep their new values.
	 */
	private void parseSettings(final String allSettings) {
		if (allSettings==null)
			return;
		final String [] settings=allSettings.split("\\s*,\\s*");
			for(final String nextSetting: settings) {
				if ( nextSetting != null &&
						nextSetting.length()>=5 &&
						nextSetting.charAt(4)==':') {
					try {
						final String label=nextSetting.substring(0, 5);
						final String value=nextSetting.substring(5);
						switch(label) {
						case lastUpdateKey: 
							lastUpdated=Long.parseLong(value);
							break;
						case tempColorCorrectionKey:	
							tempColorCorrection=Float.parseFloat(value);
							break;
						default:
							WeatherApplication.logWarn("SettingsUI", "ps:ns="+nextSetting,null);
						}
					} catch (final Throwable all) {
						WeatherApplication.logError("SettingsUI", "ps="+nextSetting+" all="+allSettings,all);
					}
				}
			}
	}
	
	/**
	 * iconsetColor copies colorAppText, so by default icons use the text color.
	 */
	private void setDefaults(final Context context) {
		lastUpdated=System.currentTimeMillis();
		
		interfaceStyle="TA_PANEL";
		showAllInterfaces=true;
		defaultLocation=-1;
		homeView=ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name();
		dialogFontGeneric=null;
		dialogFontSize=AppDefaults.defaultValue();
		backgroundTheme="COLOR";
		backgroundPicturePath=null;
		imageMode=context.getString(R.string.theme_img_mode_def);
		imageBlurFactor=0;
		
		appThemes="BLUE-GREY";
		tempScheme="RAINBOW";
		colorAppText=0xffdadada;
		colorAppBackground=0xff263e56;
		iconsetColor=colorAppText;
		colorAppInterface=0x503683b2;
		colorAppSelector=0x79477aaa;
		tempCurrentColor=0xfff3c910;
		tempHighColor=0xffffffb6;
		tempLowColor=0xff008cff;
		tempColorCorrection=0;
		autoColors=true;
	}
	
	/**
	 * Some reads fall back to literals and others to the field's current value from setDefaults.
	 * The literals repeat the setDefaults values, so a default changed in one place must be
	 * changed in the other.
	 */
	private void loadPreferences(final Context context) {		
		final SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences",Context.MODE_PRIVATE);
		interfaceStyle=prefs.getString("prefs_interface_style", "TA_PANEL");
		showAllInterfaces=prefs.getBoolean("prefs_show_all_interfaces", true);
		defaultLocation=prefs.getInt("default_location", -1);
		homeView=prefs.getString("prefs_home_view", ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name());
		
		dialogFontGeneric=prefs.getString("prefs_dialog_font_generic", dialogFontGeneric);
		dialogFontSize=prefs.getString("prefs_dialog_font_size_generic", dialogFontSize);
		backgroundTheme=prefs.getString("prefs_app_background_theme", "COLOR");
		backgroundPicturePath=prefs.getString("prefs_app_background_picture_path", null);
		imageMode=prefs.getString(context.getString(R.string.prefs_img_mode), context.getString(R.string.theme_img_mode_def));
		imageBlurFactor=prefs.getInt(context.getString(R.string.prefs_img_blur_factor), 0);
		
		appThemes=prefs.getString("prefs_color_app_themes", appThemes);
		tempScheme=prefs.getString("prefs_color_dialog_temp_scheme", tempScheme);
		tempCurrentColor=prefs.getInt("prefs_color_dialog_temp_curr", tempCurrentColor);
		tempHighColor=prefs.getInt("prefs_color_dialog_temp_high", tempHighColor);
		tempLowColor=prefs.getInt("prefs_color_dialog_temp_low", tempLowColor);
		autoColors=prefs.getBoolean("prefs_switch_autocolors", true);
		
		// colorFromPrefs receives this object, so every field assigned above is already loaded
		// when it runs. Only the iconset call passes true as the last argument, and its result is
		// used only when prefs_iconset_color holds no value.
		colorAppBackground=WeatherColors.colorFromPrefs(this, prefs, WeatherColors.ColorRole.COLOR_APP_BACKGROUND, false);
		colorAppText=WeatherColors.colorFromPrefs(this, prefs, WeatherColors.ColorRole.COLOR_APP_TEXT, false);
		iconsetColor=prefs.getInt("prefs_iconset_color", WeatherColors.colorFromPrefs(this, prefs, WeatherColors.ColorRole.COLOR_APP_TEXT, true));
		colorAppInterface=WeatherColors.colorFromPrefs(this, prefs, WeatherColors.ColorRole.COLOR_APP_INTERFACE, false);
		colorAppSelector=WeatherColors.colorFromPrefs(this, prefs, WeatherColors.ColorRole.COLOR_APP_SELECTOR, false);
	}

	/**
	 * A null stored value leaves the defaults in place. Exceptions propagate to the constructor,
	 * which resets everything.
	 */
	private void loadFromProvider(final Context context) {
		final String allPrefs=ProviderQueries.getStoredValue(context, 110);
		parseSettings(allPrefs);
	}
	
	public int getIconFor(final Station station) {
		return WeatherImageCache.chooseIconValue(station, colorAppText, colorAppBackground, iconsetColor, autoColors);
	}	

	/**
	 * lastUpdated is stamped before serializing, so the saved string carries the save time. The
	 * update targets the same row, key 110, that loadFromProvider reads. A failure is only logged,
	 * and the in-memory fields keep their new values.
	 */
	public void saveToProvider(final Context context) {
		lastUpdated=System.currentTimeMillis();
		final String storage=this.toString();
		try {
			final ContentValues values = new ContentValues();
			values.put("value", storage);
			context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), 
					values, "key=?", new String[] {Integer.toString(110)});
			
		} catch (final Throwable sv) {
			WeatherApplication.logError("SettingsUI", "sv", sv);
		}
	}
	
	/**
	 * Writes only when the value changes. commit writes synchronously and its result is not
	 * checked; setInterfaceStyle and setHomeView follow the same pattern.
	 */
	public void setDefaultLocation(final Context context, final int newDefault) {
		if (defaultLocation != newDefault) {
			defaultLocation= newDefault;
			final SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences",Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor=prefs.edit();
			editor.putInt("default_location", defaultLocation);
			editor.commit();
		}
	}
	
	public void setInterfaceStyle(final Context context, final String newInterface) {
		if (!interfaceStyle.equals(newInterface)) {
			interfaceStyle=newInterface;
			final SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences",Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor=prefs.edit();
			editor.putString("prefs_interface_style", interfaceStyle);
			editor.commit();
		}
	}
	
	public void setHomeView(final Context context, final String newHomeView) {
		if (!homeView.equals(newHomeView)) {
			homeView=newHomeView;
			final SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences",Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor=prefs.edit();
			editor.putString("prefs_home_view", homeView);
			editor.commit();
		}
	}
	
	
	/**
	 * Produces "LG00:<millis>,FC10:<float>," with a trailing comma, which String.split discards
	 * when parseSettings reads it back; the default correction is written as "FC10:0.0". Returns
	 * null only if building the string throws.
	 */
	@Override
	public String toString() {
		try {			
			
			final StringBuilder storage= new StringBuilder(256);
			storage.append(lastUpdateKey).append(Long.toString(lastUpdated)).append(commaSeparator);
			storage.append(tempColorCorrectionKey).append(Float.toString(tempColorCorrection)).append(commaSeparator);
			
			return storage.toString();
		} catch (Throwable ts) {
			WeatherApplication.logError("SettingsUI", "ts", ts);
			return null;
		}
	}
}
