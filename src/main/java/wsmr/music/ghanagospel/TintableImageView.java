/*
 * An ImageView that tints its image through a colour filter, taking the colour from a
 * ColorStateList for the view's current drawable state. The tint comes from the tint attribute
 * during construction or later from setTintList. drawableStateChanged reapplies it, so a stateful
 * list changes colour when the view's state changes.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's shape and replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readTintAttributes(context, attributeSet, 0);
	}

	public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		readTintAttributes(context, attributeSet, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// Falls back to colour 0 when the list has no entry for the current state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	/**
	 * The single-argument constructor doesn't call this, so tintList stays null there until
	 * setTintList is used.
	 */
	private void readTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
		// A NotFoundException is swallowed, which leaves the view untinted instead of failing its
		// construction.
		try {
			if (context != null) {
				TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource reference goes through AppCompatResources; otherwise the attribute is
				// read directly as a colour or colour list.
				int resId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resId);
				} else {
					tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
				}
				typedArray.recycle();

				applyTint();
			}
		} catch(Resources.NotFoundException notFound) {}
	}

	/**
	 * A null list clears the filter. The mode is stored either way, so later state changes reapply
	 * it.
	 */
	public final void setTintList(ColorStateList colorStateList, PorterDuff.Mode mode) {
		tintList = colorStateList;
		tintMode = mode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only a stateful list can give a different colour per state, so others are not reapplied.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
