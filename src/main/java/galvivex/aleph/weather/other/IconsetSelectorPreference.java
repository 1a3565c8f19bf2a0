package galvivex.aleph.weather.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.settings.Station;

/**
 * Picks the weather icon set. The value is the set's key as WeatherImageCache reads it
 * ("APP_SET|1", "APP_SET|0", "USER|0"); a click opens a single-choice list of the sets.
 */
@SuppressWarnings("deprecation")
public class IconsetSelectorPreference extends Preference {

	/** One icon set of the list: its key. */
	public static class IconsetEntry {
		public String key;

		public IconsetEntry(String key) {
			this.key = key;
		}
	}

	/** The rows of the icon set list: the set's name, the checked row ticked. */
	public static class IconsetAdapter extends ArrayAdapter<IconsetEntry> {
		private final int layout;
		private final int checked;

		public IconsetAdapter(Context context, int layout, List<IconsetEntry> entries, int checked) {
			super(context, layout, entries);
			this.layout = layout;
			this.checked = checked;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
			if (view instanceof TextView)
				((TextView)view).setText(getIconsetName(getContext(), getItem(position)));
			if (view instanceof CheckedTextView)
				((CheckedTextView)view).setChecked(position == checked);
			return view;
		}
	}

	public IconsetSelectorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The sets the app offers: its two own sets, and the user's set while storage is writable. */
	public static List<IconsetEntry> getIconsets(Context context) {
		List<IconsetEntry> sets = new ArrayList<>();
		sets.add(new IconsetEntry(WeatherImageCache.defaultKey()));
		sets.add(new IconsetEntry("APP_SET|0"));
		if (((WeatherApplication)context.getApplicationContext()).isStorageWritable())
			sets.add(new IconsetEntry("USER|0"));
		return sets;
	}

	public static String getIconsetName(Context context, IconsetEntry entry) {
		Station set = WeatherImageCache.settingsFromKey(context, entry.key);
		if (set.moduleName != null && set.moduleName.length() > 0)
			return set.moduleName + ": " + set.title;
		return set.title;
	}

	public static String getDefaultIconsetName(Context context) {
		return getIconsetName(context, new IconsetEntry(WeatherImageCache.defaultKey()));
	}

	public String getSelectedIconset() {
		return getPersistedString(WeatherImageCache.defaultKey());
	}

	/** Redraws the row, e.g. after the icon colour changed. */
	public void refreshPreview() {
		notifyChanged();
	}

	@Override
	public CharSequence getSummary() {
		return getIconsetName(getContext(), new IconsetEntry(getSelectedIconset()));
	}

	@Override
	protected void onClick() {
		final List<IconsetEntry> sets = getIconsets(getContext());
		int checked = -1;
		String current = getSelectedIconset();
		for (int i = 0; i < sets.size(); i++) {
			if (sets.get(i).key.equals(current))
				checked = i;
		}
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setSingleChoiceItems(new IconsetAdapter(getContext(), R.layout.iconset_elem, sets, checked), checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String key = sets.get(which).key;
						if (callChangeListener(key)) {
							persistString(key);
							notifyChanged();
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
