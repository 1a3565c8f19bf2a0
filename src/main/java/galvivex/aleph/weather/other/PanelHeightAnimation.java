package galvivex.aleph.weather.other;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from its height at the start to a target height, for
 * example to open or close a panel. Duration and start are set as for any Animation.
 */
public class PanelHeightAnimation extends Animation {
	private final View view;
	private final int targetHeight;
	private int startHeight;

	public PanelHeightAnimation(View view, int targetHeight) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.startHeight = view.getLayoutParams() != null && view.getLayoutParams().height >= 0
				? view.getLayoutParams().height : view.getHeight();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The height when the animation really starts, after any earlier change.
		startHeight = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
