package galvivex.aleph.weather.callbacks;

import android.view.View;

/**
 * general purpose view events listener
 */
public interface ViewEventListener {
	/** callback for a general click on the view */
	boolean onClick2(View v);

	/** callback for a generic click on an item within the view */
	boolean onItemClick(View parent, int index);

	/** callback for a long click on the view */
	boolean onLongClick2(View v);

	/** callback for a long click on an item, within the view */
	boolean onItemLongClick2(View v, int index);

	/**
	 * callback for a change of focus
	 */
	boolean onFocus(View v);

	/**
	 * Hover and drag follow the same boolean-returning shape as the click callbacks above.
	 */
	boolean onHover(View v);

	boolean onDrag(View v);
}
