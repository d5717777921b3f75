/*
 * Each view is built from a Robolectric attribute set and given a 100x50 drawable, so a 2:1 ratio,
 * and the tests check the sizes that measure picks. The adjust flag chooses which side follows the
 * other. With both sides set, the image is scaled to fit the box less padding. ratioParent with
 * widthRatio caps the width at a share of a named ancestor's width.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Measures AspectRatioImageView, built from its styleable attributes, with a 100x50 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every case starts from this 2:1 drawable, so each expected content size has one side double
     * the other.
     */
    private AspectRatioImageView create(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A spec that forces exactly size, used for the sides a case pins.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void adjustsOneSideFromTheOther() {
        AspectRatioImageView widthOnly = create(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        // Width is fixed at 200 and height is open, so height follows at 200 / 2 = 100.
        widthOnly.measure(exactly(200), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, widthOnly.getMeasuredWidth());
        assertEquals(100, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = create(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").build());
        // Height is fixed at 80, so width becomes 80 * 2 = 160, which is inside the 500 limit.
        heightOnly.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), exactly(80));
        assertEquals(160, heightOnly.getMeasuredWidth());
        assertEquals(80, heightOnly.getMeasuredHeight());
    }

    @Test
    public void fitsBothSidesInsideTheBoxLessPadding() {
        AspectRatioImageView view = create(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        view.setPadding(10, 10, 10, 10);
        // 280x280 inside the padding, scale min(2.8, 5.6): 280x140, plus 20 of padding each way.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void isCappedByItsRatioAncestor() {
        AspectRatioImageView view = create(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The view sits two levels below the ancestor, so the id search climbs past its direct
        // parent. The ancestor is never measured, so the 400 behind the cap comes from its layout
        // params.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        // The width cap is 400 * 0.5 = 200, so scale min(2, 6) = 2 gives 200x100.
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the search ends at the window's root: no cap.
        ancestor.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        // Without the cap, scale min(300 / 100, 300 / 50) = 3 gives 300x150.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
