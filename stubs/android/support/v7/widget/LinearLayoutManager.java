// Stand-in for the support library's LinearLayoutManager (not served): scrolls the RecyclerView
// stand-in to a row and finds its first fully visible row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager
{
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context)
    {
    }

    /**
     * A call made before setLayoutManager is dropped here, while the real manager keeps the
     * position for its next layout.
     */
    public void scrollToPosition(final int position)
    {
        final RecyclerView view = recyclerView;
        if (view == null)
            return;
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (position >= 0 && position < view.rows.getChildCount())
                    view.scrollTo(0, view.rows.getChildAt(position).getTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition()
    {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++)
        {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
