/*
 * Tests how AspectRatioImageView measures itself. Each view is built from a Robolectric attribute
 * set that holds the adjust, anchor and ratio attributes, and is given a 100 x 50 bitmap drawable.
 * The view is then measured with EXACTLY specs, and the result is compared as a "WxH" string. The
 * cases cover adjusting one side, adjusting both sides, an anchor ancestor that limits the size,
 * an anchor that is not found, and a drawable with no intrinsic size.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null adjust leaves that attribute out. The more array holds name/value pairs, so it needs
     * an even length: an odd one makes more[i + 1] go out of bounds. Any name other than "anchor"
     * or "widthRatio" is stored as heightRatio.
     */
    private AspectRatioImageView view(String adjust, String... more)
    {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null)
            attrs.addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2)
            attrs.addAttribute(more[i].equals("anchor") ? R.attr.anchor : more[i].equals("widthRatio") ? R.attr.widthRatio : R.attr.heightRatio, more[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A 100 x 50 drawable.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Both dimensions go into one string, so a failing assertion shows the width and the height
     * together.
     */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec)
    {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * Pins the generated styleable indices of the four attributes. Reordering them in the
     * attribute declaration changes these numbers and breaks this test first.
     */
    @Test
    public void attributesReadAtTheIndicesTheViewExpects()
    {
        assertEquals(0, R.styleable.AspectRatioImageView_adjust);
        assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
        assertEquals(2, R.styleable.AspectRatioImageView_anchor);
        assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);
    }

    @Test
    public void adjustingOneSideFollowsTheDrawablesRatio()
    {
        // With only width adjusted, the exact 300 is kept and the height follows the 2:1 drawable:
        // 300 * 50 / 100 = 150, and the 1000 height spec is ignored. In the second case the fixed
        // height of 200 gives a width of 200 * 100 / 50 = 400.
        assertEquals("300x150", measure(view("width"), exactly(300), exactly(1000)));
        assertEquals("400x200", measure(view("height"), exactly(1000), exactly(200)));
    }

    @Test
    public void adjustingBothFitsTheDrawableInside()
    {
        // The drawable is fitted inside the box. In 300 x 200, the width limit gives 300 x 150,
        // which fits under 200. In 300 x 100 the height is the limit, so 100 gives a width of 200.
        assertEquals("300x150", measure(view("width|height"), exactly(300), exactly(200)));
        assertEquals("200x100", measure(view("width|height"), exactly(300), exactly(100)));
    }

    @Test
    public void anchorLimitsTheSizeByItsRatioLessPadding()
    {
        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(R.id.recycler);
        AspectRatioImageView view = view("width|height", "anchor", "@id/recycler", "widthRatio", "0.5");
        // The horizontal padding is 10 + 10 = 20. The measured width of 200 is the 180 content
        // width plus that padding.
        view.setPadding(10, 0, 10, 0);
        anchor.addView(view);
        // The anchor is never measured or laid out, so its 400 width reaches the view only through
        // these layout params.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // 400 * 0.5 - 20 = 180 wide inside the padding, so the drawable is 180 x 90.
        assertEquals("200x90", measure(view, exactly(1000), exactly(1000)));
    }

    @Test
    public void anchorMissingFromTheAncestorsLeavesTheSize()
    {
        AspectRatioImageView view = view("width|height", "anchor", "@id/recycler", "widthRatio", "0.5");
        // The view is placed in an activity whose ancestors carry no view with the recycler id.
        // The result then equals the unanchored fit: 300 x 150 in a 300 x 200 box.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        assertEquals("300x150", measure(view, exactly(300), exactly(200)));
    }

    @Test
    public void drawableWithoutSizeMeasuresAsGiven()
    {
        AspectRatioImageView view = view("width|height");
        // A ColorDrawable has no intrinsic width or height, so there is no ratio to apply and the
        // exact specs come back unchanged.
        view.setImageDrawable(new ColorDrawable(0xFF000000));
        assertEquals("300x200", measure(view, exactly(300), exactly(200)));
    }
}
