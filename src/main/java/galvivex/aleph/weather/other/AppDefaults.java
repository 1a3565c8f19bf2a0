package galvivex.aleph.weather.other;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.AppSettings;

/**
 * The app's dialog font and text size, read from AppSettings (dialogFontGeneric,
 * dialogFontSize), and the list of fonts the user can pick. Font keys are font family names
 * (the key "DEFAULT" is the system default font).
 */
public class AppDefaults {
	private static final String TAG = "AppDefaults";
	private static final String DEFAULT_FONT = "DEFAULT";

	private final Context context;
	private final boolean background;
	private Typeface typeface;
	private double textScale = 1.0;

	/**
	 * @param background true when running in a background process, where no font is needed until
	 *        asked for.
	 */
	public AppDefaults(Context context, boolean background) {
		this.context = context;
		this.background = background;
		if (!background) {
			refreshFonts();
		}
	}

	/** The stored text size when none was chosen. */
	public static String defaultValue() {
		return "NORMAL";
	}

	/** Reads the chosen font and text size again, after the user changed them. */
	public void refreshFonts() {
		try {
			AppSettings settings = new AppSettings(context);
			HashMap<String, String> fonts = getFontMap(context);
			typeface = getTypeface(context, fonts, settings.dialogFontGeneric);
			textScale = scaleFor(settings.dialogFontSize);
		} catch (Throwable t) {
			WeatherApplication.logError(TAG, "rf", t);
			typeface = defaultTypeface(context, null, null);
			textScale = 1.0;
		}
	}

	/** The dialog font chosen by the user. */
	public Typeface getTypeface() {
		if (typeface == null) {
			refreshFonts();
		}
		return typeface;
	}

	/** Factor for text sizes given in sp, from the chosen text size. */
	public double getTextScale() {
		if (typeface == null) {
			refreshFonts();
		}
		return textScale;
	}

	private static double scaleFor(String size) {
		if (size == null) {
			return 1.0;
		}
		switch (size) {
			case "SMALL":
				return 0.85;
			case "LARGE":
				return 1.15;
			case "HUGE":
				return 1.3;
			default:
				return 1.0;
		}
	}

	/** The fonts the user can choose from: font key → label shown. */
	public static HashMap<String, String> getFontMap(Context context) {
		HashMap<String, String> fonts = new HashMap<>();
		fonts.put(DEFAULT_FONT, "Default");
		fonts.put("sans-serif", "Sans serif");
		fonts.put("sans-serif-light", "Sans serif light");
		fonts.put("sans-serif-condensed", "Sans serif condensed");
		fonts.put("serif", "Serif");
		fonts.put("monospace", "Monospace");
		return fonts;
	}

	/** The font for a key of the map; an unknown or null key gives the default font. */
	public static Typeface getTypeface(Context context, HashMap<String, String> fonts, String key) {
		if (key == null || DEFAULT_FONT.equals(key) || fonts == null || !fonts.containsKey(key)) {
			return defaultTypeface(context, fonts, key);
		}
		try {
			return Typeface.create(key, Typeface.NORMAL);
		} catch (Throwable t) {
			WeatherApplication.logError(TAG, "gt=" + key, t);
			return defaultTypeface(context, fonts, key);
		}
	}

	/** The system default font. */
	public static Typeface defaultTypeface(Context context, HashMap<String, String> fonts, String key) {
		return Typeface.DEFAULT;
	}

	/** The key of the default font. */
	public static String getDefaultFont(HashMap<String, String> fonts) {
		return DEFAULT_FONT;
	}

	/** The label of the default font. */
	public static String getDefaultFontTitle(HashMap<String, String> fonts) {
		return fonts != null && fonts.containsKey(DEFAULT_FONT) ? fonts.get(DEFAULT_FONT) : DEFAULT_FONT;
	}
}
