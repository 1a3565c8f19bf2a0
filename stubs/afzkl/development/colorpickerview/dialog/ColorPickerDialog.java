/* Stand-in for Daniel Nilsson's ColorPickerView library (afzkl.development.colorpickerview): not served here; only the members this app calls. */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import afzkl.development.colorpickerview.view.ColorPickerView;

/**
 * A dialog holding a ColorPickerView and a swatch of the chosen colour. OK hands the colour to the
 * listener; the neutral button puts the picker back to the default colour.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private final ColorPickerView colorPicker;
	private final View swatch;
	private final ColorPickerView.OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor, final int defaultColor, ColorPickerView.OnColorChangedListener listener) {
		super(context);
		this.listener = listener;
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int)(12 * density);
		layout.setPadding(pad, pad, pad, pad);
		colorPicker = new ColorPickerView(context);
		colorPicker.setOnColorChangedListener(this);
		layout.addView(colorPicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		swatch = new View(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(32 * density));
		lp.topMargin = pad;
		layout.addView(swatch, lp);
		setView(layout);
		colorPicker.setColor(initialColor);
		onColorChanged(colorPicker.getColor());
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ColorPickerDialog.this.listener != null)
					ColorPickerDialog.this.listener.onColorChanged(colorPicker.getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener)null);
		setButton(BUTTON_NEUTRAL, "Default", (OnClickListener)null);
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The neutral button stays open: it only puts the picker back to the default.
				getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						colorPicker.setColor(defaultColor);
						onColorChanged(colorPicker.getColor());
					}
				});
			}
		});
	}

	public void setAlphaSliderVisible(boolean visible) {
		colorPicker.setAlphaSliderVisible(visible);
	}

	public int getColor() {
		return colorPicker.getColor();
	}

	@Override
	public void onColorChanged(int newColor) {
		swatch.setBackground(new ColorDrawable(newColor));
	}
}
