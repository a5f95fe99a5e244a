// Stand-in for the support library's RecyclerView (not served): a vertical scrolling list that
// creates and binds one row per adapter position.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
{
    public static final int NO_POSITION = -1;

    /**
     * Unlike the real class, whose children are the item views, this list's only child is this
     * layout of all rows.
     */
    final LinearLayout rows;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layout)
    {
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        rebuild();
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void rebuild()
    {
        rows.removeAllViews();
        if (adapter == null)
            return;
        int count = adapter.getItemCount();
        // Rows for every position are created at once and never recycled, unlike the real class,
        // which binds only the rows it shows.
        for (int position = 0; position < count; position++)
        {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            rows.addView(holder.itemView);
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position)
        {
            return 0;
        }

        public final void notifyDataSetChanged()
        {
            if (recyclerView != null)
                recyclerView.rebuild();
        }
    }
}
