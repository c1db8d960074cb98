/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view is built from an
 * attribute set naming the side or sides its ratio drives, with an optional ancestor id and width
 * multiplier, and holds a 200 by 100 drawable, so every expected size follows from a 2:1 ratio.
 * The first test measures each flag alone and both together; the second checks that a matching
 * ancestor's width times the multiplier caps the space, while an unmatched id leaves it uncapped.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * parentId and widthMultiplier are added only together; a null parentId leaves both out.
     */
    private AspectRatioImageView view(String flags, String parentId, String widthMultiplier) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthMultiplier, widthMultiplier);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresFromTheDrawableRatio() {
        AspectRatioImageView width = view("width", null, null);
        // The width flag with an exact width of 300 gives a height of 300 / 2 = 150.
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        // The height flag with an exact height of 300 gives a width of 300 * 2 = 600, even though
        // the width is unconstrained.
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(300));
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null, null);
        // With both flags and 300 by 300, the result is 300 wide and 150 high, the same as the
        // width flag alone.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapsTheAvailableWidth() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the view's parentId, and the layout width of 400 is the one the
        // multiplier scales.
        ancestor.setId(android.R.id.summary);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = view("width", "@android:id/summary", "0.5");
        ancestor.addView(view);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 400 * 0.5 = 200 available, so a 200x100 drawable is 100 high.
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor up to the window's root has the id: the space stays uncapped.
        AspectRatioImageView unmatched = view("width", "@android:id/text2", "0.5");
        // Making it the window's content lets the lookup walk all the way to the root without a
        // match.
        activity.setContentView(unmatched);
        unmatched.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
