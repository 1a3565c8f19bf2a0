/*
 * Supplies a TouchGestureListener through getOverlay to callers that need the overlay.
 */
package galvivex.aleph.weather.callbacks;

import galvivex.aleph.weather.other.TouchGestureListener;

public interface OverlaySource {
	TouchGestureListener getOverlay();
}
