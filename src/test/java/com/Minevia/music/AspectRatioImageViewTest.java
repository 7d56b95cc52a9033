/*
 * Checks under Robolectric how AspectRatioImageView sizes itself under the keepAspect, relativeTo,
 * widthRatio and heightRatio attributes. Each view is built from an attribute set, holds a 200x100
 * drawable with 10 px padding on each side, and is measured with the given specs. The measured
 * size is compared as one "WxH" string.
 */
package com.Minevia.music;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view as inflated from XML, with 10 px padding each side and a 200x100 drawable. */
    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The padding adds 20 px on each axis to every expected size below, on top of the scaled
        // drawable.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static AttributeSetBuilder keep(String sides) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspect, sides);
    }

    private static void assertMeasures(int width, int height, AspectRatioImageView view, int wspec, int hspec) {
        view.measure(wspec, hspec);
        // Comparing a single string makes a failure show the width and the height together.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void followsTheDrawableAspectWithinItsLimits() {
        // 300x300 inside the padding: the 200x100 drawable scales to 300x150.
        int space = makeMeasureSpec(320, AT_MOST);
        assertMeasures(320, 170, view(keep("both")), space, space);
        // The exact width of 320 leaves 300 px of content, so the 2:1 drawable needs 150 px plus
        // 20 of padding, which is 170, well under the 1000 limit.
        assertMeasures(320, 170, view(keep("width")), makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // The exact height of 220 leaves 200 px of content, so the width becomes 400 + 20 = 420,
        // within the 1000 limit.
        assertMeasures(420, 220, view(keep("height")), makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(220, EXACTLY));
        // In a vertically scrolling list the height is unspecified and sets no limit.
        assertMeasures(320, 170, view(keep("both")), makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));

        // Capped at half the width and a quarter of the height of a 400x400 ancestor.
        AspectRatioImageView capped = view(keep("both").addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25"));
        // This ancestor carries the id that relativeTo names, and the capped view sits one level
        // below it inside another FrameLayout.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The 400x400 size comes from the layout params alone; the test never measures or lays out
        // the ancestor.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(capped);
        // The height cap is 400 / 4 = 100 including padding, which leaves 80 px of content, so the
        // width is 160 + 20 = 180, under the 200 px cap.
        assertMeasures(180, 100, capped, space, space);
    }
}
