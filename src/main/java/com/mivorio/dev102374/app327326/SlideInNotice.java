/*
 * Base for a notice view that is inflated from a layout, bound by the subclass and added to a
 * given container, and that can optionally slide out of sight later. Subclasses supply the layout,
 * the binding and whether the notice may show at all. The lifecycle hooks do nothing unless they
 * are overridden. show() needs a non-null activity and container, and it returns true only when a
 * view was actually inflated and added.
 */
package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideInNotice {

    boolean shown = false;
    private boolean active = false;
    NoticeHost displayer;

    protected void onDetached(Activity activity) {
    }

    protected void onAttached(Activity activity) {
    }

    protected void onPaused(Activity activity) {
    }

    protected abstract int getLayoutId();

    protected abstract boolean bindView(Activity parent, View view);

    protected abstract boolean canShow();

    public boolean show(Activity activity, ViewGroup layout, int animation) {
        if (activity == null || layout == null)
            return false;

        // This local shadows the shown field, which show() leaves unchanged.
        boolean shown = false;
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutId = getLayoutId();
        View view = null;
        // When canShow() is false or no inflater is available, view stays null and show() returns
        // false without touching the container.
        if (canShow() && inflater != null) {
            view = inflater.inflate(layoutId, null);
            if (view != null)
                this.bindView(activity, view);
        }
        if (view != null) {
            layout.addView(view);
            TranslateAnimation translate;
            Handler mHandler;
            switch (animation) {
                case Notices.Transition.SLIDE_DOWN:
                    // slide down
                    if (Notices.Animations.isEnabled(activity)) {
                        mHandler = new Handler();
                        translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        translate.setDuration(500);
                        translate.setInterpolator(new AccelerateInterpolator(1.0f));
                        translate.setAnimationListener(new HideViewListener(view));
                        // The notice stays in place for 20000 ms, then moves down by its own
                        // height over 500 ms; nothing animates when animations are disabled.
                        mHandler.postDelayed(new AnimationStarter(view, translate), 20000);
                    }
                    break;
                case Notices.Transition.SLIDE_UP:
                    // slide up
                    if (Notices.Animations.isEnabled(activity)) {
                        mHandler = new Handler();
                        translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        translate.setDuration(500);
                        translate.setInterpolator(new AccelerateInterpolator(1.0f));
                        translate.setAnimationListener(new HideViewListener(view));
                        // Same timing as the slide-down case, but the target Y is -1.0, which is
                        // one view height upward.
                        mHandler.postDelayed(new AnimationStarter(view, translate), 20000);
                    }
                    break;
                // Any other transition value leaves the view added with no animation.
                case Notices.Transition.NONE:
                default:
                    break;

            }
            shown = true;
        }
        return shown;
    }

}
