/*
 * Holds an int preference edited in a dialog built in code: a large value label above a SeekBar.
 * The bar's progress counts steps from minValue. onBindDialogView turns the current value into
 * progress, and onDialogClosed turns progress back into a value. That value goes to the change
 * listener before it is persisted. Each change made here rewrites the summary with the number.
 */
package galvivex.aleph.weather.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference holding an Integer picked on a seek bar in a dialog. The value runs from the
 * minimum to the maximum (or the upper limit, if lower) in whole steps from the minimum. The
 * default may be given as an Integer or as a decimal String.
 */
@SuppressWarnings("deprecation")
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private int minValue = 0;
	private int maxValue = 100;
	/**
	 * Integer.MAX_VALUE means no limit below maxValue.
	 */
	private int upperLimit = Integer.MAX_VALUE;
	private int step = 1;
	private int currentValue = 0;
	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/** The highest value the bar lets the user pick (never above the maximum). */
	public void setUpperLimit(int upperLimit) {
		this.upperLimit = upperLimit;
	}

	/** The bar moves in steps of this size, counted from the minimum. */
	public void setStep(int step) {
		// Zero or negative becomes 1, so the divisions by step never divide by zero.
		this.step = step > 0 ? step : 1;
	}

	/** Shows this value without storing it or calling the change listener. */
	public void setCurrentValue(int value) {
		currentValue = value;
		updateSummary();
	}

	private int topValue() {
		return Math.min(maxValue, upperLimit);
	}

	/**
	 * Gives null for anything other than an Integer or a decimal string, such as "abc" or a Float;
	 * callers then fall back.
	 */
	private static Integer toInteger(Object value) {
		if (value instanceof Integer)
			return (Integer)value;
		if (value instanceof String) {
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		Integer value = toInteger(defaultValue);
		// A non-numeric default is passed on unchanged.
		super.setDefaultValue(value != null ? value : defaultValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reading the attribute as a string lets toInteger turn it into an Integer; an unparsable
		// string gives a null default.
		return toInteger(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		Integer value = toInteger(defaultValue);
		// On restore, the default (or else the current field) is the fallback for a missing
		// persisted int. Without restore, only a parsable default is stored.
		if (restorePersistedValue)
			currentValue = getPersistedInt(value != null ? value : currentValue);
		else if (value != null) {
			currentValue = value;
			persistInt(currentValue);
		}
		updateSummary();
	}

	private void updateSummary() {
		setSummary(Integer.toString(currentValue));
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int)(16 * density);
		layout.setPadding(pad, pad, pad, pad);
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(24);
		layout.addView(valueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		seekBar = new SeekBar(context);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The listener is detached while max and progress are set and reattached at the end.
		seekBar.setOnSeekBarChangeListener(null);
		// For example, min 10, max 100, upper limit 55 and step 10 give top 55 and max (55-10)/10
		// = 4, so the bar offers 10 to 50. Math.max covers a top below the minimum.
		seekBar.setMax(Math.max(0, (topValue() - minValue) / step));
		// Values outside the range are clamped first. Division then rounds down to a step: 37
		// gives progress 2, shown as 30.
		int value = Math.max(minValue, Math.min(topValue(), currentValue));
		seekBar.setProgress((value - minValue) / step);
		// Reads the bar's actual progress, so the label shows what OK would save.
		valueText.setText(Integer.toString(minValue + seekBar.getProgress() * step));
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult || seekBar == null)
			return;
		// Always minValue plus a whole number of steps.
		int value = minValue + seekBar.getProgress() * step;
		if (callChangeListener(value)) {
			currentValue = value;
			persistInt(value);
			updateSummary();
			// Makes the row redraw with the new summary.
			notifyChanged();
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (valueText != null)
			valueText.setText(Integer.toString(minValue + progress * step));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
