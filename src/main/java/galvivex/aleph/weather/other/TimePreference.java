package galvivex.aleph.weather.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A preference holding a time of day as a String "HH:mm", picked on a TimePicker in a dialog.
 * The change listener receives the new "HH:mm" String.
 */
@SuppressWarnings("deprecation")
public class TimePreference extends DialogPreference {

	private String time = "00:00";
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/** The hour of an "HH:mm" value; 0 when it does not parse. */
	public static int getHour(String time) {
		try {
			return Integer.parseInt(time.split(":")[0].trim());
		} catch (Throwable ex) {
			return 0;
		}
	}

	/** The minute of an "HH:mm" value; 0 when it does not parse. */
	public static int getMinute(String time) {
		try {
			return Integer.parseInt(time.split(":")[1].trim());
		} catch (Throwable ex) {
			return 0;
		}
	}

	private static String format(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/** Shows this time without storing it or calling the change listener. */
	public void setTime(String value) {
		if (value == null)
			return;
		time = format(getHour(value), getMinute(value));
		setSummary(time);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue)
			setTime(getPersistedString(time));
		else if (defaultValue instanceof String) {
			setTime((String)defaultValue);
			persistString(time);
		}
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setHour(getHour(time));
		picker.setMinute(getMinute(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult || picker == null)
			return;
		String value = format(picker.getHour(), picker.getMinute());
		if (callChangeListener(value)) {
			setTime(value);
			persistString(value);
		}
	}
}
