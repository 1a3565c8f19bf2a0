/*
 * Draws each item of a caller-supplied list as a self-drawn bubble on an osmdroid map and routes
 * taps on the bubbles to a listener. The constructor sets up paints and calls populate, which asks
 * size for the count and createItem for each index; createItem renders the item's title and
 * snippet into a bitmap through buildBubble and installs it as the item's marker. Taps and long
 * presses go through dispatchTap, which hit-tests items in index order and passes each hit to the
 * listener. The base overlay handles any event that nothing consumes. The list reference is kept
 * without a copy, so clearing it empties the caller's list.
 */
package galvivex.aleph.weather.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A bubble marker overlay, taking care of the bubbles
 */
public class BubbleMarkerOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	protected static final int DEFAULT_FILL_COLOR = Color.rgb(0x65, 0xB9, 0x4A);
	protected final List<Item> items;
	/**
	 * Scratch points reused on every tap: touchPoint holds the unrotated touch position and
	 * tmpPoint holds each item's screen position.
	 */
	private final Point touchPoint = new Point();
	private final Point tmpPoint = new Point();
	protected final Paint fillPaint;
	protected final Paint textPaint;
	protected final Paint boldTextPaint;
	private final Context context;
	/**
	 * Caps the count reported by size(); at Integer.MAX_VALUE the list size alone decides.
	 */
	private int maxItems = Integer.MAX_VALUE;
	protected ItemSelectionListener<Item> listener;
	protected final int bubbleBackground;

	/**
	 * Uses the marker_default drawable and no listener, so every tap falls through to the base
	 * overlay's handling.
	 */
	public BubbleMarkerOverlay(final Context ctx, final List<Item> items) {
		this(ctx, items, ctx.getResources().getDrawable(R.drawable.marker_default),
                null);
	}

	public BubbleMarkerOverlay(final Context ctx, final List<Item> items,
                               final Drawable marker, final ItemSelectionListener<Item> listener) {
		super(marker);
		context = ctx;
		this.items = items;
		this.listener = listener;

		// Gives translucent white: 0x64000000 | ~0xFF000000 = 0x64000000 | 0x00FFFFFF =
		// 0x64FFFFFF.
		int color = Color.argb(100, 0, 0, 0);
		int mask = Color.argb(255, 0, 0, 0);
		bubbleBackground = color | (~mask);

		fillPaint = new Paint();

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(WeatherUnits
                .spToPixels(12, ctx));
		boldTextPaint = new Paint();
		boldTextPaint.setFakeBoldText(true);
		boldTextPaint.setAntiAlias(true);
		boldTextPaint
				.setTextSize(WeatherUnits.spToPixels(12, ctx));
		// Must come last, because populate calls createItem, and buildBubble needs the paints and
		// context assigned above.
		populate();
	}

	private boolean dispatchTap(final MotionEvent event,
                                final MapView mapView, final IndexTapCallback action) {
		final org.osmdroid.views.Projection pj = mapView.getProjection();
		// Undoes map rotation and scale on the touch point so it is in the same coordinates as the
		// toPixels positions of the items.
		pj.unrotateAndScalePoint((int) event.getX(), (int) event.getY(), touchPoint);
		for (int index = 0; index < items.size(); index++) {
			final Item item = getItem(index);
			// Hit-tests against the item's own marker, which createItem set to its bubble, or
			// against the overlay default if the item has none.
			final Drawable marker = item.getMarker(0) == null ? this.mDefaultMarker : item.getMarker(0);
			pj.toPixels(item.getPoint(), tmpPoint);
			if (hitTest(item, marker, touchPoint.x - tmpPoint.x, touchPoint.y
                    - tmpPoint.y)) {
				// The scan stops only when the callback returns true; a false result lets later
				// overlapping items try.
				if (action.onIndexTap(index)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a bitmap with the title on top, the wrapped snippet below, and a pointer triangle
	 * under the box; a null title or snippet counts as empty.
	 */
	private Drawable buildBubble(int index) {
		// build info bubble from the item's title and snippet
		final int paddingH = 3;
		final int paddingW = 6;
		final String title = this.items.get(index).getTitle() == null ? ""
				: this.items.get(index).getTitle();
		final String text = this.items.get(index).getSnippet() == null ? "" : this.items
				.get(index).getSnippet();

		float[] widths = new float[text.length()];
		this.textPaint.getTextWidths(text, widths);

		StringBuilder sb = new StringBuilder();
		int realWidth = 0;
		int realTextWidth = 0;
		int lastwordstart = 0;
		int l = 0;
		int lastspace = 0;
		// wrap the snippet into lines of at most 100 pixels
		for (l = 0; l < widths.length; l++) {
			if (!Character.isLetter(text.charAt(l)))
				lastspace = l;
			float charWidth = widths[l];
			if (realWidth + charWidth > 100) {
				if (lastspace <= lastwordstart)
					l--;
				else
					l = lastspace;
				sb.append(text.subSequence(lastwordstart, l));
				sb.append('\n');
				realTextWidth = Math.max(realTextWidth, realWidth);
				realWidth = 0;
				lastwordstart = l;
			}
			realWidth = (int) (realWidth + charWidth);
		}
		// Appends the unfinished last line and measures it directly, because the loop only folds
		// in the widths of lines it cut.
		if (l != lastwordstart) {
			String substr = text.substring(lastwordstart, l);
			realTextWidth = Math.max(realTextWidth, (int) this.textPaint.measureText(substr));
			sb.append(substr);
		}
		realWidth = realTextWidth;
		String[] lines = sb.length() == 0 ? new String[0] : sb.toString()
				.split("\n");
		
		realWidth = Math.max(realWidth, (int)this.boldTextPaint.measureText(title));
		Rect r = new Rect();
		this.boldTextPaint.getTextBounds(title, 0, title.length(), r);
		int realHeight = r.height();
		// Text row height is the taller of the title bounds and the first snippet line bounds,
		// both measured with the bold paint.
		if(lines.length>0 && lines[0].length()>0){
			this.boldTextPaint.getTextBounds(lines[0], 0, lines[0].length(), r);
			realHeight = Math.max(realHeight, r.height());
		}
			
		int width = realWidth + paddingW + 2;
		// Example: with a 100px text width, a 12px row and 2 lines, width is 100+6+2=108 and
		// height is 12*3+3+6+1=46.
		int height = (realHeight * (1 + lines.length) + paddingH) + paddingW + 1;

		int boxwidth = width + 2;
		int boxheight = height + 2;

		// The pointer is 12sp tall and twice that wide at its base, centred under the box.
		int triHeight = (int)WeatherUnits.spToPixels(12, context);

		// Extra columns and rows hold the outline and the triangle; the apex lands on the last
		// pixel row.
		Bitmap bm = Bitmap.createBitmap(width + 3, height + triHeight + 1,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);

		this.fillPaint.setColor(Color.BLACK);
		// bg
		canvas.drawLine(0, 0, boxwidth + 1, 0, this.textPaint); // horizontal
																// lines
		canvas.drawLine(0, boxheight + 1, boxwidth + 1, boxheight + 1,
				this.textPaint);
		canvas.drawLine(0, 0, 0, boxheight + 1, this.textPaint); // vertical
																	// lines
		canvas.drawLine(boxwidth + 1, 0, boxwidth + 1, boxheight + 1,
				this.textPaint);
		// box
		this.fillPaint.setColor(bubbleBackground);
		// The rounded fill sits one pixel inside the outline, which is drawn with textPaint in the
		// Paint default black.
		canvas.drawRoundRect(new RectF(1, 1, boxwidth, boxheight), 3, 3,
				this.fillPaint);
		int startBaseline = boxheight - paddingH;

		// Draws the snippet lines bottom-up from just above the box bottom, moving up by each
		// line's bold-paint height; the title then goes 2px above the topmost baseline.
		for (int aline = lines.length - 1; aline >= 0; aline--) {
			this.boldTextPaint.getTextBounds(lines[aline], 0, lines[aline].length(), r);
			int lineH = r.height();
			canvas.drawText(lines[aline].trim(), 4, startBaseline,
					this.textPaint);
			startBaseline -= lineH;
		}
		canvas.drawText(title, 4, startBaseline - 2,
				this.boldTextPaint);

		// draw the triangle
		Path p = new Path();
		p.setFillType(Path.FillType.EVEN_ODD);
		int wcentered = width / 2;
		int hthird = boxheight;

		int triwidth = triHeight;
		float fromx = wcentered - triwidth;
		float fromy = hthird + 1;
		p.moveTo(fromx, fromy);
		float tox = wcentered + triwidth;
		float toy = fromy;
		p.lineTo(tox, toy);
		tox = wcentered;
		toy = height + triHeight;
		p.lineTo(tox, toy);
		p.lineTo(fromx, fromy);
		p.close();
		// fillPaint still holds the bubble colour, so the triangle matches the box; three
		// textPaint lines then outline it.
		canvas.drawPath(p, this.fillPaint);

		// do a bit of edge
		// draw the triangle
		canvas.drawLine(wcentered - triwidth, hthird + 1, wcentered + triwidth,
				hthird + 1, this.textPaint);
		canvas.drawLine(wcentered + triwidth, hthird + 1, wcentered,
				height + triHeight, this.textPaint);
		canvas.drawLine(wcentered, height + triHeight, wcentered - triwidth,
				hthird + 1, this.textPaint);

		return new BitmapDrawable(context.getResources(), bm);
	}

	@Override
	public int size() {
		return Math.min(items.size(), maxItems);
	}

	@Override
	protected Item createItem(int index) {
		// populate calls this for each index below size(); it changes the caller's item by
		// replacing its marker with a new bubble.
		Item ei = this.items.get(index);
		Drawable bubble = buildBubble(index);
		ei.setMarker(bubble);
		return ei;
	}

	/**
	 * Without refresh, the populated items stay in place, but dispatchTap scans none of them
	 * because its loop is bounded by items.size().
	 */
	public void clearItems(boolean refresh) {
		this.items.clear();
		if (refresh)
			populate();
	}

	/**
	 * Always returns false, so the map never snaps to an item.
	 */
	@Override
	public boolean onSnapToItem(final int minZoomLevel, final int maxZoomLevel, Point screenPixels, final org.osmdroid.api.IMapView mapProjection) {
		return false;
	}

	/**
	 * registers single and long tap events
	 */
	public interface ItemSelectionListener<T> {
		/**
		 * Returning true consumes the tap; false lets dispatchTap try later items and then the
		 * base overlay.
		 */
		boolean onItemTap(int index, T item);
		boolean onItemLongTap(int index, T item);
	}

	/**
	 * The per-index action for dispatchTap; true ends the scan and consumes the event.
	 */
	public interface IndexTapCallback {
		boolean onIndexTap(int index);
	}

	/**
	 * Subclass hooks that call the listener without a null check; onSingleTapUp and onLongPress
	 * check the listener first.
	 */
	protected boolean dispatchLongTap(int index, Item item) {
		return this.listener.onItemLongTap(index, item);
	}

	protected boolean dispatchSingleTap(int index, Item item, MapView mapView) {
		return this.listener.onItemTap(index, item);
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
		if (dispatchTap(event, mapView, new IndexTapCallback() {
			@Override
			public boolean onIndexTap(int index) {
				// Passes the caller's item from items.get(index); with no listener every hit
				// returns false, so the scan continues.
				return listener == null ? false : dispatchSingleTap(index, items
						.get(index), mapView);
			}
		})) {
			return true;
		}
		// Taps that nothing consumes reach ItemizedOverlay's own handling.
		return super.onSingleTapUp(event, mapView);
	}

	/**
	 * Empties the items and calls populate(); nothing is reloaded.
	 */
	public void refresh() {
		clearItems(true);
	}

	@Override
	public boolean onLongPress(final MotionEvent event, final MapView mapView) {
		// The long tap hands the listener the item from getItem(index) rather than from
		// items.get(index).
		if (dispatchTap(event, mapView, new IndexTapCallback() {
			@Override
			public boolean onIndexTap(int index) {
				return listener == null ? false : dispatchLongTap(index,
						getItem(index));
			}
		})) {
			return true;
		}
		return super.onLongPress(event, mapView);
	}
}
