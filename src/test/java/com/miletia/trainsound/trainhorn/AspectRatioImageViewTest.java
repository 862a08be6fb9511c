/*
 * Measures an AspectRatioImageView under AT_MOST limits, checking that each fitMode flag keeps a
 * 400x200 image's 2:1 shape and that a widthRatio tied to an ancestor's id caps the width at that
 * fraction of the ancestor. The view helper builds the view from a Robolectric attribute set and
 * gives it the bitmap, and measure passes both limits as AT_MOST specs and returns the measured
 * width and height. Each test builds a view, optionally gives it a parent, then measures it.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A set-up Activity supplies the Context and resources, and in the second test a window whose
     * root ends the ancestor search.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes showing a 400x200 image. */
    private AspectRatioImageView view(String fitMode, String widthRatio, int parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (fitMode != null) {
            attrs.addAttribute(R.attr.fitMode, fitMode);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            // parentViewId is only added together with widthRatio, as an @id reference built from
            // the resource's entry name, so a ratio always names the ancestor it is a fraction of.
            attrs.addAttribute(R.attr.parentViewId, "@id/" + activity.getResources().getResourceEntryName(parentId));
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // The 400x200 bitmap fixes the 2:1 ratio that every expected size in the tests is worked
        // out from.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST makes both values upper limits, so the view may choose a smaller size that keeps
        // the ratio, such as 300x150 inside 300x1000.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void eachFitFlagKeepsTheImageAspectRatio() {
        // Width drives height: 300 wide gives 150 high.
        assertEquals(150, measure(view("width", null, 0), 300, 1000)[1]);
        // Height drives width: 100 high gives 200 wide.
        assertEquals(200, measure(view("height", null, 0), 1000, 100)[0]);
        // Both: the image scales to fit inside 300x200, so 300x150.
        int[] both = measure(view("width|height", null, 0), 300, 200);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void ancestorWithRatioOnlyShrinksTheLimit() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        // The 400x400 layout params give the ancestor the width the 0.5 ratio is taken of; the
        // view itself is still measured directly, not through the parent.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "0.5", R.id.recycler);
        parent.addView(view);
        // Half of the ancestor's 400 is 200 wide, so the 400x200 image becomes 200x100.
        int[] size = measure(view, 300, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // No ancestor has the id: the walk ends at the window's root and the limits stay.
        AspectRatioImageView alone = view("width|height", "0.5", R.id.row_title);
        // The content view's parents lead to the window's root, and none of them carries
        // R.id.row_title.
        activity.setContentView(alone);
        // Only the width is checked: 300 means the 300 limit held and no ratio was applied.
        assertEquals(300, measure(alone, 300, 300)[0]);
    }
}
