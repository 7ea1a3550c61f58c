package com.mivorio.dev102374.app327326;

/**
 * Told whenever the status of a cache item changes.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
