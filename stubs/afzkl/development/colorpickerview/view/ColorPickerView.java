/* Stand-in for Daniel Nilsson's ColorPickerView library (afzkl.development.colorpickerview): not served here; only the members this app calls. */
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by hue, saturation and value: a saturation/value square, a hue bar beside it
 * and, when visible, an alpha bar below.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int newColor);
	}

	private static final int PANEL_SV = 0;
	private static final int PANEL_HUE = 1;
	private static final int PANEL_ALPHA = 2;

	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF svRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF alphaRect = new RectF();
	private float hue = 0f;
	private float sat = 0f;
	private float val = 1f;
	private int alpha = 0xff;
	private boolean alphaSliderVisible = false;
	private int touchedPanel = -1;
	private OnColorChangedListener listener;

	public ColorPickerView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStrokeWidth(2 * density);
		markPaint.setColor(Color.WHITE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		if (alphaSliderVisible != visible) {
			alphaSliderVisible = visible;
			if (!visible)
				alpha = 0xff;
			requestLayout();
			invalidate();
		}
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] { hue, sat, val });
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		alpha = alphaSliderVisible ? Color.alpha(color) : 0xff;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = (int)(280 * density);
		float bar = 30 * density;
		float gap = 10 * density;
		int height = (int)(width - bar - gap + (alphaSliderVisible ? bar + gap : 0));
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float bar = 30 * density;
		float gap = 10 * density;
		float pad = 4 * density;
		float svBottom = alphaSliderVisible ? h - bar - gap : h - pad;
		float size = Math.min(w - bar - gap - 2 * pad, svBottom - pad);
		svRect.set(pad, pad, pad + size, pad + size);
		hueRect.set(svRect.right + gap, pad, svRect.right + gap + bar, pad + size);
		alphaRect.set(pad, svRect.bottom + gap, hueRect.right, svRect.bottom + gap + bar);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// saturation (left to right) over value (top to bottom)
		int pure = Color.HSVToColor(new float[] { hue, 1f, 1f });
		paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
		canvas.drawRect(svRect, paint);
		paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(svRect, paint);
		canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1f - val) * svRect.height(), 6 * density, markPaint);
		// hue bar
		int[] hues = new int[7];
		for (int i = 0; i < 7; i++)
			hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, paint);
		float hy = hueRect.top + (1f - hue / 360f) * hueRect.height();
		canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, markPaint);
		if (alphaSliderVisible) {
			int opaque = Color.HSVToColor(new float[] { hue, sat, val });
			paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaRect, paint);
			float ax = alphaRect.left + alpha / 255f * alphaRect.width();
			canvas.drawRect(ax - 2 * density, alphaRect.top, ax + 2 * density, alphaRect.bottom, markPaint);
		}
		paint.setShader(null);
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	/**
	 * This stub moves the picker only by touch. The library's ColorPickerView also answers
	 * trackball events, which here go to the plain View and change nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (svRect.contains(x, y))
				touchedPanel = PANEL_SV;
			else if (hueRect.contains(x, y))
				touchedPanel = PANEL_HUE;
			else if (alphaSliderVisible && alphaRect.contains(x, y))
				touchedPanel = PANEL_ALPHA;
			else
				touchedPanel = -1;
		}
		switch (touchedPanel) {
		case PANEL_SV:
			sat = clamp((x - svRect.left) / svRect.width());
			val = 1f - clamp((y - svRect.top) / svRect.height());
			break;
		case PANEL_HUE:
			hue = (1f - clamp((y - hueRect.top) / hueRect.height())) * 360f;
			break;
		case PANEL_ALPHA:
			alpha = Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255f);
			break;
		default:
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			touchedPanel = -1;
		invalidate();
		if (listener != null)
			listener.onColorChanged(getColor());
		return true;
	}
}
