/*
 * Keeps a single child at its natural height and pins it to the top or bottom edge of this group.
 * onMeasure sizes both the group and the child before onLayout places the child, and only the
 * child at index 0 is ever measured or placed.
 */
package galvivex.aleph.weather.other.DragDropRemoveList;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class GravityViewGroup extends ViewGroup
{
    /**
     * Only an exact match with Gravity.TOP pins the child to the top; any other value, including
     * combined flags, pins it to the bottom.
     */
    private int gravity = Gravity.TOP;

    public GravityViewGroup(Context context)
    {
        super(context);
        // Uses the params type list views expect for their rows: full width, height from content.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public int getGravity()
    {
        return gravity;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final View child = getChildAt(0);
        if (child == null)
        {
            return;
        }
        final int offset = 0;
        if (gravity == Gravity.TOP)
        {
            child.layout(offset, offset, getMeasuredWidth(), child.getMeasuredHeight());
        }
        else
        {
            // For a group 100 px tall and a 40 px child, the child spans 60 to 100.
            child.layout(offset, getMeasuredHeight() - child.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final View child = getChildAt(0);
        if (child == null)
        {
            setMeasuredDimension(widthSize, 0);
            return;
        }

        if (child.isLayoutRequested())
        {
            // An unspecified height lets the child report its full natural height; without a
            // pending layout request, the previous measurement is reused.
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        int newHeight = heightSize;
        // A constrained spec gives the offered height; unconstrained, a positive fixed height in
        // the params wins, otherwise the group matches its child.
        if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            LayoutParams layoutParams = getLayoutParams();
            newHeight = layoutParams.height > 0 ? layoutParams.height : child.getMeasuredHeight();
        }

        setMeasuredDimension(widthSize, newHeight);
    }
}
