/*
 * Turns a request to hide the panel into a fade-out that ends with the panel GONE. It also cancels
 * that fade if the panel is shown again before it finishes. setVisibility(GONE) starts the fade
 * and sets the animating flag. hideListener calls setVisibility(GONE) a second time when the fade
 * ends, and that call finds animating true and goes straight to the real hide. The visibility is
 * saved with the view state and restored without a fade.
 */
package com.dorvivia.IslamicDuaMp3;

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

    private int animationDuration = 300;
    /**
     * Set when a fade has been posted and cleared by the next setVisibility call of any kind.
     * While set, a repeated GONE skips the fade branch, so the call from hideListener reaches
     * super.setVisibility instead of starting a new fade.
     */
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * The Runnable posted for the current fade, kept so a later non-GONE call can remove it from
     * the queue if it has not run yet.
     */
    private Runnable fadeStarter = null;

    public SlidingPanel(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Only animationDuration is read. Without that attribute the duration stays at 300
        // ms.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();
        // One Animation is loaded here and reused for every hide; its duration and listener are
        // set again each time before it is posted.
        fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
    }

    @Override
    public void setVisibility(int visibility) {
        // A change to GONE fades out first; hideListener sets GONE again once the fade ends.
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !animating && fadeAnimation != null) {
            animating = true;
            fadeAnimation.setDuration(animationDuration);
            fadeAnimation.setAnimationListener(hideListener);
            // The panel stays VISIBLE for now; nothing hides it until onAnimationEnd fires.
            post(fadeStarter = new AnimationStarter(this, fadeAnimation));
        } else {
            if (animating && visibility != View.GONE) {
                // Shown again during the fade: the fade stops and no longer hides the panel.
                fadeAnimation.setAnimationListener(null);
                removeCallbacks(fadeStarter);
                clearAnimation();
            }
            // Cleared on every path through here, so a direct visibility change, including the
            // final GONE, always leaves the panel ready for the next fade.
            animating = false;
            super.setVisibility(visibility);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the Parcelable written by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Calls super directly so a restored GONE is applied at once, without a fade.
        super.setVisibility(savedState.visibility);
    }

    /**
     * Ends the fade by calling the overridden setVisibility. Because animating is still true, that
     * call skips the fade branch and hides the panel.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: superclass data first,
         * then the visibility int.
         */
        SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

}
