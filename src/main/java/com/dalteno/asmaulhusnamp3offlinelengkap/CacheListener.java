package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String name, CacheItem.Status status);
}
