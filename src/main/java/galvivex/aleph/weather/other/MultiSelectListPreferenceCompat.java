/*
 * Keeps a multi-choice preference as one String of entry values joined with "|", edited in a
 * dialog of checkboxes. When the dialog is prepared, the checked array is filled from the current
 * value. When it closes with OK, the ticked values go to the change listener as a String[], and
 * only if the listener accepts them are they joined and persisted through setValue. getSummary
 * builds its text from the entries whose values occur in the current value. Entries and values are
 * paired by index, and every loop stops at the shorter of the two arrays.
 */
package galvivex.aleph.weather.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A multi-choice list whose value is kept as one String, the chosen entry values joined with "|".
 * The change listener receives the chosen values as a String[]. A summary holding "%s" shows the
 * chosen entries, comma-separated.
 */
@SuppressWarnings("deprecation")
public class MultiSelectListPreferenceCompat extends DialogPreference {

	/**
	 * "|" is a regex metacharacter, so getValues splits on the escaped "\\|". A value that itself
	 * contains "|" reads back as two values.
	 */
	protected static final String SEPARATOR = "|";

	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private String value;
	/**
	 * Holds one flag per entry. It is rebuilt each time the dialog is prepared and changed by
	 * checkbox clicks. It stays null until the first dialog, and onDialogClosed treats null as
	 * nothing to save.
	 */
	private boolean[] checked;
	/**
	 * Holds the summary as set, so that getSummary can test it for "%s" and substitute into it.
	 */
	private CharSequence summaryFormat;
	private boolean compatMode = false;

	public MultiSelectListPreferenceCompat(Context context) {
		this(context, null);
	}

	public MultiSelectListPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts from the summary the superclass read from the attributes, so a "%s" given in XML
		// is honoured.
		summaryFormat = super.getSummary();
		if (attrs != null) {
			// Indexes 0 and 1 below follow the order of this array, so the array and the reads
			// must change together.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.entryValues });
			entries = a.getTextArray(0);
			entryValues = a.getTextArray(1);
			a.recycle();
		}
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/** Kept for the callers below API 16; the dialog is the same in both modes. */
	public void setCompatMode(boolean compatMode) {
		this.compatMode = compatMode;
	}

	public void setEntries(CharSequence[] entries) {
		this.entries = entries;
	}

	public CharSequence[] getEntries() {
		return entries;
	}

	/** Without entry values, the entries themselves are the values. */
	public void setEntryValues(CharSequence[] entryValues) {
		this.entryValues = entryValues;
	}

	public CharSequence[] getEntryValues() {
		// Falls back to the entries, so comparisons then run against the entry texts.
		return entryValues != null ? entryValues : entries;
	}

	/** Sets and stores the "|"-joined value, without calling the change listener. */
	public void setValue(String value) {
		// Stores null as "", which getValues reads as no choice.
		this.value = value != null ? value : "";
		persistString(this.value);
		// Makes the row redraw, so getSummary is recomputed from the new value.
		notifyChanged();
	}

	public String getValue() {
		return value;
	}

	/** The chosen values; an empty value gives an empty array. */
	public String[] getValues() {
		if (value == null || value.length() == 0)
			return new String[0];
		// For example, "a|c" gives {"a","c"}. Because split drops trailing empty strings, "a|"
		// gives {"a"}.
		return value.split("\\|");
	}

	/** A default given as an array is joined with "|". */
	@Override
	public void setDefaultValue(Object defaultValue) {
		// For example, {"a","b"} becomes "a|b", which matches the persisted form.
		if (defaultValue instanceof CharSequence[])
			defaultValue = TextUtils.join(SEPARATOR, (CharSequence[])defaultValue);
		super.setDefaultValue(defaultValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		CharSequence[] values = a.getTextArray(index);
		// The XML default may be a string array, which is joined, or a plain string.
		return values != null ? TextUtils.join(SEPARATOR, values) : a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// On restore, a value already held is the fallback, otherwise "". Without restore, the
		// default is persisted only if no value was set earlier.
		if (restorePersistedValue)
			value = getPersistedString(value != null ? value : "");
		else if (value == null)
			setValue(defaultValue instanceof String ? (String)defaultValue : "");
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		summaryFormat = summary;
	}

	@Override
	public CharSequence getSummary() {
		// Without "%s", the summary is returned as set.
		if (summaryFormat == null || !summaryFormat.toString().contains("%s"))
			return super.getSummary();
		List<String> chosen = new ArrayList<>();
		CharSequence[] values = getEntryValues();
		List<String> current = Arrays.asList(getValues());
		if (values != null && entries != null) {
			// For example, entries {"Rain","Snow","Wind"}, values {"r","s","w"} and value "r|w"
			// put "Rain, Wind" in place of every "%s".
			for (int i = 0; i < values.length && i < entries.length; i++) {
				// An exact match, so the order of values in the stored string does not matter.
				if (current.contains(values[i].toString()))
					chosen.add(entries[i].toString());
			}
		}
		return summaryFormat.toString().replace("%s", TextUtils.join(", ", chosen));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		CharSequence[] values = getEntryValues();
		if (entries == null || values == null)
			return;
		List<String> current = Arrays.asList(getValues());
		// Sized by the entries. Flags past the end of the values array stay false.
		checked = new boolean[entries.length];
		for (int i = 0; i < entries.length && i < values.length; i++)
			checked[i] = current.contains(values[i].toString());
		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only the flag changes; nothing is stored until OK.
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		CharSequence[] values = getEntryValues();
		// Cancel, or a dialog that was never prepared, leaves the value unchanged.
		if (!positiveResult || checked == null || values == null)
			return;
		List<String> chosen = new ArrayList<>();
		// The chosen values follow entry order, not click order.
		for (int i = 0; i < checked.length && i < values.length; i++) {
			if (checked[i])
				chosen.add(values[i].toString());
		}
		String[] newValues = chosen.toArray(new String[chosen.size()]);
		// A rejected change keeps the old value.
		if (callChangeListener(newValues))
			setValue(TextUtils.join(SEPARATOR, newValues));
	}
}
