/*
 * Computes ARGB colors for a weather UI: hue ramps for temperatures and small numeric readings,
 * theme-based default colors that stored preferences can override, and lightness-based contrast
 * tweaks. colorFromPrefs is the hub; colorForProvider maps a provider to a ColorRole and calls it,
 * and the provider roles resolve the app text color as their contrast reference, which in turn
 * resolves the app background. Overrides live in SharedPreferences; for the app background,
 * interface, selector and text roles they use keys built by prefKey, and saveColor writes under
 * that same key and condition. Every method is static and keeps no state of its own.
 */
package galvivex.aleph.weather.settings;

import android.content.SharedPreferences;
import android.graphics.Color;

public class WeatherColors {

	/**
	 * Only the hue varies; saturation and value stay 1. Example: 293.15 K falls in the band up to
	 * 299.15, so hue = 40 + (299.15 - 293.15) * 5 = 70. The branches cover every real number, so
	 * the initial 280 survives only for NaN, where every comparison is false.
	 */
	public static int temperatureColor(final double temperatureKelvin) {
		float[] hsv = new float[] { 280f, 1f, 1f };
		if (temperatureKelvin < 223.15)
			hsv[0] = 300;
		else if (temperatureKelvin < 243.15)
			hsv[0] = 225 + (float) ((273.15 - temperatureKelvin) * 1.5);
		else if (temperatureKelvin < 253.15)
			hsv[0] = 210 + (float) ((253.15 - temperatureKelvin) * 3.);
		else if (temperatureKelvin < 263.15)
			hsv[0] = (float) (195);
		else if (temperatureKelvin <= 273.15)
			hsv[0] = 170 + (float) ((273.15 - temperatureKelvin) * 1.5);
		else if (temperatureKelvin <= 283.15)
			hsv[0] = 170 - (float) (temperatureKelvin - 273.15);
		else if (temperatureKelvin <= 285.15)
			hsv[0] = (float) (150);
		else if (temperatureKelvin <= 289.15)
			hsv[0] = (float) (130);
		else if (temperatureKelvin <= 299.15)
			hsv[0] = 40 + (float) (299.15 - temperatureKelvin) * 5;
		else if (temperatureKelvin > 299.15)
			hsv[0] = 30;
		return Color.HSVToColor(hsv);
	}

	public static int lightness(final int color) {
		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);
		// This is HSL lightness on a 0..255 scale, with integer division truncating: white gives
		// 255, black gives 0, and pure red (255,0,0) gives 127.
		return (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
	}

	public static int withAlpha(final int color, final int alpha) {
		// The mask Color.argb(0xFF,0,0,0) clears the alpha byte, and the new alpha, expected in
		// 0..255, is ORed back in its place.
		return (color & ~Color.argb(0xFF, 0, 0, 0)) | Color.argb(alpha, 0, 0, 0);
	}

	/**
	 * Only HSV value (brightness) changes; hue and saturation are kept. A positive alpha up to 1
	 * sets the value outright, and any other alpha falls through to the lightness comparison.
	 */
	public static int contrastAdjusted(final int foregroundColor, final int backgroundColor, final float alpha,
			final boolean highContrast, final boolean lightTheme) {
		int adjColor = foregroundColor;
		// Identical colors are returned untouched, which is how colorFromPrefs leaves the widget
		// text color alone.
		if (foregroundColor != backgroundColor) {
			final float[] adjHSV = new float[3];
			final int fgAlpha = Color.alpha(foregroundColor);
			Color.colorToHSV(foregroundColor, adjHSV);
			float[] bgHSV = new float[3];
			Color.colorToHSV(backgroundColor, bgHSV);
			// Lighten or darken the adjColor as necessary.
			if (alpha > 0 && alpha <= 1)
				adjHSV[2] = alpha;
			else {
				final int lfg = lightness(foregroundColor);
				final int lbg = lightness(backgroundColor);
				// In high-contrast mode a change is made only when the two lightnesses are closer
				// than 50. Otherwise a change is made only when they are further apart than 50.
				// Example: fg 0xFFDADADA (lightness 218) on white (255) differs by 37, and the
				// background is above 125, so the value drops from about 0.855 to 0.655.
				if ((highContrast && Math.abs(lfg - lbg) < 50)
						|| (!highContrast && Math.abs(lfg - lbg) > 50)
				) {
					if ((!highContrast && lbg < 125) || (highContrast && lbg > 125)) {
						adjHSV[2] -= 0.2f;
					} else {
						adjHSV[2] += 0.2f;
					}
					if (adjHSV[2] < 0)
						adjHSV[2] = 0;
					if (adjHSV[2] > 1)
						adjHSV[2] = 1;
				}
			}
			// HSVToColor yields an opaque color, so the foreground's own alpha is put back.
			adjColor = withAlpha(Color.HSVToColor(adjHSV), fgAlpha);
		}
		return adjColor;
	}

	/**
	 * Up to 298.15 K the ramp is shared by all modes; above it the mode picks the curve. For
	 * example, 308.15 K gives 90 - 10 * 2.5 = 65 in TEMP_NORMAL and 55 - 3 * 1.25 = 51.25 in
	 * TEMP_HEATINDEX. type is only dereferenced above 298.15 K.
	 */
	public static int temperatureColorByType(final WeatherFormatter.TempMode type, double temperatureKelvin) {
		float[] hsv = new float[] { 195f, 1f, 1f };
		if (temperatureKelvin < 190.15)
			hsv[0] = 300;
		else if (temperatureKelvin <= 213.15)
			hsv[0] = 270 + (float) (213.15 - temperatureKelvin);
		else if (temperatureKelvin <= 238.15)
			hsv[0] = 245 + (float) ((238.15 - temperatureKelvin) / 1.25);
		else if (temperatureKelvin <= 251.15)
			hsv[0] = 210 + (float) ((251.15 - temperatureKelvin) * 1.6);
		else if (temperatureKelvin <= 273.15)
			hsv[0] = 195 + (float) ((273.15 - temperatureKelvin) / 2.2);
		else if (temperatureKelvin <= 288.15)
			hsv[0] = 200 - (float) ((temperatureKelvin - 273.15) * 1.65);
		else if (temperatureKelvin <= 298.15)
			hsv[0] = 170 - (float) (temperatureKelvin - 288.15) * 6;
		else {
			if (type.equals(WeatherFormatter.TempMode.TEMP_NORMAL)) {
				if (temperatureKelvin <= 318.15)
					hsv[0] = 90 - (float) ((temperatureKelvin - 298.15) * 2.5);
				else if (temperatureKelvin <= 325.15)
					hsv[0] = 40 - (float) ((temperatureKelvin - 318.15) * 2.2);
			} else if (type.equals(WeatherFormatter.TempMode.TEMP_HEATINDEX) || type.equals(WeatherFormatter.TempMode.TEMP_APPARENT)) {
				if (temperatureKelvin <= 305.15)
					hsv[0] = 90 - (float) ((temperatureKelvin - 298.15) * 4.2);
				else if (temperatureKelvin <= 313.15)
					hsv[0] = 55 - (float) ((temperatureKelvin - 305.15) * 1.25);
				else if (temperatureKelvin <= 325.15)
					hsv[0] = 40 - (float) (temperatureKelvin - 313.15) * 2;
			} else if (type.equals(WeatherFormatter.TempMode.TEMP_HUMIDEX)) {
				if (temperatureKelvin <= 311.15)
					hsv[0] = 90 - (float) ((temperatureKelvin - 298.15) * 2.3);
				else if (temperatureKelvin <= 318.15)
					hsv[0] = 55 - (float) ((temperatureKelvin - 305.15) * 2.1);
				else if (temperatureKelvin <= 327.15)
					hsv[0] = 40 - (float) ((temperatureKelvin - 313.15) * 2.2);
			}
			// Above 325.15 K this overrides whatever the mode branch set, so every mode converges:
			// 330.15 K gives 15 - 5 = 10, and 335.15 K and above gives 5.
			if ((temperatureKelvin > 325.15) && (temperatureKelvin < 335.15))
				hsv[0] = 15 - (float) (temperatureKelvin - 325.15);
			else if (temperatureKelvin >= 335.15)
				hsv[0] = 5;
		}
		return Color.HSVToColor(hsv);
	}

	/**
	 * Any provider not listed, including null, gets the NOAA role. rawColor is false, so stored
	 * overrides and auto contrast apply.
	 */
	public static int colorForProvider(final AppSettings prefs, SharedPreferences dPrefs, WeatherProvider wp) {
		ColorRole colorRole;
		if (wp == WeatherProvider.METNO)
			colorRole = ColorRole.COLOR_METNO;
		else if (wp == WeatherProvider.OWM)
			colorRole = ColorRole.COLOR_OWM;
		else if (wp == WeatherProvider.ForecastIO)
			colorRole = ColorRole.COLOR_FIO;
		else if (wp == WeatherProvider.NOAA)
			colorRole = ColorRole.COLOR_NOAA;
		else if (wp == WeatherProvider.YAHOO)
			colorRole = ColorRole.COLOR_YAHOO;
		else if (wp == WeatherProvider.WUD)
			colorRole = ColorRole.COLOR_WUD;
		else
			colorRole = ColorRole.COLOR_NOAA;
		return colorFromPrefs(prefs, dPrefs, colorRole, false);
	}

	/**
	 * With rawColor true, the built-in theme default is returned before any preference is read or
	 * any contrast is applied. theme must be non-null because it is dereferenced with equals,
	 * whereas formName is compared null-safely here.
	 */
	public static int colorFromPrefs(final AppSettings prefs, SharedPreferences dPrefs, ColorRole colorRole,
			boolean rawColor) {
		int bgColor = 0xFF000000;
		String theme = prefs.appThemes;
		String formName = prefs.backgroundTheme;
		int returnColor;
		switch (colorRole) {
		case COLOR_NOAA:
			if (theme.equals("LIGHT"))
				returnColor = 0x80C3C9DF;
			else
				returnColor = 0x80000720;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_noaa", returnColor);
			// The contrast reference is the fully resolved app text color; that recursion ends
			// because the app background case returns directly.
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_OWM:
			if (theme.equals("LIGHT"))
				returnColor = 0x80DBCEBC;
			else
				returnColor = 0x80241500;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_owm", returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_METNO:
			if (theme.equals("LIGHT"))
				returnColor = 0x80BAD9B8;
			else
				returnColor = 0x80032D02;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_metno", returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_YAHOO:
			if (theme.equals("LIGHT"))
				returnColor = 0x80BFDCDD;
			else
				returnColor = 0x8003292D;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_yahoo", returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_WUD:
			if (theme.equals("LIGHT"))
				returnColor = 0x80C1B1D7;
			else
				returnColor = 0x80140628;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_wud", returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_FIO:
			if (theme.equals("LIGHT"))
				returnColor = 0x80ECD8E1;
			else
				returnColor = 0x80320118;
			if (rawColor)
				return returnColor;
			returnColor = dPrefs.getInt("prefs_color_comparetable_fio", returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_TEXT, false);
			break;
		case COLOR_WIDGET_TEXT:
			returnColor = dPrefs.getInt("color_widget_text", 0xFFFFFFFF);
			// Using the text color as its own reference makes contrastAdjusted return it
			// unchanged.
			bgColor = returnColor;
			break;
		case COLOR_WIDGET_BACKGROUND:
			returnColor = dPrefs.getInt("color_widget_background", 0xFF000000);
			// the widget text color serves as the contrast reference
			bgColor = dPrefs.getInt("color_widget_text", 0xFFFFFFFF);
			break;

		case COLOR_APP_BACKGROUND:
			if ("WOOD".equals(formName))
				returnColor = 0x80000000;
			else if (theme.equals("BLUE-GREY"))
				returnColor = 0xFF263E56;
			else if (theme.equals("LIGHT"))
				returnColor = 0xFFFFFFFF;
			else if (theme.equals("GREEN"))
				returnColor = 0xFF0B5001;
			else if (theme.equals("LTGREY"))
				returnColor = 0xFFBCBCBC;
			else if (theme.equals("DARK"))
				returnColor = 0xFF000000;
			else
				returnColor = 0xFF263E56;
			// The "COLOR" form is forced opaque, while other forms get alpha 0x70.
			if ("COLOR".equals(formName))
				returnColor = withAlpha(returnColor, 0xFF);
			else
				returnColor = withAlpha(returnColor, 0x70);
			if (rawColor)
				return returnColor;
			if (!"COLOR".equals(formName) || "CUSTOM".equals(theme))
				returnColor = dPrefs.getInt(prefKey(formName, theme, colorRole), returnColor);
			// This is reapplied after the preference read so that a stored translucent value
			// cannot make the "COLOR" form see-through.
			if ("COLOR".equals(formName))
				returnColor = withAlpha(returnColor, 0xFF);
			// Background, interface and selector return here and never pass through auto contrast.
			return returnColor;
		case COLOR_APP_INTERFACE:
			if ("WOOD".equals(formName))
				returnColor = 0x6C020200;
			else if (theme.equals("BLUE-GREY"))
				returnColor = 0x503683B2;
			else if (theme.equals("LIGHT"))
				returnColor = 0x50C4FFA8;
			else if (theme.equals("GREEN"))
				returnColor = 0x8F1A6E00;
			else if (theme.equals("LTGREY"))
				returnColor = 0x74787575;
			else if (theme.equals("DARK"))
				returnColor = 0x8C394E63;
			else
				returnColor = 0x503683B2;
			if (rawColor)
				return returnColor;
			if (!"COLOR".equals(formName) || theme.equals("CUSTOM"))
				returnColor = dPrefs.getInt(prefKey(formName, theme, colorRole), returnColor);
			return returnColor;
		case COLOR_APP_SELECTOR:
			if ("WOOD".equals(formName))
				returnColor = 0x964A494B;
			else if (theme.equals("BLUE-GREY"))
				returnColor = 0x79477AAA;
			else if (theme.equals("LIGHT"))
				returnColor = 0x47016D3A;
			else if (theme.equals("GREEN"))
				returnColor = 0xA1107200;
			else if (theme.equals("LTGREY"))
				returnColor = 0x8E737171;
			else if (theme.equals("DARK"))
				returnColor = 0x872B5569;
			else
				returnColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_BACKGROUND, false);
			if (rawColor)
				return returnColor;
			// colorRole is always COLOR_APP_SELECTOR in this case, so the stored value is always
			// consulted.
			if (!"COLOR".equals(formName) || "CUSTOM".equals(theme)
					|| colorRole.equals(ColorRole.COLOR_APP_SELECTOR))
				returnColor = dPrefs.getInt(prefKey(formName, theme, colorRole), returnColor);
			return returnColor;
		case COLOR_APP_TEXT:
		// Every role without its own case lands here, including the temperature, dewpoint, rainbow
		// and icon roles. They all get the app text default and read the COLOR_APP_TEXT key.
		default:
			if ("WOOD".equals(formName))
				returnColor = 0xFFE8E7D3;
			else if (theme.equals("BLUE-GREY"))
				returnColor = 0xFFDADADA;
			else if (theme.equals("LIGHT"))
				returnColor = 0xBB505050;
			else if (theme.equals("GREEN"))
				returnColor = 0xFFDADADA;
			else if (theme.equals("LTGREY"))
				returnColor = 0xFF3B3B3B;
			else if (theme.equals("DARK"))
				returnColor = 0xFFBBBBBB;
			else
				returnColor = 0xFFDADADA;
			if (rawColor)
				return returnColor;
			if (!"COLOR".equals(formName) || theme.equals("CUSTOM"))
				returnColor = dPrefs.getInt(prefKey(formName, theme, ColorRole.COLOR_APP_TEXT), returnColor);
			bgColor = colorFromPrefs(prefs, dPrefs, ColorRole.COLOR_APP_BACKGROUND, rawColor);
		}
		// alpha -1 forces the lightness comparison, in high-contrast mode, against the bgColor
		// chosen above.
		if (prefs.autoColors) {
			returnColor = contrastAdjusted(returnColor, bgColor, -1, true, false);
		}
		return returnColor;
	}

	/**
	 * Roles select a case in colorFromPrefs; those without a case share the app text color.
	 */
	public enum ColorRole {
		COLOR_APP_TEXT,
		COLOR_APP_BACKGROUND,
		COLOR_APP_INTERFACE,
		COLOR_WIDGET_TEXT,
		COLOR_WIDGET_BACKGROUND,
		COLOR_DIALOG_TEMP_CURRENT,
		COLOR_WIDGET_TEMP_CURRENT,
		COLOR_DIALOG_TEMP_HIGH,
		COLOR_WIDGET_TEMP_HIGH,
		COLOR_DIALOG_TEMP_LOW,
		COLOR_WIDGET_TEMP_LOW,
		COLOR_TEMP_DEWPOINT,
		COLOR_TEMP_RAINBOW,
		COLOR_NOAA, // weather provider color (for compare table)
		COLOR_OWM, // weather provider color (for compare table)
		COLOR_METNO, // weather provider color (for compare table)
		COLOR_YAHOO, // weather provider color (for compare table)
		COLOR_WUD, // weather provider color (for compare table)
		COLOR_FIO, // weather provider color (for compare table)
		COLOR_ICON,
		COLOR_APP_SELECTOR,

	}

	/**
	 * The hue is picked by thresholds at 3, 6, 8 and 11 with no interpolation: 7 gives 30, and
	 * anything from 11 up gives 280.
	 */
	public static int dewpointColor(final double temperatureKelvin) {
		float[] hsv = new float[] { 280f, 1f, 1f };

		if (temperatureKelvin < 3)
			hsv[0] = (float) 170;
		else if (temperatureKelvin < 6)
			hsv[0] = (float) 60;
		else if (temperatureKelvin < 8)
			hsv[0] = (float) 30;
		else if (temperatureKelvin < 11)
			hsv[0] = (float) 0;
		else
			hsv[0] = 280;
		return Color.HSVToColor(hsv);
	}

	private static String prefKey(String formName, String theme, ColorRole colorRole) {
		// The theme is inserted only for the "COLOR" form and no separator follows the form name.
		// For example, WOOD with COLOR_APP_TEXT gives "prefs_color_WOODCOLOR_APP_TEXT", and
		// COLOR/CUSTOM gives "prefs_color_COLORCUSTOM_COLOR_APP_TEXT".
		return "prefs_color_" + formName + (formName.equals("COLOR") ? theme + "_" : "") + colorRole.name();
	}

	public static void saveColor(final AppSettings prefs, SharedPreferences dPrefs, ColorRole colorRole, int color) {
		// The write happens only when colorFromPrefs would read this key back; otherwise the call
		// does nothing. commit writes synchronously and its boolean result is not checked.
		if (!"COLOR".equals(prefs.backgroundTheme) || "CUSTOM".equals(prefs.appThemes)
				|| colorRole.equals(ColorRole.COLOR_APP_SELECTOR)) {
			SharedPreferences.Editor editor = dPrefs.edit();
			editor.putInt(prefKey(prefs.backgroundTheme, prefs.appThemes, colorRole), color);
			editor.commit();
		}
	}

	public static int scaleAlpha(int color, int alpha) {
		// This multiplies the existing alpha by alpha/255 and truncates. Alpha 0x80 (128) scaled
		// by 128 gives 128 * 0.502 = 64.25, stored as 64.
		int active = (int) (Color.alpha(color) * ((double) alpha / 255));
		return ((color & ~Color.argb(0xFF, 0, 0, 0)) | Color.argb(active, 0, 0, 0));
	}
}
