/*
 * Resolves weather-condition icons as Drawables for a day period, a weather code and an icon set
 * (a Station), and can tint and rescale them. getIconFull tries its sources in order: a small
 * in-memory LRU of untinted bitmaps, then PNG files on disk for user and downloaded sets, then
 * drawables in another installed package, then the app's own drawables, and finally a placeholder.
 * Each source falls back from the exact code to simplified and coarse codes, and from the night
 * variant to the day one. Static helpers build default settings and map icon-set Stations to and
 * from string keys. The memory cache is bound to one icon set at a time: a request for another set
 * clears it, and close() drops it for good.
 */
package galvivex.aleph.weather.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.Place;

public class WeatherImageCache implements Closeable
{
	/**
	 * Relative to the external storage root: findIconFile and settingsFromKey append it to
	 * Environment.getExternalStorageDirectory(). It ends with a separator, so customIconsDir can
	 * follow it directly.
	 */
	public final static String appDataPath = File.separator + "Android" + File.separator + "data" + File.separator + "galvivex.aleph.weather" + File.separator + "files" +File.separator;
	/**
	 * The set's label is appended to this directory name, except for label 0; label 2 gives
	 * "custom/icons2".
	 */
	public final static String customIconsDir = "custom" + File.separator + "icons";

	private Context context;
	/**
	 * Null when built with localInstances of 0 or less, and after close(); every use checks for
	 * null first.
	 */
	private BitmapLruCache memoryCache = null;

	public WeatherImageCache(Context context)
	{
		this(context, 7);
	}

	/**
	 * A localInstances of 0 or less disables the memory cache, so each request goes back to files
	 * or resources.
	 */
	public WeatherImageCache(Context context, int localInstances)
	{
		this.context = context;
		if(localInstances > 0)
			memoryCache = new BitmapLruCache(context, localInstances);
	}


	// Falls back from the exact code to simplified codes and to the day variant
	public static int findDrawableId(Resources resources, String packageName, DayPeriod period, int setVersion, int code)
	{
		// Twilight counts as night here, unlike buildIconFileName, which gives it its own "t-"
		// prefix; every other period, midnight sun included, takes the day prefix.
		String dayPrefix = period.equals(DayPeriod.NIGHT) || period.equals(DayPeriod.POLAR_NIGHT) || period.equals(DayPeriod.TWILIGHT) ? "n_" : "d_";
		// Set 0 adds no suffix, while set 3 adds "_3".
		String version = setVersion == 0 ? "" : "_" + Integer.toString(setVersion);

		// Trace for night code 803 in set 1: "n_803_1", then the night and day names of
		// simplifyCode(803), then those of simplifyCodeCoarse(803). A result of 0 means no name
		// matched.
		int resId = resources.getIdentifier(dayPrefix + Integer.toString(code) + version, "drawable", packageName);
		if(resId == 0) resId = resources.getIdentifier(dayPrefix + Integer.toString(AbstractMeteoProvider.simplifyCode(code)) + version, "drawable", packageName);
		if(resId == 0) resId = resources.getIdentifier("d_" + Integer.toString(AbstractMeteoProvider.simplifyCode(code)) + version, "drawable", packageName);
		if(resId == 0) resId = resources.getIdentifier(dayPrefix + Integer.toString(AbstractMeteoProvider.simplifyCodeCoarse(code)) + version, "drawable", packageName);
		if(resId == 0) resId = resources.getIdentifier("d_" + Integer.toString(AbstractMeteoProvider.simplifyCodeCoarse(code)) + version, "drawable", packageName);
		return resId;
	}

	/**
	 * Returns 0 whenever the station has autoColor off. With checkLight, it returns defaultVal
	 * when the lightness of val and alpha lie within 25 of each other, e.g. 40 and 55 differ by 15
	 * and give defaultVal; otherwise it returns val.
	 */
	public static int chooseIconValue(Station station, int defaultVal, int alpha, int val, boolean checkLight)
	{
		if (!station.autoColor ) {
            return 0;
        }

		if (checkLight) {
			int lD = WeatherColors.lightness(val);
			int lM = WeatherColors.lightness(alpha);
			if (Math.abs(lM - lD) < 25) return defaultVal;
		}

		return val;
	}

	/**
	 * Works on a mutable ARGB_8888 copy, so the input bitmap is left as is. Each pixel with
	 * non-zero alpha becomes WeatherColors.scaleAlpha of the alpha argument (callers pass
	 * tailColor) and that pixel's alpha, so the shape survives through the alpha channel while
	 * fully transparent pixels stay transparent.
	 */
	public static Bitmap tintBitmap(Bitmap bitmap, int alpha)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap destimg = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int[] pix = new int[width * height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		for (int i = 0; i < pix.length; i++) {
			int alphaOrig = Color.alpha(pix[i]);
			if (alphaOrig != 0)
				pix[i] = WeatherColors.scaleAlpha(alpha, alphaOrig);
		}
		destimg.setPixels(pix, 0, width, 0, 0, width, height);
		return destimg;
	}

	@SuppressWarnings("deprecation")
	private static Bitmap drawableToBitmap(Drawable drawable)
	{
		// Drawables without an intrinsic size report 0 or less; they are drawn into a 1x1 bitmap,
		// since createBitmap rejects sizes below 1.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		if(bitmap.isRecycled()) WeatherApplication.logError("WeatherImagesCache", "rcy1=", null);
		return bitmap;
	}

	// A scale above 0 is the icon's height in pixels, with its proportions kept; other drawables
	// and a scale of -1 leave the icon as it is.
	private Drawable scaleIcon(Drawable drawable, int scale)
	{
		// Width comes from integer arithmetic: a 64x48 bitmap at scale 96 becomes 128x96. Math.max
		// keeps a very thin result at 1 px wide.
		if (scale <= 0 || !(drawable instanceof BitmapDrawable)) return drawable;
		Bitmap b = ((BitmapDrawable) drawable).getBitmap();
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * scale / b.getHeight()), scale, true));
	}

	@SuppressWarnings("deprecation")
	private static Drawable loadLegacyDrawable(Resources res, int id)
	{
		// Resolving through TypedValue with resolveRefs true follows a drawable that is an alias
		// of another resource before it is loaded.
		TypedValue value = new TypedValue();
		res.getValue(id, value, true);
		return res.getDrawable(value.resourceId);
	}

	private Drawable loadDrawable(Resources res, String packageName, DayPeriod period, int setVersion, int code)
	{
		// Returns null when findDrawableId matches nothing, which lets getIconFull move on to its
		// next source; Lollipop and later load with the context theme.
		int id = findDrawableId(res, packageName, period, setVersion, code);
		if (id != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				return res.getDrawable(id, context.getTheme());
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				return res.getDrawable(id);
			else
				return loadLegacyDrawable(res, id);
		} else
			return null;
	}

    private File findIconFile(DayPeriod period, Station settings, int code) {
        try {
            String baseDir = null;
            String subDir = null;
            // Only OWM and METNO sets (in the app-private data directory) and USER sets (on
            // external storage) have files; any other source type has none.
            switch (settings.sourceType) {
                case "OWM":
                case "METNO":
                    baseDir = context.getDir("data", Context.MODE_PRIVATE).getPath();
                    subDir = "/picts/" + settings.sourceType;
                    break;
                case "USER":
                    baseDir = Environment.getExternalStorageDirectory() + appDataPath;
                    subDir = customIconsDir + (settings.label != 0 ? Integer.toString(settings.label) : "");
                    break;
                default:
                    return null;
            }
            // Example: USER set 2, night, code 500 first checks
            // ".../files/custom/icons2/n-500.png" under external storage.
            File check = new File(baseDir + subDir + File.separator + buildIconFileName(period, code));
            if (check.exists() && check.isFile() && check.canRead()) {
                return check;
            }
            // Code 0 stops after the exact lookup. Otherwise the search tries the simplified code
            // with this period and then with day, then does the same for the coarse code.
            if(code == 0) return null;
            int simplified = AbstractMeteoProvider.simplifyCode(code);
            check = new File(baseDir + subDir + File.separator + buildIconFileName(period, simplified));
            if (check.exists() && check.isFile() && check.canRead()) {
                return check;
            }
            check = new File(baseDir + subDir + File.separator + buildIconFileName(DayPeriod.DAY, simplified));
            if (check.exists() && check.isFile() && check.canRead()) {
                return check;
            }
            simplified = AbstractMeteoProvider.simplifyCodeCoarse(code);
            check = new File(baseDir + subDir + File.separator + buildIconFileName(period, simplified));
            if (check.exists() && check.isFile() && check.canRead()) {
                return check;
            }
            check = new File(baseDir + subDir + File.separator + buildIconFileName(DayPeriod.DAY, simplified));
            if (check.exists() && check.isFile() && check.canRead()) {
                return check;
            }
            return null;
        } catch(Throwable e) {
            // Any failure while probing files is logged and treated as no file.
            WeatherApplication.logError("WeatherImagesCache", "gfi", e);
            return null;
        }
    }

	private String buildIconFileName(DayPeriod period, int code)
	{
		// Day and midnight sun map to "d-", night and polar night to "n-", and anything else,
		// twilight included, to "t-".
		String dayPrefix = period.equals(DayPeriod.DAY) || period.equals(DayPeriod.MIDNIGHT_SUN) ? "d-" : (period.equals(DayPeriod.NIGHT) || period.equals(DayPeriod.POLAR_NIGHT) ? "n-" : "t-");
		return dayPrefix + Integer.toString(code) + ".png";
	}

	/**
	 * Describes built-in set 1 with auto colouring on; a null context only changes moduleName to
	 * the fixed "Default".
	 */
	public static Station defaultSettings(Context context)
	{
		Station settings = new Station();
		settings.moduleName = context != null ? context.getString(R.string.text_Default) : "Default";
		settings.title = "Climacons";
		settings.author = "Jane Roe";
		settings.style = "minimal";
		settings.sourceType = "APP_SET|1";
		settings.label = 1;
		settings.autoColor = true;
		settings.visible = true;
		settings.fromPackage = false;
		return settings;
	}

	public static String settingsKey(Station settings)
	{
		// Joins sourceType and label with a bar, so a USER set labelled 2 gives "USER|2".
		return settings.sourceType + "|" + Integer.toString(settings.label);
	}

	public static String defaultKey()
	{
		return "APP_SET|1";
	}

	public static Station settingsFromKey(Context context, String key)
	{
		// Every path returns this object, changed or not, so a key that cannot be resolved yields
		// the default set. If parsing throws, e.g. on a non-numeric set number, the fields already
		// changed stay changed.
		Station settings = defaultSettings(context);
		try {
			// Null and the two known spellings of the default key return the defaults untouched.
			if (key == null || key.equals("APP_SET|1")) return settings;
			if (key.equals("0|1|APP_SET")) return settings;
			// LOADMORE only fills in display text; its source fields stay those of the default
			// set.
			if (key.equals("LOADMORE")) {
				settings.moduleName = "";
				settings.title = context.getString(R.string.text_more_icons);
				settings.author = "Sample Studio";
				settings.style = "20+ icon sets";
				return settings;
			}
			// Built-in set 0 has autoColor off, so getIconFull never tints it.
			if (key.equals("APP_SET") || key.equals("APP_SET|0")) {
				settings.moduleName = "";
				settings.title = "Weezle set";
				settings.author = "sample_artist deviantart.com";
				settings.style = "minimal";
				settings.sourceType = "APP_SET|0";
				settings.label = 0;
				settings.autoColor = false;
				settings.visible = true;
				settings.fromPackage = false;
				return settings;
			}
			if (key.startsWith("USER") || key.startsWith("0x0F00")) {
				// Without writable storage the user set is not read, and the defaults come back.
				if(!((WeatherApplication)context.getApplicationContext()).isStorageWritable()) return settings;
				String[] keys = key.split("\\|");

				// A key such as "USER|2" sets label 2; a key with no bar keeps label 1 from the
				// defaults.
				if (keys.length > 1)
					settings.label = Integer.parseInt(keys[1]);
				settings.moduleName = context.getString(R.string.text_User_icon_set);
				settings.title = Integer.toString(settings.label);
				settings.author = "";
				settings.style = "";
				settings.sourceType = "USER";
				settings.visible = true;
				settings.fromPackage = false;

				String baseDir = Environment.getExternalStorageDirectory() + appDataPath;
				String subDir = customIconsDir + (settings.label != 0 ? Integer.toString(settings.label) : "");
				// Auto colouring is on only when an "autocolor" file exists in the set's
				// directory; its contents are not read.
				File check = new File(baseDir + subDir + File.separator + "autocolor");
				settings.autoColor = check.exists();
				return settings;
			}
			// Icon set provided by another installed package: "<package>|<set number>"
			settings.fromPackage = true;
			// fromPackage is already true at this point. A missing package or resource therefore
			// returns default text with fromPackage true, and getIconFull then falls back to the
			// built-in drawables.
			String[] keys = key.split("\\|");
			if (keys.length == 0)
				return settings;
			String packageName = keys[0];
			if (keys.length > 1)
				settings.label = Integer.parseInt(keys[1]);
			PackageManager pm = context.getPackageManager();
			Resources resources = null;
			try {
				resources = pm.getResourcesForApplication(packageName);
			} catch (PackageManager.NameNotFoundException ex) {
				return settings;
			}
			if (resources == null) return settings;
			// Example: key "pkg|3" reads the string resource iconset_3 from that package; without
			// a number, label 1 applies.
			int resId = resources.getIdentifier("iconset_" + Integer.toString(settings.label), "string", packageName);
			if (resId == 0) return settings;
			String infoStr = resources.getString(resId);
			// The resource string is "title|author|style|autoColor|visible"; missing fields default,
			// with autoColor false and visible true.
			String[] info = infoStr.split("\\|");

			settings.title = info.length > 0 ? info[0] : Integer.toString(settings.label);
			settings.author = info.length > 1 ? info[1] : "";
			settings.style = info.length > 2 ? info[2] : "";
			resId = resources.getIdentifier("module_short_name", "string", packageName);
			settings.moduleName = resId != 0 ? resources.getString(resId) : "";
			// sourceType now holds the package name, which getIconFull passes to
			// getResourcesForApplication.
			settings.sourceType = packageName;
			settings.autoColor = info.length > 3 ? info[3].equals("1") : false;
			settings.visible = info.length > 4 ? info[4].equals("1") : true;
		} catch(Throwable e) {
			WeatherApplication.logError("WeatherImagesCache", "mit", e);
		}
		return settings;
	}

    public Drawable getIcon(DayPeriod period, int code, Station settings, int tailColor) {
        // -1 as the scale keeps the icon at its own size.
        return getIconFull(period, code, settings, settings.autoColor, tailColor, -1);
    }

    public Drawable getIconScaled(DayPeriod period, int code, Station settings, int tailColor, int scale) {
        return getIconFull(period, code, settings, settings.autoColor, tailColor, scale);
    }

    /**
     * Tinting happens only when both the autocolor argument and settings.autoColor are true, so a
     * caller can refuse tinting even for sets that allow it.
     */
    public Drawable getIconFull(DayPeriod period, int code, Station settings, boolean autocolor, int tailColor, int scale)
	{
		try {
			Bitmap b;
			if (memoryCache != null) {
				// A request for a different set empties the cache and adopts that set. The lookup
				// is skipped because nothing for the new set can be cached yet.
				if(memoryCache.settings != null && !memoryCache.settings.matches(settings)) {
					clearMemoryCache();
					memoryCache.settings.copyFrom(settings);
				} else {
					b = memoryCache.get(code, period, settings);
					if (b != null) {
						// The cache keeps untinted bitmaps and hands out copies only. Tinting, or
						// a later clear() that recycles cached bitmaps, therefore never alters a
						// drawable already returned.
						b = b.copy(Bitmap.Config.ARGB_8888, false);
						if (autocolor && settings.autoColor) {
							b = tintBitmap(b, tailColor);
						}
						return scaleIcon(new BitmapDrawable(context.getResources(), b), scale);
					}
				}
			}

			try {
				// Files are tried only when storage is writable and the set is file-based.
				// Failures here are logged, and the method moves on to resources.
				if(((WeatherApplication)context.getApplicationContext()).isStorageWritable() && (settings.sourceType.equals("USER") || settings.sourceType.equals("OWM") || settings.sourceType.equals("METNO"))) {
					File ifile = findIconFile(period, settings, code);
					if (ifile != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						b = BitmapFactory.decodeFile(ifile.getPath(), options);
						if (b != null) {
							// The decoded bitmap is cached untinted before a copy of it is tinted.
							if (memoryCache != null)
                                memoryCache.put(code, period, b, settings);
                            b = b.copy(Bitmap.Config.ARGB_8888, false);

							if (autocolor && settings.autoColor) {
								b = tintBitmap(b, tailColor);
							}
							return scaleIcon(new BitmapDrawable(context.getResources(), b), scale);
						}
					}
				}
			} catch(Throwable e) {
				WeatherApplication.logError("WeatherImagesCache", "fi_p", e);
			}

			Drawable drawable = null;

			// Package sets load from the other application's resources, with the set number as the
			// drawable version suffix.
			if (settings.fromPackage) {
				PackageManager pm = context.getPackageManager();
				try {
					android.content.res.Resources resources = pm.getResourcesForApplication(settings.sourceType);
					if (resources != null) {
						drawable = loadDrawable(resources, settings.sourceType, period, settings.label, code);
					}
				} catch (android.content.pm.PackageManager.NameNotFoundException ex) {
				}
			}

			if (drawable == null) {
				// Built-in sets use their own label; other sets whose earlier sources found
				// nothing borrow the default set's icons.
				if (settings.sourceType.equals("APP_SET|0") || settings.sourceType.equals("APP_SET|1")) {
					drawable = loadDrawable(context.getResources(), context.getPackageName(), period, settings.label, code);
				} else {
					drawable = loadDrawable(context.getResources(), context.getPackageName(), period, defaultSettings(context).label, code);
				}
				// For set 0, this retries codes of 100 and above with the default set's label; a
				// code still unresolved is logged.
				if (drawable == null && code >= 100) {
					drawable = loadDrawable(context.getResources(), context.getPackageName(), period, defaultSettings(context).label, code);
				}
				if(drawable == null && code >= 100) WeatherApplication.logError("WeatherImagesCache", "ndf["+ code +"]ss=" +defaultSettings(context).label, null);
			}

			// The placeholder is shown when no source has an icon for this code.
			if (drawable == null)
				return context.getResources().getDrawable(R.drawable.unknown);

			// From resources, only icons for auto-coloured sets enter the cache. With autocolor
			// false, or a set without autoColor, the drawable is returned as loaded: scaled, but
			// neither tinted nor cached.
			if (autocolor) {
				if (!settings.autoColor) return scaleIcon(drawable, scale);
				b = drawableToBitmap(drawable);
				if(b.isRecycled()) WeatherApplication.logError("WeatherImagesCache", "rcy0!", null);
				if (memoryCache != null)
					memoryCache.put(code, period, b, settings);

				b = b.copy(Bitmap.Config.ARGB_8888, false);
				b = tintBitmap(b, tailColor);
				return scaleIcon(new BitmapDrawable(context.getResources(), b), scale);
			}

			return scaleIcon(drawable, scale);
		} catch(Throwable e) {
			WeatherApplication.logError("WeatherImagesCache", "gib", e);
			return context.getResources().getDrawable(R.drawable.unknown);
		}
	}

	public Drawable getIconAt(Place place, long time, int code, Station settings, int tailColor)
	{
		return getIconAtFull(place, time, code, settings, settings.autoColor, tailColor, -1);
	}

	public Drawable getIconAtScaled(Place place, long time, int code, Station settings, int tailColor, int scale)
	{
		return getIconAtFull(place, time, code, settings, settings.autoColor, tailColor, scale);
	}

	/**
	 * Derives the day period for the place and time from SunDataCache, then defers to getIconFull.
	 * Unlike getIconFull, a failure here returns null rather than the placeholder.
	 */
	public Drawable getIconAtFull(Place place, long time, int code, Station settings, boolean autocolor, int tailColor, int scale)
	{
		try {
			SunDataCache sdc = new SunDataCache(context);
			DayPeriod dp = sdc.getSunState(place, time);
			return getIconFull(dp, code, settings, autocolor, tailColor, scale);
		} catch (Throwable e) {
			WeatherApplication.logError("WeatherImagesCache", "gi1", e);
			return null;
		}
	}
	
	/**
	 * Recycles every cached bitmap; drawables handed out earlier are copies and stay usable.
	 */
	public void clearMemoryCache() {
		try {
			if(memoryCache != null) memoryCache.clear();
		} catch(Throwable e) {
			WeatherApplication.logError("WeatherImagesCache", "c_c", e);
		}
	}

	@Override 
	public void close()
	{
		try {
			if (memoryCache != null) memoryCache.close();
		} catch(Throwable e) {
			WeatherApplication.logError("WeatherImagesCache", "cl", e);
		}
		// Once memoryCache is null, later requests load straight from their sources without
		// caching.
		memoryCache = null;
	}

	/**
	 * Holds decoded, untinted bitmaps for one icon set behind a single lock, keyed by code and day
	 * period.
	 */
	@SuppressLint("UseSparseArrays")
	private class BitmapLruCache implements Closeable
	{
		private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		private final int capacity;
		private LinkedHashMap<Integer, Bitmap> bitmaps;
		private Station settings;

		@SuppressWarnings("serial")
		BitmapLruCache(Context context, int capacity)
		{
			this.capacity = capacity;
			// The third argument orders the map by access, so the eldest entry is the least
			// recently used. An insertion that brings the size to capacity drops it, so with the
			// default capacity of 7 at most 6 bitmaps remain.
			bitmaps = new LinkedHashMap<Integer, Bitmap>(this.capacity, 1, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest)
				{
					return bitmaps.size() == capacity;
				}
			};
			// The cache starts bound to the icon set that the updater reports as current.
			this.settings = ((WeatherApplication)context.getApplicationContext()).getUpdater().getIconSet(context);
		}

		// Key is the weather code, offset by 1000 for non-day periods
		public Bitmap get(int code, DayPeriod period, Station settings)
		{
			try {
				// Takes the write lock even for reading, because get on an access-ordered
				// LinkedHashMap moves the entry and so changes the map.
				lock.writeLock().lock();
				if(!this.settings.matches(settings)) return null;
				if (bitmaps == null) return null;
				// Night, polar night and twilight all share the 1000 offset, so code 800 at night
				// is key 1800.
				Bitmap b = bitmaps.get(code + (period.equals(DayPeriod.DAY) || period.equals(DayPeriod.MIDNIGHT_SUN) ? 0 : 1000));
				if(b != null) {
					// A bitmap recycled elsewhere is dropped and reported as a miss.
					if(b.isRecycled()) {
						bitmaps.remove(code + (period.equals(DayPeriod.DAY) || period.equals(DayPeriod.MIDNIGHT_SUN) ? 0 : 1000));
						b = null;
					}
				}
				return b;
			} finally {
				lock.writeLock().unlock();
			}
		}

		public void clear()
		{
			try {
				lock.writeLock().lock();
				if (bitmaps != null) {
					for (Bitmap b : bitmaps.values()) {
						// recycle releases each bitmap's pixel memory at once instead of waiting
						// for collection.
						if (b != null) b.recycle();
					}
					bitmaps.clear();
				}
			} finally {
				lock.writeLock().unlock();
			}
		}

		public void put(int code, DayPeriod period, Bitmap b, Station settings)
		{
			try {
				lock.writeLock().lock();
				// Storing for another set empties the cache and takes that set over. Calling
				// clear() while holding the write lock works because the lock is reentrant.
				if(!this.settings.matches(settings)) {
					clear();
					this.settings.copyFrom(settings);
				}
				if(bitmaps != null)
					bitmaps.put(code + (period.equals(DayPeriod.DAY) || period.equals(DayPeriod.MIDNIGHT_SUN) ? 0 : 1000), b);
			} finally {
				lock.writeLock().unlock();
			}
		}

		@Override
		public void close()
		{
			// Once bitmaps is null, get returns null and put stores nothing.
			clear();
			this.bitmaps = null;
		}
	}
}
