/*
 * Robolectric tests of three custom views, each built from an attribute set as layout inflation
 * would build it. SlidingPanel is expected to delay a hide until a fade of its configured duration
 * ends, to keep showing when shown again mid-fade, and to keep INVISIBLE through saved hierarchy
 * state. TintableImageView's color filter must track the tint for its current drawable state.
 * AspectRatioImageView must derive its height from the drawable's ratio when the width is fixed.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity; setup() drives
     * it to resumed, so setContentView attaches the view to a live window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SlidingPanel newPanel() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        // Android saves and restores view state only for views that have an id, and matches it by
        // id, so both panels in the save test share id 1.
        panel.setId(1);
        return panel;
    }

    @Test
    public void slidingPanelFadesOutBeforeItGoes() {
        SlidingPanel panel = newPanel();
        activity.setContentView(panel);

        panel.setVisibility(View.GONE);
        // The hide is pending: right after GONE the panel still reports VISIBLE.
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The main looper is paused, so time must be moved past the 500 ms fade for the hide to
        // land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(panel).getAnimations().size());
        assertEquals(500, shadowOf(panel).getAnimations().get(0).getDuration());
    }

    @Test
    public void slidingPanelShownDuringItsFadeStaysShown() {
        SlidingPanel panel = newPanel();
        activity.setContentView(panel);

        panel.setVisibility(View.GONE);
        // VISIBLE arrives before the looper runs; even after 2 s, past the fade, the earlier GONE
        // must not take effect.
        panel.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelVisibilitySurvivesSaveAndRestore() {
        SlidingPanel panel = newPanel();
        // This panel is never attached to a window.
        panel.setVisibility(View.INVISIBLE);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        SlidingPanel restored = newPanel();
        restored.restoreHierarchyState(state);
        assertEquals(View.INVISIBLE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintFollowsDrawableState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        // The expected colors come from the same resource the attribute names, so the test holds
        // whatever colors that state list maps.
        ColorStateList tint = activity.getColorStateList(android.R.color.primary_text_light);
        activity.setContentView(view);

        view.setEnabled(false);
        // The expected filter is built from the drawable state after the change; assertEquals
        // relies on PorterDuffColorFilter comparing color and mode.
        assertEquals(new PorterDuffColorFilter(tint.getColorForState(view.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(tint.getColorForState(view.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewHeightFollowsFixedWidth() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFix, "width").build());
        // A 200x100 drawable has a 2:1 ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // Width is fixed at 300 and height is left open, so the ratio gives 300 * 100 / 200 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
