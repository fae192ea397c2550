/*
 * Paints a drawable over the window-inset bands around a RelativeLayout's children, matching the
 * FrameLayout and LinearLayout variants. It reads insetForeground through the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows saves a copy of the insets, enables drawing
 * when a drawable exists and posts an invalidate for the next animation frame; draw then paints
 * top, bottom, left and right bands over the children. The drawable is attached as a callback only
 * while the view is in a window.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim in the insets areas around its content.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout
{
	/**
	 * Taken from insetForeground; null turns the scrim off.
	 */
	private Drawable scrimDrawable;
	/**
	 * Last insets seen; draw skips painting while this is null.
	 */
	private Rect insets;
	/**
	 * Shared scratch Rect for the four bands, avoiding allocation in draw.
	 */
	private Rect bounds = new Rect();
	private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs,
					  int defStyle)
	{
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		// Left off until fitSystemWindows supplies insets and finds a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrimDrawable != null)
		{
			int sc = canvas.save();
			// Translating by scroll keeps the bands pinned to the visible area.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Bottom
			bounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Left
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Right
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A private copy of the insets; returning true stops them going further down the
		// hierarchy.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
		{
			// Clearing the callback on detach stops the drawable from invalidating a view that is
			// no longer in a window.
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback
	{
	};

}
