/*
 * Declares the callback through which an audio cache tells its clients of each item status change.
 */
package com.garleno.skssf;

/**
 * What an audio cache offers its clients. AudioCacheService implements it; a client that wants to
 * hear of item status changes supplies a StatusListener.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item's status is set. The first argument is the item's key, the uri the
     * item was downloaded from.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
