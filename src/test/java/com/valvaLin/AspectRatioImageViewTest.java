/*
 * Checks that AspectRatioImageView sizes itself from its drawable's 200 by 100 intrinsic size.
 * Each test builds a view with view() and forces exact specs on it through measure(). The fit
 * flags decide which measured side drives the other. The last test adds a width ratio tied to an
 * ancestor found by id.
 */
package com.valvaLin;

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
     * A null widthRatio leaves out both the ratio and the parent id. The 200 by 100 drawable gives
     * every test a 2:1 width to height ratio.
     */
    private AspectRatioImageView view(String fillMode, String widthRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fillMode, fillMode);
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@android:id/content");
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    /**
     * Both specs are EXACTLY, so any measured size that differs from w or h shows the view
     * overriding the spec.
     */
    private static void measure(AspectRatioImageView v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Test
    public void fitWidthKeepsTheImageRatio() {
        AspectRatioImageView v = view("fitWidth", null);
        // Width 300 is kept and height follows the image, 300 * 100 / 200 = 150, even though 1000
        // was offered.
        measure(v, 300, 1000);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void fitHeightKeepsTheImageRatio() {
        AspectRatioImageView v = view("fitHeight", null);
        // Height 50 is kept and width follows, 50 * 200 / 100 = 100.
        measure(v, 1000, 50);
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());
    }

    @Test
    public void anAncestorsSizeCapsTheFit() {
        AspectRatioImageView v = view("fitWidth|fitHeight", "0.5");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout middle = new FrameLayout(activity);
        // The layout with the matching id sits two levels above the view, so the lookup has to go
        // past the direct parent.
        ancestor.addView(middle);
        middle.addView(v);
        // An exact 1000 by 1000 is offered, yet the width is expected at 0.5 of the 400 px
        // ancestor, which is 200. The height is then 200 * 100 / 200 = 100.
        measure(v, 1000, 1000);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
