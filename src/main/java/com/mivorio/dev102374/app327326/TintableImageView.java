/*
 * Provides an ImageView that tints its image with a color state list taken from the tintColor
 * attribute, applied as a SRC_IN color filter. The color is picked for the current drawable state
 * and, if the list is stateful, picked again whenever that state changes.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Uses the color for the current state, or 0 when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            this.setColorFilter(color, tintMode);
        }
    }

    private void loadTint(final Context context, final AttributeSet attrs, final int defStyle) {
        try {
            if (context != null) {
                TintTypedArray tintAttrs = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                int resId = tintAttrs.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly as an inline color or list.
                if (resId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    tintList = tintAttrs.getColorStateList(R.styleable.TintableImageView_tintColor);
                }

                tintAttrs.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // ignore the tint
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The null check also covers calls that arrive before loadTint has run.
        if (tintList != null) {
            if (tintList.isStateful()) {
                applyTint();
            }
        }
    }
}
