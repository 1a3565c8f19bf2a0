package galvivex.aleph.weather.other;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import galvivex.aleph.weather.R;

/**
 * A list of the dialog text sizes (arrays FontSizeListArray / FontSizeListValues), holding the
 * size key as a String.
 */
@SuppressWarnings("deprecation")
public class FontSizePreference extends ListPreference {

	public FontSizePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEntries(R.array.FontSizeListArray);
		setEntryValues(R.array.FontSizeListValues);
		if (getDialogTitle() == null)
			setDialogTitle(getTitle());
	}

	/** Sets and stores the size key. */
	public void setFontSize(String fontSize) {
		setValue(fontSize);
	}
}
