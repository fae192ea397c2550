/*
 * A LinearLayout that reads a slide duration from its XML attributes and loads the fade animation
 * when it is built. Its animation listener sets the panel to GONE at the end of any animation it
 * is attached to. SavedState carries one int through a Parcel after the base view state.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Starting value of 300; the constructor uses the same value when slideDuration is absent from
	 * the attributes.
	 */
	private int duration = 300;
	private boolean isHidden = false;

	private Animation animation = null;
	/**
	 * Setting GONE at the end also removes the panel from layout, not only from sight; start and
	 * repeat do nothing.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
		duration = typedArray.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		typedArray.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The parcel holds the base view state and then one int. createFromParcel goes through the
	 * private Parcel constructor, so reading and writing must keep the same order.
	 */
	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		int savedValue;

		private SavedState(Parcel parcel) {
			super(parcel);
			// Read after super so it matches writeToParcel, which writes the base state first.
			savedValue = parcel.readInt();
		}

		@Override public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}
	}
}
