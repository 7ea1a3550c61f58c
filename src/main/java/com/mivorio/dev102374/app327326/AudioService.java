package com.mivorio.dev102374.app327326;

/** Plays the tracks of a {@link Playlist}. */
public class AudioService {

    /** State of the player; its name() travels in the STATE extra of the state broadcasts. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
