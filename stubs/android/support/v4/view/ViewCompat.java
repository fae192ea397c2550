// Stand-in for the support library's ViewCompat: the scroll axis and input type constants it
// names, and invalidating a view on the next animation frame.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;
    public static final int TYPE_TOUCH = 0;

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
