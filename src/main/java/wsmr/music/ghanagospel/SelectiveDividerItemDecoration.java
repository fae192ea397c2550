/*
 * Adds dividers and spacing between RecyclerView items, and each view holder can decide whether
 * its own leading divider shows. getItemOffsets reserves room: spacing before the first content
 * item and after the last, plus padding and the divider's size when a divider shows. onDraw then
 * paints the divider drawable at the leading edge of each qualifying child. Both methods skip
 * position 0 and ask shouldDrawDivider, so the reserved space and the drawing stay in step. The
 * orientation decides whether the edges are top and bottom or left and right.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/** Interface to allow view holders to specify whether dividers should be visible or hidden */
	public interface DividerFilter {
		boolean isDividerVisible();
	}

	private Drawable divider;
	private boolean hasHeader;
	private boolean defaultShowDivider;
	private int orientation;
	private int spacing;
	private int padding;

	/**
	 * Recycler item decoration with dividers that can be filtered based on the state of the ViewHolder
	 *
	 * @param context Activity context to load divider attributes
	 * @param attributeSet Attribute specifying the divider style
	 * @param orientation Orientation: RecyclerView.VERTICAL or RecyclerView.HORIZONTAL
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
		// Only android.R.attr.listDivider is resolved, so index 0 below is that drawable from the
		// attribute set or theme.
		int[] attrs = new int[] { android.R.attr.listDivider };
		TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, attrs);

		this.divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();

		// Any value other than the two RecyclerView constants is rejected, so the two-way
		// orientation branches in getItemOffsets and onDraw cover every case.
		if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		this.orientation = orientation;
		this.hasHeader = true;
		this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Spacing starts equal to the material_padding dimension, in pixels.
		this.spacing = padding;
	}

	/**
	 * A holder implementing DividerFilter decides for its own item; any other holder falls back to
	 * defaultShowDivider.
	 */
	private boolean shouldDrawDivider(View child, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
		if (viewHolder instanceof DividerFilter) {
			return ((DividerFilter) viewHolder).isDividerVisible();
		} else {
			return defaultShowDivider;
		}
	}

	@Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int top = 0;
		int bottom = 0;

		int childPosition = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();

		// With a header, position 1 is the first content item; without one, position 0 is. Because
		// of the else-if, a list with a single content item gets only the leading spacing.
		// Example: hasHeader true and 5 items gives position 1 top = spacing and position 4 bottom
		// = spacing.
		if (childPosition == (hasHeader ? 1 : 0)) {
			top = spacing;
		} else if (childPosition == itemCount - 1) {
			bottom = spacing;
		}

		// Position 0 never gets a divider, matching onDraw; a visible divider adds padding and
		// the divider's size to the leading edge.
		if (childPosition > 0 && shouldDrawDivider(view, parent)) {
			top += padding;
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// The second set call is the one that takes effect. Example: spacing 16, padding
				// 16 and divider height 1 at position 1 gives a top inset of 16 + 16 + 1 = 33.
				outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				// Same sums as vertical, moved onto the left (leading) and right (trailing)
				// insets, using the divider's intrinsic width.
				outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
			}
		} else {
			// With no divider only the first or last item spacing applies; a middle item gets a
			// zero rect.
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			} else {
				outRect.set(top, 0, bottom, 0);
			}
		}
	}

	@Override public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (orientation == RecyclerView.VERTICAL) {
			// Vertical dividers span the parent's width inside its horizontal padding.
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adds 0.5 before truncating, which rounds a non-negative translation to the
					// nearest pixel, so the divider moves with an item being translated or
					// animated.
					final int offset = (int) (child.getTranslationY() + 0.5f);
					// The divider starts at the outer edge of the child's top margin, shifted by
					// the translation, and extends dividerHeight downward.
					final int top = child.getTop() - params.topMargin + offset;
					divider.setBounds(left, top, right, top + dividerHeight);
					divider.draw(canvas);
				}
			}
		} else {
			// Horizontal dividers span the parent's height inside its vertical padding.
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			// The horizontal divider width is the drawable's intrinsic width.
			final int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int offset = (int) (child.getTranslationX() + 0.5f);
					// Mirrors the vertical case on the x axis: the child's left edge minus its
					// left margin, plus the rounded translationX.
					final int left = child.getLeft() - params.leftMargin + offset;
					divider.setBounds(left, top, left + dividerWidth, bottom);
					divider.draw(canvas);
				}
			}
		}
	}
}
