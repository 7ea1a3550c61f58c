/*
 * Runnable that starts an animation on a view when run, holding the view through a weak reference
 * so a queued task does not keep it alive.
 */
package com.mivorio.dev102374.app327326;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation anim) {
		viewRef = new WeakReference<View>(view);
		animation = anim;
	}

	@Override
	public final void run() {
		final View view = viewRef.get();
		if (view != null) {
			if (animation != null) {
				// GONE views are skipped; INVISIBLE ones still get the animation.
				if (view.getVisibility() != View.GONE) {
					view.startAnimation(animation);
				}
			}
		}
	}
}
