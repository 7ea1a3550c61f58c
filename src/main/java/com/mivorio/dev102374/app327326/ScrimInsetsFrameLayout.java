/*
 * Paints a scrim drawable, taken from the insetForeground attribute, over the strips of this frame
 * layout covered by system window insets. fitSystemWindows stores a copy of the insets and turns
 * drawing on, and draw then paints the top, bottom, left and right strips over the children. The
 * drawable's callback points at this view only while it is attached to a window.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * @link{fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    public interface InsetsCallback
    {
    }

    private InsetsCallback insetsCallback;
    private Drawable insetsScrim;
    private Rect lastInsets;
    /**
     * One Rect is reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // insetForeground is read as the scrim drawable. setWillNotDraw(true) skips
        // drawing until insets arrive.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray != null)
        {
            insetsScrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: a 1080 by 1920 view with insets top 63 and bottom 126 gets a top strip from y 0
        // to 63 and a bottom strip from 1794 to 1920; the side strips run only from 63 to 1794, so
        // the corners are painted once.
        if (lastInsets != null && insetsScrim != null)
        {
            int sc = canvas.save();
            // The canvas is shifted by the scroll offset so the strips stay at the visible edges
            // when the content scrolls; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied, so later changes to the passed Rect do not move the strips.
        lastInsets = new Rect(insets);
        // Drawing is turned on only if there is a scrim to paint.
        setWillNotDraw(insetsScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true tells the framework the insets were consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (insetsScrim != null)
        {
            // The drawable has this view as its callback only while attached, so it can ask for
            // redraws, and the callback is cleared on detach.
            insetsScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (insetsScrim != null)
        {
            insetsScrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
