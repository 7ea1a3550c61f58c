/*
 * Provides a LinearLayout that starts a fade animation as soon as it is constructed and sets
 * itself GONE when that animation ends, so it shows briefly and then drops out of the layout. The
 * fade length comes from a layout attribute. A nested SavedState carries one int through a Parcel.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int fadeDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The fade duration is 300 ms when unset; values must be read before recycle().
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        fadeDuration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        a.recycle();

        // hideListener is already set here because field initializers run right after super(),
        // before the rest of this constructor.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(fadeDuration);
        fadeAnimation.setAnimationListener(hideListener);
        startAnimation(fadeAnimation);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel source) {
            super(source);

            // Reads must follow the write order in writeToParcel: the parent state first, then the
            // int.
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(savedValue);
        }

        /**
         * The Parcelable machinery looks up this CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
