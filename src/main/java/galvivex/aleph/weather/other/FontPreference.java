/*
 * Builds a font list preference from AppDefaults.getFontMap, putting the default font's label and
 * key first and the other fonts after it. The chosen font's label serves as the summary.
 */
package galvivex.aleph.weather.other;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of the fonts from AppDefaults.getFontMap, holding the font key as a String; the default
 * font comes first.
 */
@SuppressWarnings("deprecation")
public class FontPreference extends ListPreference {

	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		HashMap<String, String> fonts = AppDefaults.getFontMap(context);
		String defaultFont = AppDefaults.getDefaultFont(fonts);
		List<CharSequence> labels = new ArrayList<>();
		List<CharSequence> keys = new ArrayList<>();
		labels.add(AppDefaults.getDefaultFontTitle(fonts));
		keys.add(defaultFont);
		for (Map.Entry<String, String> font : fonts.entrySet()) {
			// The default key was already added at the front, so it is skipped here; the remaining
			// fonts follow the HashMap's iteration order, which is not fixed.
			if (font.getKey().equals(defaultFont))
				continue;
			labels.add(font.getValue());
			keys.add(font.getKey());
		}
		setEntries(labels.toArray(new CharSequence[labels.size()]));
		setEntryValues(keys.toArray(new CharSequence[keys.size()]));
		if (getDialogTitle() == null)
			setDialogTitle(getTitle());
	}

	/** Sets and stores the font key. */
	public void setFont(String font) {
		setValue(font);
	}

	@Override
	public CharSequence getSummary() {
		// getEntry is null when no value is stored or the stored key matches no entry; the summary
		// set on the preference is shown instead.
		CharSequence entry = getEntry();
		return entry != null ? entry : super.getSummary();
	}
}
