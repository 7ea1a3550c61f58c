package com.mivorio.dev102374.app327326;

import android.os.Environment;

/**
 * Storage checks for the audio cache, which lives on external storage.
 */
public final class AudioPrefs {
    private AudioPrefs() {
    }

    /** @return true if cached files can be read, so their downloaded flags can be checked */
    public static boolean canReadCache() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** @return true if files can be downloaded to or deleted from the cache */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
