/*
 * Hides a view once an animation played on it ends; the start and repeat callbacks do nothing.
 */
package com.mivorio.dev102374.app327326;

import android.view.View;
import android.view.animation.Animation;

/** Takes the view out of the layout once its animation ends. */
public class HideViewListener implements Animation.AnimationListener {
    private final View view;

    public HideViewListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view no longer takes up layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
