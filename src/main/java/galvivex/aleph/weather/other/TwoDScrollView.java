/*
 * Pans a single child in both directions. Measuring gives the child unspecified specs, so it keeps
 * its natural size. Each scroll range is the child's size beyond this view's padded area, and
 * every position goes through the clamping scrollTo. Touches are taken from the child once a move
 * passes touch slop. onTouchEvent then drags with scrollBy, and on release it hands the tracked
 * velocity to an OverScroller, whose positions computeScroll applies frame by frame.
 */
package galvivex.aleph.weather.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll view that scrolls its single child both vertically and horizontally. The child is
 * measured without limits in either direction, so a wide and long table keeps its natural size;
 * a drag moves it and a fling keeps it moving, always within the child's bounds.
 */
public class TwoDScrollView extends FrameLayout {
    /**
     * Runs flings; its isFinished also tells onInterceptTouchEvent that a fling is in progress.
     */
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first touch event and recycled in endDrag.
     */
    private VelocityTracker velocityTracker = null;
    /**
     * Shared by intercepting and touch handling; while it is true, onInterceptTouchEvent takes the
     * gesture from the child.
     */
    private boolean dragging = false;
    /**
     * The last point a move was measured from. It is reset on down and after each applied move.
     */
    private float lastX, lastY;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setFocusable(true);
        setWillNotDraw(false);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED lets the child be as large as it likes in both directions; the parent's
        // specs are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Under UNSPECIFIED the margin sum is only a hint, so the child still takes its natural
        // size.
        child.measure(MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
    }

    /**
     * How far the content can scroll horizontally: the child's width beyond this view's.
     */
    private int getScrollRangeX() {
        if (getChildCount() == 0) return 0;
        // For example, a child 1200 wide in a view 500 wide with 20 padding on each side gives
        // 1200 - 460 = 740. A child that fits gives 0.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /**
     * How far the content can scroll vertically: the child's height beyond this view's.
     */
    private int getScrollRangeY() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Before the first layout the ranges are 0, so a restored position is kept as asked.
        if (getChildCount() > 0 && getWidth() > 0) {
            // Clamps to between 0 and the range; for example, x = 900 with range 740 becomes 740.
            // Neither drags nor flings can show space beyond the child.
            x = Math.max(0, Math.min(x, getScrollRangeX()));
            y = Math.max(0, Math.min(y, getScrollRangeY()));
        }
        // Calls through only when the position changes.
        if (x != getScrollX() || y != getScrollY())
            super.scrollTo(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps a position set before layout within the laid out bounds.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A down during a fling is taken at once, so the touch stops the fling instead of
                // reaching the child.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement past slop on either axis starts a drag. The point is reset, so the slop
                // distance is not scrolled.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no child there is nothing to scroll, and the touch passes on.
        if (getChildCount() == 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling, so the finger holds the content.
                if (!scroller.isFinished()) scroller.abortAnimation();
                lastX = ev.getX();
                lastY = ev.getY();
                // Claiming the down keeps the following events coming here even when no child took
                // them.
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A finger moving right or down gives negative offsets, so the content follows the
                // finger.
                final int dx = (int) (lastX - ev.getX());
                final int dy = (int) (lastY - ev.getY());
                // Needed when no child took the down: the view group then sends moves straight
                // here without calling onInterceptTouchEvent.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                    dragging = true;
                if (dragging) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                    scrollBy(dx, dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int vx = (int) velocityTracker.getXVelocity();
                final int vy = (int) velocityTracker.getYVelocity();
                // Velocities are negated because the scroll offset moves opposite to the finger. A
                // release without a drag never flings.
                if (dragging && (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity))
                    fling(-vx, -vy);
                endDrag();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Starts a fling with the given velocities in pixels per second.
     */
    public void fling(int velocityX, int velocityY) {
        if (getChildCount() == 0) return;
        // Limits each axis to between 0 and its range, so the fling stops at the child's edges.
        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                0, getScrollRangeX(), 0, getScrollRangeY());
        // Starts the frame loop in which computeScroll advances the fling.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Returns false once the fling ends, which stops the loop; each step passes through the
        // clamping scrollTo.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
