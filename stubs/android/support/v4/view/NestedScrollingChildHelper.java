// Stand-in for the support library's NestedScrollingChildHelper: carries a child view's nested
// scrolling to the framework ViewParent calls of its nearest accepting parent.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * One parent is kept for every input type. The support library keeps a separate parent for touch
 * and non-touch scrolls.
 */
public class NestedScrollingChildHelper {
    public boolean mIsNestedScrollingEnabled;
    private final View view;
    private ViewParent parent;
    private int[] tempConsumed;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (mIsNestedScrollingEnabled) {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }
        mIsNestedScrollingEnabled = enabled;
    }

    /**
     * The type argument is ignored, unlike the support library, where a touch scroll and a
     * non-touch scroll can each have its own parent.
     */
    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (mIsNestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                // Calls only the framework ViewParent methods without passing the type, while the
                // support library goes through ViewParentCompat and hands the type to parents that
                // take it.
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] start = windowLocation(offsetInWindow);
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        finishOffset(start, offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] start = windowLocation(offsetInWindow);
        if (consumed == null) {
            if (tempConsumed == null) {
                tempConsumed = new int[2];
            }
            consumed = tempConsumed;
        }
        consumed[0] = 0;
        consumed[1] = 0;
        parent.onNestedPreScroll(view, dx, dy, consumed);
        finishOffset(start, offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mIsNestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mIsNestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowLocation(int[] offsetInWindow) {
        int[] location = null;
        if (offsetInWindow != null) {
            location = new int[2];
            view.getLocationInWindow(location);
        }
        return location;
    }

    private void finishOffset(int[] start, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
