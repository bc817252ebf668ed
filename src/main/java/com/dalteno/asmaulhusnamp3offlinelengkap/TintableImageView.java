/*
 * An ImageView that tints its drawable with a color state list, taken either from the tint XML
 * attribute or from setImageTint. The color for the current drawable state is applied as a color
 * filter, in SRC_IN mode by default. drawableStateChanged applies the color again when the list
 * varies by state, such as pressed.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView ImageView} that can have its color tint be changed.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode;
 
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The mode must be set before loadTint, because applyTint uses it.
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadTint(context, attrs, 0);
	}
 
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadTint(context, attrs, defStyleAttr);
	}
 
	private void applyTint() {
		if (this.tint != null) {
			// If no state in the list matches, the color falls back to 0.
			setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
		}
	}
 
	private void loadTint(Context context, AttributeSet attrs, int defStyle) {
		try {
	        // With a null context the method returns early and no tint is loaded.
	        if (context == null) return;
	        final TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
			int resId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
	        // A resource reference is resolved through AppCompatResources; otherwise an inline
	        // color is read.
	        if (resId != 0) this.tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
			else this.tint = ta.getColorStateList(R.styleable.TintableImageView_tint);
			ta.recycle();
			// A NotFoundException from a missing resource is swallowed, so the view is still
			// built.
			applyTint();
		} catch (Resources.NotFoundException e) { }
	}
 
	public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
		this.tint = tint;
		this.tintMode = mode;
		// A null tint clears the filter, but the mode passed in is still stored.
		if (tint != null) {
			super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
            super.clearColorFilter();
        }
	}
 
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists need the color applied again; a fixed color stays in the filter
		// already set.
		if (this.tint != null && this.tint.isStateful()) applyTint();
	}
}
