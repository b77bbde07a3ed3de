/*
 * Callback interface through which metadata tasks hand over the tags they read.
 */
package com.garleno.skssf;

/**
 * Receives the tags a FileMetadataTask or AssetMetadataTask read; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
