/* Stand-in for Daniel Nilsson's ColorPickerView library (afzkl.development.colorpickerview): not served here; only the members this app calls. */
package afzkl.development.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.view.ColorPickerView;

/**
 * A preference holding a colour (persisted as an int). A click opens a ColorPickerDialog; the
 * picked colour goes through the change listener and is stored if the listener accepts it.
 */
@SuppressWarnings("deprecation")
public class ColorPickerPreference extends Preference {

	private int color = Color.BLACK;
	private int defaultColor = Color.BLACK;
	private boolean alphaSliderVisible = false;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the colour and stores it, without calling the change listener. */
	public void setColor(int color) {
		this.color = color;
		persistInt(color);
		notifyChanged();
	}

	public int getColor() {
		return color;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof Integer)
			defaultColor = (Integer)defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue)
			color = getPersistedInt(color);
		else if (defaultValue instanceof Integer)
			setColor((Integer)defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (shouldPersist() && getSharedPreferences() != null && getSharedPreferences().contains(getKey()))
			color = getPersistedInt(color);
		ViewGroup frame = (ViewGroup)view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			frame.removeAllViews();
			int size = (int)(32 * getContext().getResources().getDisplayMetrics().density);
			View swatch = new View(getContext());
			swatch.setBackground(new ColorDrawable(color));
			frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
			frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color, defaultColor, new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int newColor) {
				if (callChangeListener(newColor))
					setColor(newColor);
			}
		});
		dialog.setTitle(getTitle());
		dialog.setAlphaSliderVisible(alphaSliderVisible);
		dialog.show();
	}
}
