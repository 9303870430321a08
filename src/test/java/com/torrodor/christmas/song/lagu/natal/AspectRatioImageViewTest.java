/*
 * Measures an AspectRatioImageView holding a 100x50 drawable, so its shape is 2:1, under different
 * adjustToDrawable flags, ancestorWidthRatio shares and ancestors. view builds it from an
 * attribute set naming the ancestor with id list, and adds it to a FrameLayout given that id.
 * measure lays that parent out with exact specs and reads the child's measured size as "WxH".
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view built from the given attributes with a 100x50 drawable, inside a parent with id list. */
    private static AspectRatioImageView view(FrameLayout parent, String adjust, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.limitAncestor, "@id/list");
        if (adjust != null) attrs.addAttribute(R.attr.adjustToDrawable, adjust);
        if (widthRatio != null) attrs.addAttribute(R.attr.ancestorWidthRatio, widthRatio);
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        v.setImageDrawable(d);
        parent.setId(R.id.list);
        // Both -1 values are MATCH_PARENT, so the view is offered the parent's whole exact size.
        parent.addView(v, new FrameLayout.LayoutParams(-1, -1));
        return v;
    }

    private static FrameLayout parent(int width, int height) {
        FrameLayout p = new FrameLayout(RuntimeEnvironment.getApplication());
        // A value of -1 here is MATCH_PARENT, which leaves the ancestor with no fixed size of its
        // own.
        p.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return p;
    }

    private static String measure(FrameLayout p, AspectRatioImageView v, int width, int height) {
        p.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fitsItsDrawableWithinTheNamedAncestorsShare() {
        FrameLayout p = parent(400, 300);
        AspectRatioImageView v = view(p, "width|height", "0.5");
        // Half of the 400-wide ancestor is 200, and the 2:1 drawable makes the height 100.
        assertEquals("200x100", measure(p, v, 400, 300));
    }

    @Test
    public void noAncestorWithTheIdLeavesTheLimitsInAWindow() {
        FrameLayout p = parent(400, 300);
        AspectRatioImageView v = view(p, "width|height", "0.5");
        p.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(p);
        // With no ancestor named list, the width stays at the spec's 400 and the height follows as
        // 200.
        assertEquals("400x200", measure(p, v, 400, 300));
    }

    @Test
    public void oneFlagKeepsThatSideAndDerivesTheOtherWithPadding() {
        FrameLayout p = parent(300, 300);
        AspectRatioImageView v = view(p, "width", null);
        v.setPadding(10, 10, 10, 10);
        // Width 300 is kept. The content is 300 - 20 = 280 wide and so 140 high, and adding 20 of
        // padding gives 160.
        assertEquals("300x160", measure(p, v, 300, 300));
        p = parent(300, 200);
        v = view(p, "height", null);
        // Height 200 is kept and the width becomes 400, beyond the 300 that the spec offers.
        assertEquals("400x200", measure(p, v, 300, 200));
    }

    @Test
    public void noFlagsOrNoIntrinsicSizeTakesTheSpec() {
        FrameLayout p = parent(300, 200);
        AspectRatioImageView v = view(p, null, null);
        assertEquals("300x200", measure(p, v, 300, 200));
        // A ColorDrawable has no intrinsic size, so there is no shape to follow.
        v.setImageDrawable(new ColorDrawable(0xff000000));
        assertEquals("300x200", measure(p, v, 300, 200));
    }

    @Test
    public void anAncestorOfUnfixedSizeLimitsOnlyOnceMeasured() {
        FrameLayout p = parent(-1, -1);
        AspectRatioImageView v = view(p, "width|height", "0.5");
        // The first pass expects no limit, 400 wide and 200 high, because the ancestor has not yet
        // been measured.
        assertEquals("400x200", measure(p, v, 400, 300));
        // The second measure uses the same specs, so without forceLayout View.measure could keep
        // its cached size. This time the ancestor's measured 400 gives 200x100.
        v.forceLayout();
        assertEquals("200x100", measure(p, v, 400, 300));
    }
}
