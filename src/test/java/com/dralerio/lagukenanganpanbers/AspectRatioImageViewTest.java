/*
 * Measures AspectRatioImageView built from Robolectric attribute sets and checks the size it picks
 * from a 600 by 400 drawable. The size also depends on its matchDimension flags and on an optional
 * limit set as a fraction of an ancestor's size.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A null argument leaves that attribute out; reference points ratioReference at the id
     * recycler, which the reference test gives to the ancestor.
     */
    private AspectRatioImageView view(String match, String widthRatio, String heightRatio, boolean reference) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (match != null) builder.addAttribute(R.attr.matchDimension, match);
        if (widthRatio != null) builder.addAttribute(R.attr.ratioWidth, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.ratioHeight, heightRatio);
        if (reference) builder.addAttribute(R.attr.ratioReference, "@id/recycler");
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static BitmapDrawable drawable600x400() {
        // Target density 160 fixes the intrinsic size, which the traces below take as 600 by 400.
        BitmapDrawable d = new BitmapDrawable(null, Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        d.setTargetDensity(160);
        return d;
    }

    private static void measure(AspectRatioImageView v, int width, int height) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void matchingWidthGivesHeightFromDrawableRatioPlusPadding() {
        AspectRatioImageView v = view("width", null, null, false);
        v.setImageDrawable(drawable600x400());
        v.setPadding(0, 5, 0, 5);
        // Width is fixed at 300, so height is 300 × 400 / 600 = 200 plus the 5 + 5 padding, giving
        // 210.
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(210, v.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideAndKeepRatio() {
        AspectRatioImageView v = view("width|height", null, null, false);
        v.setImageDrawable(drawable600x400());
        // Fitting 3:2 inside 900 by 300, height is the tighter bound: 300 high gives 300 × 600 /
        // 400 = 450 wide.
        measure(v, 900, 300);
        assertEquals(450, v.getMeasuredWidth());
        assertEquals(300, v.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorRatioLimitsTheSize() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new FrameLayout.LayoutParams(800, 600));
        // Halving the 800 by 600 ancestor limits the view to 400 by 300; 400 wide needs 266.7
        // high, which fits and comes out as 267.
        AspectRatioImageView v = view("width|height", "0.5", "0.5", true);
        v.setImageDrawable(drawable600x400());
        outer.addView(v);
        measure(v, 800, 600);
        assertEquals(400, v.getMeasuredWidth());
        assertEquals(267, v.getMeasuredHeight());

        // Matching one dimension, the view keeps to the limited size of the other too.
        AspectRatioImageView byWidth = view("width", "0.5", null, true);
        byWidth.setImageDrawable(drawable600x400());
        outer.addView(byWidth);
        byWidth.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
        // Only ratioWidth is given, so width is limited to 800 × 0.5 = 400 and height follows the
        // drawable's ratio, 400 × 400 / 600, again 267.
        assertEquals(400, byWidth.getMeasuredWidth());
        assertEquals(267, byWidth.getMeasuredHeight());
        AspectRatioImageView byHeight = view("height", null, "0.5", true);
        byHeight.setImageDrawable(drawable600x400());
        outer.addView(byHeight);
        byHeight.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        // Only ratioHeight is given, so height is limited to 600 × 0.5 = 300, and the width, 300 ×
        // 600 / 400 = 450, is not limited since no ratioWidth is set.
        assertEquals(450, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableItMeasuresAsAnImageView() {
        AspectRatioImageView v = view("width", null, null, false);
        // With no drawable there is no ratio, so the exact specs are taken as they stand.
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
