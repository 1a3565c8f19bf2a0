/*
 * Holds the app's display preferences (language, icon set, date and time style, measurement units)
 * and stores them as a single comma-separated string under key 107 of the content provider's
 * generic storage. Construction first fills in defaults, some taken from the device locale's
 * country, and then applies whatever the stored string supplies, so missing or unparsable entries
 * keep their defaults. save stamps lastSaved and writes toString's output back under the same key,
 * and loadSettings reads that same format, so the two must change together. The unit fields are
 * plain strings that setUnitSystem fills as a group and that isMetric and isImperial test as a
 * group.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.WeatherImageCache;

public class WeatherSettings {
  /**
   * Time of the last save
   */
  public long lastSaved;
  /**
   * Language
   */
  public String language;
  /**
   * Key passed to WeatherImageCache.settingsFromKey by getIconSet; it defaults to
   * WeatherImageCache.defaultKey().
   */
  public String iconSetKey;
  public boolean preciseTemperature;
  public boolean feelsLikeAsTemperature;
  public String dateFormat;
  public String displaySeparator;
  public boolean use24HourTime;
  /**
   * setUnitSystem writes these five unit codes together as either the ENGLISH or the METRIC set,
   * but loading can set each one separately, so a mix is possible.
   */
  public String temperatureUnit;
  public String pressureUnit;
  public String windSpeedUnit;
  public String precipitationUnit;
  public String distanceUnit;
  public String windDirectionStyle;
  public String feelsLikeIndex;
  private final String logTag = "SettingsApp";
  private final String fieldSeparator = ",";
  /**
   * Each entry header is four characters plus ':', the five-character prefix that loadSettings
   * checks. loadSettings matches the same literals in its switch rather than reading these fields,
   * so changing one here without the other stops that entry from loading.
   */
  private final String keyLastSaved = "LG00:";
  private final String keyLanguage = "LANG:";
  private final String keyIconSet = "OG02:";
  private final String keyPreciseTemperature = "BG03:";
  private final String keyFeelsLikeAsTemperature = "BG04:";
  private final String keyDateFormat = "SD00:";
  private final String keyDisplaySeparator = "SD01:";
  private final String keyUse24HourTime = "SD02:";
  private final String keyTemperatureUnit = "SU00:";
  private final String keyPressureUnit = "SU01:";
  private final String keyWindSpeedUnit = "SU02:";
  private final String keyPrecipitationUnit = "SU03:";
  private final String keyDistanceUnit = "SU04:";
  private final String keyWindDirectionStyle = "SU05:";
  private final String keyFeelsLikeIndex = "SU06:";

  /**
   * Defaults are applied first so any entry missing from the stored string keeps its default. If
   * loading throws, defaults are applied again to drop values already loaded.
   */
  public WeatherSettings(Context context) {
    setDefaults();
    try {
      loadFromProvider(context);
    } catch (Throwable t) {
      WeatherApplication.logError("SettingsApp", "cnld", t);
      setDefaults();
    }
  }

  /**
   * Parses comma separated "KEY0:value" entries; '!' in a value stands for ','.
   */
  private void loadSettings(String settings) {
    if (settings == null) {
      return;
    }
    // The regex also trims whitespace around each comma. The separator that toString writes after
    // the last entry leaves an empty last piece, which split drops.
    String[] parts = settings.split("\\s*,\\s*");
    for (String part : parts) {
      // Pieces shorter than the five-character header, or without ':' in the fifth position, are
      // skipped without logging.
      if (part == null || part.length() < 5) {
        continue;
      }
      if (part.charAt(4) != ':') {
        continue;
      }
      int prefixLength = 5;
      try {
        String header = part.substring(0, prefixLength);
        // Example: "SD00:MMM! dd" gives header "SD00:" and value "MMM, dd", restoring the comma
        // that toString escaped.
        String value = part.substring(prefixLength).replace("!", ",");
        int identity;
        // The header is mapped to an index first and the index to a field second; an unknown
        // header reaches the default branch below and is logged as a warning.
        switch (header) {
          case "LG00:":
            identity = 0;
            break;
          case "LANG:":
            identity = 1;
            break;
          case "OG02:":
            identity = 2;
            break;
          case "BG03:":
            identity = 3;
            break;
          case "BG04:":
            identity = 4;
            break;
          case "SD00:":
            identity = 5;
            break;
          case "SD01:":
            identity = 6;
            break;
          case "SD02:":
            identity = 7;
            break;
          case "SU00:":
            identity = 8;
            break;
          case "SU01:":
            identity = 9;
            break;
          case "SU02:":
            identity = 10;
            break;
          case "SU03:":
            identity = 11;
            break;
          case "SU04:":
            identity = 12;
            break;
          case "SU05:":
            identity = 13;
            break;
          case "SU06:":
            identity = 14;
            break;
          default:
            identity = -1;
            break;
        }
        switch (identity) {
          case 0:
            // A non-numeric value throws here and is caught below, leaving lastSaved unchanged;
            // later entries are still processed.
            this.lastSaved = Long.parseLong(value);
            break;
          case 1:
            this.language = value;
            break;
          case 2:
            this.iconSetKey = value;
            break;
          case 3:
            // Boolean.parseBoolean never throws: anything other than "true" (ignoring case)
            // becomes false.
            this.preciseTemperature = Boolean.parseBoolean(value);
            break;
          case 4:
            this.feelsLikeAsTemperature = Boolean.parseBoolean(value);
            break;
          case 5:
            this.dateFormat = value;
            break;
          case 6:
            this.displaySeparator = value;
            break;
          case 7:
            this.use24HourTime = Boolean.parseBoolean(value);
            break;
          case 8:
            this.temperatureUnit = value;
            break;
          case 9:
            this.pressureUnit = value;
            break;
          case 10:
            this.windSpeedUnit = value;
            break;
          case 11:
            this.precipitationUnit = value;
            break;
          case 12:
            this.distanceUnit = value;
            break;
          case 13:
            this.windDirectionStyle = value;
            break;
          case 14:
            this.feelsLikeIndex = value;
            break;
          default:
            WeatherApplication.logWarn(this.logTag, "ps:ns=" + part, null);
            break;
        }
      } catch (Throwable t) {
        // A failed entry is logged together with the whole string, and the loop goes on to the
        // next entry.
        WeatherApplication.logError(this.logTag, "ps=[" + part + "]_all=" + settings, t);
        continue;
      }
    }
  }

  private void loadFromProvider(Context context) {
    // 107 is the same storage key that save updates.
    String gen = ProviderQueries.getStoredValue(context, 107);
    loadSettings(gen);
  }

  private void setDefaults() {
    preciseTemperature = false;
    feelsLikeAsTemperature = false;
    // lastSaved starts at construction time and is replaced by the stored value if one parses.
    this.lastSaved = System.currentTimeMillis();
    this.language = "AUTO";
    this.iconSetKey = WeatherImageCache.defaultKey();
    this.dateFormat = "MMM, dd";
    this.displaySeparator = ".";
    this.use24HourTime = true;
    // Countries US, LR and MM default to ENGLISH units; every other country, including an empty
    // country code, gets METRIC.
    String country = Locale.getDefault().getCountry();
    String system;
    switch (country) {
      case "US":
      case "LR":
      case "MM":
        system = "ENGLISH";
        break;
      default:
        system = "METRIC";
        break;
    }
    setUnitSystem(system);
    this.windDirectionStyle = "ARROW";
    this.feelsLikeIndex = "HI";
  }

  /**
   * Sets all five unit fields for "ENGLISH" or "METRIC"; any other string returns before touching
   * a field, leaving the current units as they are.
   */
  public void setUnitSystem(String system) {
    String distance;
    switch (system) {
      case "ENGLISH":
        this.temperatureUnit = "F";
        this.pressureUnit = "INHG";
        this.windSpeedUnit = "MPH";
        this.precipitationUnit = "INH";
        distance = "MI";
        break;
      case "METRIC":
        this.temperatureUnit = "C";
        this.pressureUnit = "HPA";
        this.windSpeedUnit = "MPS";
        this.precipitationUnit = "MMH";
        distance = "KM";
        break;
      default:
        return;
    }
    this.distanceUnit = distance;
  }

  public boolean isImperial() {
    // True only if all five units match the ENGLISH set; a mixed selection makes both this and
    // isMetric false.
    return this.temperatureUnit.equals("F") && this.pressureUnit.equals("INHG") && this.windSpeedUnit.equals("MPH") && this.precipitationUnit.equals("INH") && this.distanceUnit.equals("MI");
  }

  public boolean save(Context context) {
    // Stamped before serializing so the stored string carries the save time.
    this.lastSaved = System.currentTimeMillis();
    try {
      ContentValues values = new ContentValues();
      values.put("value", toString());
      // Updates the generic storage row whose key is 107, which loadFromProvider reads back. The
      // method returns true whenever update returns without throwing; the count of updated rows is
      // not examined.
      context.getContentResolver().update(
          Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
          values,
          "key=?",
          new String[]{Integer.toString(107)});
      return true;
    } catch (Throwable t) {
      WeatherApplication.logError(logTag, "sv", t);
    }
    return false;
  }

  public Station getIconSet(Context context) {
    return WeatherImageCache.settingsFromKey(context, this.iconSetKey);
  }

  public boolean isMetric() {
    // Mirror of isImperial for the METRIC set.
    return this.temperatureUnit.equals("C") && this.pressureUnit.equals("HPA") && this.windSpeedUnit.equals("MPS") && this.precipitationUnit.equals("MMH") && this.distanceUnit.equals("KM");
  }

  public Locale getLocale() {
    try {
      // "AUTO" or null falls through to the device's default locale; any other value is used as
      // the locale's language code.
      if (this.language != null && !"AUTO".equals(this.language)) {
        return new Locale(this.language);
      }
    } catch (Throwable t) {
      WeatherApplication.logError(logTag, "getlocale=" + this.language, t);
    }
    return Locale.getDefault();
  }

  /**
   * Serializes the settings in the format read by loadSettings; on failure returns what was built so far.
   */
  @Override
  public String toString() {
    String value = null;
    try {
      // Entry order does not matter for loading, since each entry carries its own header. Only
      // dateFormat has its commas escaped as '!'.
      value = keyLastSaved + Long.toString(this.lastSaved) + fieldSeparator;
      value += keyLanguage + this.language + fieldSeparator;
      value += keyIconSet + this.iconSetKey + fieldSeparator;
      value += keyPreciseTemperature + Boolean.toString(this.preciseTemperature) + fieldSeparator;
      value += keyFeelsLikeAsTemperature + Boolean.toString(this.feelsLikeAsTemperature) + fieldSeparator;
      value += keyDateFormat + this.dateFormat.replace(",", "!") + fieldSeparator;
      value += keyDisplaySeparator + this.displaySeparator + fieldSeparator;
      value += keyUse24HourTime + Boolean.toString(this.use24HourTime) + fieldSeparator;
      value += keyTemperatureUnit + this.temperatureUnit + fieldSeparator;
      value += keyPressureUnit + this.pressureUnit + fieldSeparator;
      value += keyWindSpeedUnit + this.windSpeedUnit + fieldSeparator;
      value += keyPrecipitationUnit + this.precipitationUnit + fieldSeparator;
      value += keyDistanceUnit + this.distanceUnit + fieldSeparator;
      value += keyWindDirectionStyle + this.windDirectionStyle + fieldSeparator;
      value += keyFeelsLikeIndex + this.feelsLikeIndex + fieldSeparator;
    } catch (Throwable t) {
      WeatherApplication.logError(logTag, "ts", t);
    }
    return value;
  }
}
