package com.torlavel.dennycaknan;

/**
 * Marks the cache service object that bound clients reach through ServiceBinder.
 * AudioCacheService implements it; the clients call the service's own public methods.
 */
public interface CacheServiceBinding {
}
