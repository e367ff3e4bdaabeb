// Stand-in for the Support Library's LinearLayoutManager, handing on to the ListView under
// RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Until recyclerView is set, this stub drops scrollToPosition, unlike the library, which keeps the
 * position pending for the next layout.
 */
public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= recyclerView.getPaddingTop()
                    && child.getBottom() <= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
