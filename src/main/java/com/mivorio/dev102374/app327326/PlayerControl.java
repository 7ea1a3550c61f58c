/*
 * Declares starting playback and asking whether playback is currently running.
 */
package com.mivorio.dev102374.app327326;

public interface PlayerControl {
    void play();

    boolean isPlaying();
}
