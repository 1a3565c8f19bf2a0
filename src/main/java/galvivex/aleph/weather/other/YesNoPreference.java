package galvivex.aleph.weather.other;

import android.content.Context;
import android.preference.DialogPreference;

/**
 * A confirmation preference: a dialog with the message and Yes/No buttons. Yes passes true to the
 * change listener and stores it if the listener accepts it.
 */
@SuppressWarnings("deprecation")
public class YesNoPreference extends DialogPreference {

	public YesNoPreference(Context context) {
		super(context, null);
		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.no);
	}

	/** Stores the value, without calling the change listener. */
	public void setValue(boolean value) {
		persistBoolean(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && callChangeListener(true))
			setValue(true);
	}
}
