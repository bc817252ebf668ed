package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * An audio cache: entries keyed by the item's name, its source URI.
 */
public interface CacheStore {
    void setListener(CacheListener listener);

    /**
     * True when the cache has an entry for the name, downloaded or not.
     */
    boolean isCached(String name);

    boolean contains(String name);

    CacheItem.Status getStatus(String name);

    /**
     * Adds an entry for a new name.
     */
    void setStatus(String name, CacheItem.Status status);

    String getFilePath(String name);

    void setFilePath(String name, String filePath);

    String getSourceUri(String name);

    void setProgress(String name, int progress);

    void setProgressAndStatus(String name, int progress, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);

    /**
     * The path of a file in the cache folder for the URI.
     */
    String generateFilePath(String uri);

    /**
     * The entry itself, or an empty one that belongs to no cache for an unknown key.
     */
    CacheItem getItem(String key);

    String getCacheFolder();

    default CacheItem.State getState(String name) {
        return getItem(name).state;
    }

    /**
     * Changes a known entry only.
     */
    default void setState(String name, CacheItem.State state) {
        getItem(name).state = state;
    }
}
