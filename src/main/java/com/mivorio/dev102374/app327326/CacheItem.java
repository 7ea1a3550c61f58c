package com.mivorio.dev102374.app327326;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a remote file, where its local copy is and where
 * playback was left.
 */
public class CacheItem {
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** @return the text the status line shows for this state */
        public String getDisplayText(Context context) {
            return context.getString(label);
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Playback position in ms, -1 when unknown */
    public int position = -1;
    /** Full path of the local copy, "" when none was assigned */
    public String path = "";

    /** @return an item for a file the cache has no record of */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
