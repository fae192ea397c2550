/*
 * WebView that shares its vertical touch drags with a nested-scrolling parent. Every
 * NestedScrollingChild method delegates to one NestedScrollingChildHelper. onTouchEvent drives the
 * sequence: start on DOWN, offer the drag to the parent before and after the view's own share on
 * each MOVE, and stop when a pointer goes up or down or the gesture ends. The view may shift in
 * the window as the parent scrolls, so the gesture's total shift is carried in nestedOffsetY and
 * added to each event.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Y of the previous event, corrected for window shifts so that the next delta is measured from
   * the view's current position.
   */
  private int lastTouchY;
  /**
   * Sum of the window shifts reported during the current gesture; it is reset on each DOWN.
   */
  private int nestedOffsetY;
  private NestedScrollingChildHelper childHelper;

  /**
   * Out-array filled by the helper with the view's shift in the window, x at index 0 and y at
   * index 1.
   */
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];

  public NestedScrollWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initNestedScrolling();
  }

  /**
   * The helper must exist before setNestedScrollingEnabled runs, because that method delegates to
   * it.
   */
  private void initNestedScrolling()
  {
    childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
  {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY)
  {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
  {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
  {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent()
  {
    return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }

  @Override
  public boolean isNestedScrollingEnabled()
  {
    return childHelper.mIsNestedScrollingEnabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean returnValue = false;
    final int action = event.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN)
    {
      nestedOffsetY = 0;
    }

    // The raw Y is read before the accumulated shift is applied below.
    int eventY = (int) event.getY();
    event.offsetLocation(0, nestedOffsetY);
    // The copy, taken with that offset, is used and recycled only in the MOVE branch; other
    // actions pass the original event.
    final MotionEvent vtev = MotionEvent.obtain(event);

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      {
        lastTouchY = eventY;
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;
      }

      case MotionEvent.ACTION_MOVE:
      {
        // A positive value means the finger moved up, so content scrolls down; for example,
        // lastTouchY 500 and eventY 480 give 20.
        int deltaY = lastTouchY - eventY;

        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
        {
          // The parent took part of the drag first; for example, 20 with 15 consumed leaves 5 for
          // the WebView.
          deltaY -= scrollConsumed[1];
          vtev.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        int oldY = getScrollY();
        lastTouchY = eventY - scrollOffset[1];
        // Scrolling stops at the top, and the excess goes to the parent; for example, oldY 3 and
        // deltaY -10 give newScrollY 0, dyConsumed -3 and dyUnconsumed -7.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;

        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
        {
          lastTouchY -= scrollOffset[1];
          vtev.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        // The WebView receives the copy shifted by the parent's moves, not the original event.
        returnValue = super.onTouchEvent(vtev);
        vtev.recycle();
        break;
      }

      case MotionEvent.ACTION_POINTER_DOWN:

      case MotionEvent.ACTION_POINTER_UP:

      case MotionEvent.ACTION_UP:

      case MotionEvent.ACTION_CANCEL:
        // Any extra pointer or end of the gesture ends the nested scroll before the WebView
        // handles the event.
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
    }

    // Actions outside the listed cases return false without reaching the WebView.
    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled)
  {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes)
  {
    return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }

  @Override
  public void stopNestedScroll()
  {
    childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}
