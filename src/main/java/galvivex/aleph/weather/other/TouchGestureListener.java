package galvivex.aleph.weather.other;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.ViewEventListener;

/**
 * Turns the touches on a view into the gestures of a ViewEventListener (the hosting activity).
 * The activity hands it out through OverlaySource.getOverlay, so its fragments can set it on their
 * own views.
 * <li>A horizontal fling from right to left (forward, next) calls onLongClick2, one from left to
 * right (back, previous) calls onFocus.
 * <li>A vertical scroll calls onItemClick with the pixels moved down, or onItemLongClick2 with the
 * pixels moved up; lifting the finger after such a scroll calls onDrag.
 * <li>A single tap calls onClick2, a hover calls onHover.
 * The down event is never consumed here, so the view keeps its own touch handling; a container
 * view only sees the rest of a gesture when it takes touches itself (android:clickable="true").
 */
public class TouchGestureListener implements View.OnTouchListener {
	private static final String TAG = "TouchGesture";

	/** Shortest horizontal move, in dp, for a fling to count as a swipe. */
	private static final float MIN_SWIPE_DP = 60f;
	/** Slowest horizontal speed, in dp per second, for a fling to count as a swipe. */
	private static final float MIN_SWIPE_SPEED_DP = 100f;

	private final ViewEventListener listener;
	private final GestureDetector detector;
	private final float minSwipeDistance;
	private final float minSwipeVelocity;
	private View touchedView = null;
	private boolean verticalScroll = false;

	public TouchGestureListener(Context context, ViewEventListener listener) {
		this.listener = listener;
		float density = context.getResources().getDisplayMetrics().density;
		minSwipeDistance = MIN_SWIPE_DP * density;
		minSwipeVelocity = MIN_SWIPE_SPEED_DP * density;
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				verticalScroll = false;
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return touchedView != null && TouchGestureListener.this.listener.onClick2(touchedView);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the move since the last call, positive when the finger went up.
				if (touchedView == null || Math.abs(distanceY) <= Math.abs(distanceX))
					return false;
				int pixels = Math.round(Math.abs(distanceY));
				if (pixels == 0)
					return false;
				boolean handled = distanceY < 0
						? TouchGestureListener.this.listener.onItemClick(touchedView, pixels)
						: TouchGestureListener.this.listener.onItemLongClick2(touchedView, pixels);
				if (handled)
					verticalScroll = true;
				return handled;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null || touchedView == null)
					return false;
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// Only a mostly horizontal, long and fast enough fling is a swipe.
				if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) < minSwipeDistance
						|| Math.abs(velocityX) < minSwipeVelocity)
					return false;
				return diffX < 0
						? TouchGestureListener.this.listener.onLongClick2(touchedView)
						: TouchGestureListener.this.listener.onFocus(touchedView);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener == null || event == null)
			return false;
		try {
			touchedView = v;
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE)
				return listener.onHover(v);

			boolean handled = detector.onTouchEvent(event);

			// The end of a vertical scroll lets the listener settle (snap) what it resized.
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && verticalScroll) {
				verticalScroll = false;
				handled = listener.onDrag(v) || handled;
			}
			return handled;
		} catch (Throwable e) {
			WeatherApplication.logError(TAG, "ot", e);
			return false;
		}
	}
}
