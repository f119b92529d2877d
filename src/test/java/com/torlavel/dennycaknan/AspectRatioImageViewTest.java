/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view holds a 200×100
 * drawable, which is a 2:1 ratio. measuredIn places a view in a FrameLayout measured at an exact
 * size, so the child's layout params decide whether the view gets an exact or an at-most limit.
 * The second test checks the widthRatio limit that comes from the ancestor named by relativeToId,
 * and checks that the ancestor search ends at the window root when no ancestor matches.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView reads its attributes (R.styleable.AspectRatioImageView) and sizes itself by its drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 drawable in a view built from the given attributes. */
    private static AspectRatioImageView view(AttributeSet attrs) {
        // The intrinsic size is the only source of the ratio, because the view has no image
        // pixels.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AttributeSet scale(String flags) {
        // Flags are given as their XML text, so combinations such as "heightToWidth|widthToHeight"
        // go through the same parsing as a layout file.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.scale, flags).build();
    }

    private static String measuredIn(View view, int width, int height, int childWidth, int childHeight) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // MATCH_PARENT hands the child the parent's exact size, while WRAP_CONTENT hands it that
        // size as an at-most limit.
        parent.addView(view, new FrameLayout.LayoutParams(childWidth, childHeight));
        parent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachScaleFlagSizesByTheDrawablesAspectRatio() {
        int match = LayoutParams.MATCH_PARENT;
        int wrap = LayoutParams.WRAP_CONTENT;
        // The width is fixed at 300, so heightToWidth gives 300 / 2 = 150. The 1000 height is only
        // a loose limit.
        assertEquals("300x150", measuredIn(view(scale("heightToWidth")), 300, 1000, match, wrap));
        // The height is fixed at 150, so widthToHeight gives 150 × 2 = 300. With both flags in
        // 300×300, a width of 300 needs height 150, which fits, while a height of 300 would need
        // width 600, which does not. With no flag, wrap_content gives the drawable's own 200×100.
        assertEquals("300x150", measuredIn(view(scale("widthToHeight")), 1000, 150, wrap, match));
        // Both flags: the largest size that fits inside the limits.
        assertEquals("300x150", measuredIn(view(scale("heightToWidth|widthToHeight")), 300, 300, match, match));
        // No flag: plain ImageView measuring.
        assertEquals("200x100", measuredIn(view(Robolectric.buildAttributeSet().build()), 300, 300, wrap, wrap));
    }

    @Test
    public void aScaledAncestorLimitsTheSizeAndNoMatchWalksUpToTheWindowRoot() {
        // A real activity is needed so the views get attached to a window and an ancestor search
        // can reach a root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // The view searches for this id by walking up its ancestors.
        ancestor.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ancestor's layout params are 400×400, and that layout width is what widthRatio
        // scales.
        activity.setContentView(ancestor, new LayoutParams(400, 400));

        AspectRatioImageView limited = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scale, "heightToWidth|widthToHeight")
                .addAttribute(R.attr.relativeToId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // R.id.toolbar is on no ancestor here, so this view walks all the way up without finding a
        // limit.
        AspectRatioImageView unlimited = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scale, "heightToWidth|widthToHeight")
                .addAttribute(R.attr.relativeToId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        inner.addView(limited);
        inner.addView(unlimited);
        // The same exact 300×300 limit is used for every case, so any difference in size comes
        // from the ancestor.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // The ancestor's layout width 400 at ratio 0.5 limits the width to 200.
        limited.measure(spec, spec);
        // 400 × 0.5 = 200 wide, and the 2:1 ratio gives 100 high.
        assertEquals("200x100", limited.getMeasuredWidth() + "x" + limited.getMeasuredHeight());
        // No ancestor has the id: the walk ends at the window's root and the spec's limits stay.
        unlimited.measure(spec, spec);
        // Without an ancestor limit, both flags behave as in the first test: 300×150.
        assertEquals("300x150", unlimited.getMeasuredWidth() + "x" + unlimited.getMeasuredHeight());

        // As a window's own root view its parent is the ViewRootImpl, which ends the walk too.
        inner.removeView(unlimited);
        // Moving the view from a parent straight into the WindowManager makes it a root view.
        activity.getWindowManager().addView(unlimited, new WindowManager.LayoutParams());
        unlimited.measure(spec, spec);
        assertEquals("300x150", unlimited.getMeasuredWidth() + "x" + unlimited.getMeasuredHeight());
    }
}
