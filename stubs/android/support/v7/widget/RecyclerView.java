// Stand-in for the Support Library's RecyclerView, built on android.widget.ListView: the adapter
// is a BaseAdapter that creates a holder per row and binds it for each position.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /**
     * The flag is ignored, and the list simply takes the new adapter. In the library, false keeps
     * the old views for the new adapter to reuse, and true recycles them all.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Gives the position of the last bind. The library instead returns NO_POSITION while
         * adapter updates are pending.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : (VH) convertView.getTag();
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
