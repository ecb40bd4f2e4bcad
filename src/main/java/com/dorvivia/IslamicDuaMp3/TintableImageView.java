/*
 * ImageView that tints its image with a colour filter taken from a ColorStateList. The list is
 * read from the tintColor attribute and can be replaced at runtime together with a PorterDuff
 * mode. Whenever the drawable state changes and the list is stateful, the colour for the new state
 * is applied again.
 */
package com.dorvivia.IslamicDuaMp3;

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
     * SRC_IN keeps the image's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        loadTintAttributes(context, attrs, style);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the list's colour for the current drawable state, or 0 (transparent) if no
            // state matches.
            this.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int style) {
        // If a resource is not found, the exception is dropped: the tint list keeps its earlier value
        // and no tint is applied.
        try {
            if (context != null) {
                TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, style, 0);
                // A nonzero id means the attribute references a resource, which AppCompatResources
                // resolves, including colour selectors. Otherwise the value is read directly, for
                // example an inline colour.
                int resourceId = ta.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                try {
                    if (resourceId != 0)
                        tintList = AppCompatResources.getColorStateList(context, resourceId);
                    else
                        tintList = ta.getColorStateList(R.styleable.TintableImageView_tintColor);
                } finally {
                    // Recycled in finally, so the array is released even when the colour lookup
                    // throws.
                    ta.recycle();
                }

                applyTint();
            }
        } catch (Resources.NotFoundException expected) {

        }
    }

    public final void setImageTintList(ColorStateList color, PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;

        if (tintList != null) {
            // The colour is picked for the current state, and invalidate redraws the view with it.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null list removes any filter, leaving the image untinted.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different colour for a new state, so other lists are not
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
