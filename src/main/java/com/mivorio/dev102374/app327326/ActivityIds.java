package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Ids of the top-level screens: an id is the index of the screen's class in
 * R.array.activity_000_classes, -1 for a class not in it.
 */
public final class ActivityIds {
    private ActivityIds() {
    }

    public static int getActivityIndex(Activity activity) {
        return getIdForClass(activity, activity.getClass().getName());
    }

    public static int getIdForClass(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The screen's "<SimpleName>_activity_title" string; the app name for an id not in the list. */
    public static String getNameForId(Context context, int id) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id < 0 || id >= classes.length) {
            return context.getString(R.string.app_name);
        }
        String simpleName = classes[id].substring(classes[id].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName()));
    }
}
