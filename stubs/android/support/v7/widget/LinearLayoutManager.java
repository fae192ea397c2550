// Stand-in for the support library's LinearLayoutManager: the vertical list layout of its
// RecyclerView, with the two position calls the app makes.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // A call made before attachment is dropped; the library keeps it pending.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.findFirstCompletelyVisibleItemPosition() : -1;
    }
}
