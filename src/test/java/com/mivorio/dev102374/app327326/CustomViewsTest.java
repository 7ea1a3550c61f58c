/*
 * Builds each custom view from a Robolectric attribute set in a context themed with AppTheme, and
 * checks one job per view. Those jobs are measuring to a ratio, drawing scrims into insets,
 * tinting, fading out, recording texture limits, reporting focus, passing drags to a
 * nested-scrolling parent, and giving divider offsets. The small helper classes record what the
 * view under test does: the rectangles drawn, the drag offered, and which rows want a divider.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each view built from XML attributes (Robolectric's attribute sets), doing its one job. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Builds an attribute set holding just this one attribute.
     */
    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioWithinItsAncestorsShare() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // With width-only adjustment, an exact width of 300 and a 200x100 drawable give a height
        // of 300 / 2 = 150.
        AspectRatioImageView widthOnly = new AspectRatioImageView(context, attrs(R.attr.adjustDimension, "width"));
        widthOnly.setImageDrawable(drawable);
        widthOnly.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, widthOnly.getMeasuredHeight());
        AspectRatioImageView both = new AspectRatioImageView(context, attrs(R.attr.adjustDimension, "width|height"));
        both.setImageDrawable(drawable);
        // in a vertical scroll container: the height is unspecified, so the width alone limits it
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("300x150", both.getMeasuredWidth() + "x" + both.getMeasuredHeight());

        // The ancestor is given 400x400 only through its layout params and is never measured. A
        // quarter of its 400 width gives 100, which caps the width below the exact 300 spec, and
        // the 2:1 ratio then gives a height of 50.
        AspectRatioImageView capped = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "width|height").addAttribute(R.attr.boundingAncestor, "@id/toolbar")
                .addAttribute(R.attr.boundingFractionHorizontal, "0.25").build());
        capped.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        capped.measure(spec, spec);
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());
    }

    /** Records the rectangles a scrim color is drawn into. */
    private static class RectCanvas extends Canvas {
        /**
         * Each rectangle is copied, so later changes to the passed object cannot alter what was
         * recorded.
         */
        final List<Rect> rects = new ArrayList<Rect>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimIntoTheInsets() {
        AttributeSet scrim = attrs(R.attr.insetForeground, "#80000000");
        // Insets of 10 at the top and 20 at the bottom, with none at the sides.
        Rect insets = new Rect(0, 10, 0, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, scrim);
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, scrim);
        linear.fitSystemWindows(insets);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, scrim);
        relative.fitSystemWindows(insets);
        for (ViewGroup layout : new ViewGroup[]{frame, linear, relative}) {
            // In a 100x100 layout the expected rectangles are the top band (0–10), the bottom band
            // (80–100), then zero-width side strips between 10 and 80. The side strips are still
            // drawn even though their insets are 0.
            layout.layout(0, 0, 100, 100);
            RectCanvas canvas = new RectCanvas();
            layout.draw(canvas);
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 80, 100, 100), new Rect(0, 10, 0, 80),
                    new Rect(100, 10, 100, 80)), canvas.rects);
        }
    }

    @Test
    public void tintableImageViewAppliesItsTint() {
        TintableImageView view = new TintableImageView(context, attrs(R.attr.tintColor, "#ff00ff00"));
        // PorterDuffColorFilter equality compares color and mode, so this checks that the tint was
        // applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelLeavesTheLayoutWhenItsFadeEnds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The fade animation is set when the panel is constructed, with the attribute's 100 ms
        // duration. Once the panel is attached and a second has been idled, the fade has ended and
        // the panel is GONE.
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.fadeDuration, "100"));
        assertEquals(100, panel.getAnimation().getDuration());
        activity.setContentView(panel);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A hardware canvas that takes bitmaps up to 4096 x 2048. */
    private static class GpuCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void maxTextureSizeViewsRecordTheLimitsOnFirstDraw() {
        FrameLayout parent = new FrameLayout(context);
        MaxTextureSizeView probe = new MaxTextureSizeView(context, null);
        parent.addView(probe);
        // After its first draw on the hardware canvas, the probe removes itself from its parent
        // and stores the canvas limits in TextureLimits' static fields.
        probe.draw(new GpuCanvas());
        assertNull(probe.getParent());
        assertEquals("4096x2048", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);

        // The static limits are reset so the next check proves that the layout wrote them itself.
        // The layout draws once, then marks itself willNotDraw.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(layout.willNotDraw());
        layout.draw(new GpuCanvas());
        assertTrue(layout.willNotDraw());
        assertEquals("4096x2048", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);
    }

    @Test
    public void scrollingTextViewAlwaysCountsAsFocused() {
        // The view reports focus without ever being given it.
        assertTrue(new ScrollingTextView(context, attrs(android.R.attr.ellipsize, "marquee")).isFocused());
    }

    /** A nested-scrolling parent that takes every vertical drag offered to it. */
    private static class DragParent extends FrameLayout {
        /**
         * Sum of the dy values offered in pre-scroll calls.
         */
        int offered;

        DragParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only a purely vertical nested scroll.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            offered += dy;
        }
    }

    @Test
    public void nestedScrollWebViewOffersItsDragToTheParent() {
        DragParent parent = new DragParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        // A press at y = 100 moving to y = 60 is an upward drag of 40, which is offered to the
        // parent as dy = 100 − 60 = 40.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 60, 0));
        assertEquals(40, parent.offered);
    }

    /** Rows that want a divider above them, except at position 2. */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            // Every row asks for a divider except the one at adapter position 2.
            return getAdapterPosition() != 2;
        }
    }

    @Test
    public void selectiveDividerGoesAboveTheRowsThatAskForIt() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Four rows 20 high fit within the 200-high list, so all four are laid-out
                // children and getChildAt(i) is row i.
                return 4;
            }
        });
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);
        SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(context,
                attrs(android.R.attr.listDivider, "@drawable/ic_share_black_24dp"), LinearLayoutManager.VERTICAL);
        // padding 16, divider 24 high: the first row after the header also gets the edge spacing (16),
        // the last one gets it below
        Rect[] expected = {new Rect(0, 0, 0, 0), new Rect(0, 56, 0, 0), new Rect(0, 0, 0, 0), new Rect(0, 40, 0, 16)};
        // Row 0 gets no offset. Row 1 gets 16 + 24 + 16 = 56 above it, and row 2 gets none because
        // its holder declines. Row 3 gets 16 + 24 = 40 above it and 16 below it as the last row.
        // No RecyclerView state is passed.
        for (int i = 0; i < 4; i++) {
            Rect offsets = new Rect();
            divider.getItemOffsets(offsets, list.getChildAt(i), list, null);
            assertEquals(expected[i], offsets);
        }
    }
}
