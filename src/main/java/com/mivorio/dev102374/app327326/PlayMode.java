package com.mivorio.dev102374.app327326;

/** How an episode is played: streamed from its URL, or downloaded into the cache and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
