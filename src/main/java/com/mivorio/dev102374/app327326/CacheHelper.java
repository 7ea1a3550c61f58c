package com.mivorio.dev102374.app327326;

/**
 * The audio cache, keyed by the remote URI of a file. Keys the cache doesn't know answer
 * NONE, -1 or "".
 */
public interface CacheHelper {
    CacheItem getItem(String uri);

    String getCacheFolder();

    void setListener(CacheListener listener);

    void setPosition(String uri, int position);

    void setPositionStatus(String uri, int position, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    /** @return true if the uri has a record whose file was downloaded */
    boolean isCached(String uri);

    int getPosition(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** @return full path of the local copy, "" if none */
    String getFilePath(String uri);

    String getDisplayName(String uri);

    /** @return a path in the cache folder for the uri's local copy, not used by another item */
    String createPath(String uri);
}
