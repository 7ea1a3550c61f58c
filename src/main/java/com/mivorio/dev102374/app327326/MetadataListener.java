package com.mivorio.dev102374.app327326;

/**
 * Receives the tags MetadataLoader or RemoteMetadataLoader read, on the main thread;
 * TrackMetadata.empty() when they could not be read.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
