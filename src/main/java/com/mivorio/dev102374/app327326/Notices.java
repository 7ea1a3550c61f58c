package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

/** Constants and checks for SlideInNotice. */
public final class Notices {
    private Notices() {
    }

    /** How a shown notice leaves the screen. */
    public static final class Transition {
        public static final int NONE = 0;
        public static final int SLIDE_DOWN = 1;
        public static final int SLIDE_UP = 2;
    }

    public static final class Animations {
        /** False when the user switched animations off in the system settings. */
        public static boolean isEnabled(Activity activity) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    || Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}
