/*
 * Stores the canvas's maximum bitmap size in TextureLimits, then detaches itself, so its parent
 * must be a ViewGroup for the cast in onDraw to succeed. On a software canvas or below API 14 it
 * still removes itself, leaving TextureLimits unchanged.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * View that records the canvas's maximum bitmap size on first draw, then removes itself.
 */
public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isHardwareAccelerated needs API 14, and only a hardware canvas's limits are recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        ((ViewGroup) this.getParent()).removeView(this);
        setWillNotDraw(true);
    }
}
