/*
 * A mutable record for one cached audio entry: its local filename, whether the download finished,
 * its size, and a state that both download and playback code update.
 */
package com.garleno.skssf;

/**
 * One entry of an AudioCacheMap: the local file an audio uri is downloaded to, whether that file
 * holds a finished download (saved), and the item's state.
 */
public class CacheItem {

    /**
     * The states of a cached item: the download states the cache service sets, and the playback
     * states the player screen sets.
     */
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        NONE,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** True when filename holds a finished download. */
    public boolean saved;
    /** The file's name inside the cache folder (AudioCacheMap.getDirectory()), or "". */
    public String filename = "";
    /**
     * Starts as NONE, so a fresh item reads as neither queued nor playing until someone sets a
     * state.
     */
    public CacheState state = CacheState.NONE;
    /** The size recorded for the item (AudioCacheMap.setSize). */
    public int size;

    /**
     * A new item with nothing downloaded: not saved, no filename, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
