/*
 * WebView that takes part in nested scrolling, so a nested-scrolling parent can take part of each
 * vertical drag before and after the page scrolls. Every NestedScrollingChild method delegates to
 * a NestedScrollingChildHelper using touch type 0. onTouchEvent turns each move into a pre-scroll
 * offer to the parent, works out how much the page itself can take, and offers the rest back
 * through dispatchNestedScroll. When the parent shifts this view in the window, the shift is added
 * to nestedOffsetY and to the copied event, so touch positions stay in the view's own frame.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Filled by the helper; index 1 holds the vertical pixels the parent consumed during
     * pre-scroll.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Filled by the helper with how far the parent moved this view in the window during a
     * dispatch; index 1 is the vertical shift.
     */
    private final int[] scrollOffset = new int[2];
    private NestedScrollingChildHelper scrollingHelper;
    /**
     * Finger y of the previous event, adjusted for window shifts.
     */
    private int lastMotionY;
    /**
     * Sum of window shifts since ACTION_DOWN, added to each incoming event so the WebView sees one
     * steady gesture.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initScrollingHelper();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initScrollingHelper();
    }

    /**
     * Create the scrolling helper.
     */
    private void initScrollingHelper() {
        this.scrollingHelper = new NestedScrollingChildHelper(this);
        // The helper must exist before this call, because setNestedScrollingEnabled delegates to
        // it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return this.scrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return this.scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return this.scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed,
                                        final int[] offsetInWindow) {
        return this.scrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // 0 is the touch scroll type, matching startNestedScroll and stopNestedScroll below.
        return this.scrollingHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.scrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // A copy that is shifted for the WebView on moves; each return path recycles it.
        final MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        // y is read before the offset is applied, so deltas use the raw position.
        final int y = (int) ev.getY();
        ev.offsetLocation(0, this.nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                trackedEvent.recycle();
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, e.g. last 300 and now 280 gives 20.
                int dY = this.lastMotionY - y;
                // The parent may take part of the delta first; only the remainder is left for the
                // page.
                if (dispatchNestedPreScroll(0, dY, this.scrollConsumed, this.scrollOffset)) {
                    dY -= this.scrollConsumed[1];
                    trackedEvent.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedOffsetY += scrollOffset[1];
                }
                final int oldY = getScrollY();
                // The page cannot scroll above 0: with scrollY 10 and dY -25, newScrollY is 0,
                // dyConsumed -10 and dyUnconsumed -15, which goes to the parent.
                final int newScrollY = Math.max(0, oldY + dY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dY - dyConsumed;
                // Subtracting the window shift keeps the next delta measured from where the view
                // now sits.
                this.lastMotionY = y - scrollOffset[1];
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    this.lastMotionY -= this.scrollOffset[1];
                    trackedEvent.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                // The WebView gets the shifted copy, so its own scrolling follows the adjusted
                // position.
                final boolean handled = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                return handled;
            // A second pointer, a lift or a cancel ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                trackedEvent.recycle();
                return super.onTouchEvent(ev);
        }
        // Other actions are not passed to the WebView and report unhandled.
        trackedEvent.recycle();
        return false;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        this.scrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return this.scrollingHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.scrollingHelper.stopNestedScroll(0);
    }
}
