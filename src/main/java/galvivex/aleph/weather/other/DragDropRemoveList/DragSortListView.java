package galvivex.aleph.weather.other.DragDropRemoveList;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import galvivex.aleph.weather.R;

/**
 * A list whose rows can be reordered by dragging them by their handle (the row's view with id
 * evl_iv_move). While dragging, the row follows the finger; on release the DropListener is told
 * the row's old position and the position under the finger. The list itself doesn't move data:
 * the listener stores the new order and reloads.
 */
public class DragSortListView extends ListView
{
    /**
     * Called when a dragged row is released: from is its original position, to the position of
     * the row under the finger (the first or last row when released above or below the rows).
     */
    public interface DropListener
    {
        void drop(int from, int to);
    }

    private static final int DRAG_HANDLE_ID = R.id.evl_iv_move;

    private DropListener dropListener = null;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private View dragView = null;
    private float downY;
    private final Rect hitRect = new Rect();

    public DragSortListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener)
    {
        dropListener = listener;
    }

    /**
     * True when (x, y), in this list's coordinates, falls on the visible drag handle of the row.
     */
    private boolean isOnHandle(View row, int x, int y)
    {
        View handle = row.findViewById(DRAG_HANDLE_ID);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return false;
        handle.getHitRect(hitRect);
        // The handle's rectangle is relative to its parent; walk up to the row.
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            hitRect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        hitRect.offset(row.getLeft(), row.getTop());
        return hitRect.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            final int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row != null && isOnHandle(row, x, y)) {
                    dragFrom = position;
                    dragTo = position;
                    dragView = row;
                    downY = ev.getY();
                    dragView.setAlpha(0.6f);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                if (dragView != null)
                    dragView.setTranslationY(ev.getY() - downY);
                final int position = positionAt((int) ev.getY());
                if (position != INVALID_POSITION)
                    dragTo = position;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                final int position = positionAt((int) ev.getY());
                if (position != INVALID_POSITION)
                    dragTo = position;
                final int from = dragFrom;
                final int to = dragTo;
                endDrag();
                if (dropListener != null)
                    dropListener.drop(from, to);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    /**
     * The position of the row at height y; above the rows it is the first visible one, below
     * them the last.
     */
    private int positionAt(int y)
    {
        if (getChildCount() == 0)
            return INVALID_POSITION;
        if (y < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        if (y >= getChildAt(getChildCount() - 1).getBottom())
            return getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom())
                return getFirstVisiblePosition() + i;
        }
        return INVALID_POSITION;
    }

    private void endDrag()
    {
        if (dragView != null) {
            dragView.setTranslationY(0);
            dragView.setAlpha(1f);
        }
        dragView = null;
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
    }
}
