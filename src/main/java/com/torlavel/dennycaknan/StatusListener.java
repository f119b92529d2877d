/*
 * Callback through which cache entry status changes are reported.
 */
package com.torlavel.dennycaknan;

/**
 * Told about every change to a cache entry, with the entry's uri and its status after the change.
 */
public interface StatusListener {
    /**
     * status is the entry's status after the change.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
