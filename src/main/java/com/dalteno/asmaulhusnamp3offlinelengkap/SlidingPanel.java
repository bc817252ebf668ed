/*
 * A LinearLayout that reads an animation length from its XML attributes and loads a fade animation
 * when it is built. hideListener sets the panel GONE once an animation it is attached to ends.
 * SavedState carries one int through a Parcel, written after the base view state.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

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
	 * Animation length in milliseconds; the constructor overwrites it with the XML value, using
	 * the same 300 as the fallback.
	 */
	private int duration = 300;

	private boolean collapsed = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {

		super(context, attrs);

		// No default style attribute or style resource is given, so only the XML attributes and
		// the theme supply values.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// 300 is used when the attribute is not set.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

		// Recycle only after every read, because the TypedArray's values are not valid once it is
		// recycled.
		a.recycle();

		// configure fade animation
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The panel stays visible while the animation runs, then turns GONE so it takes no layout
	 * space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {

		}

		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends BaseSavedState {
		int value;

		/**
		 * Fields must be read in the order writeToParcel writes them: base state first, then
		 * value.
		 */
		private SavedState(Parcel src) {
			super(src);
			this.value = src.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}


		/**
		 * Parcelable needs this CREATOR so the framework can rebuild a SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
