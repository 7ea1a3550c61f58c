/*
 * Keeps a TextView acting as focused at all times, so behaviour that runs only on focused views,
 * such as marquee scrolling, keeps going.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can scroll as long as it it always "focused"<br>
 */
public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        return true; // always appear focused
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView; losses are dropped so the view never reacts to losing
        // focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus losses are dropped the same way, so leaving the window does not stop the
        // scroll.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
