/*
 * Implemented by whoever starts a LoaderTask and shows its result.
 */
package com.garleno.skssf;

/**
 * Receives the result of a LoaderTask on the main thread; null means the metadata could not be read.
 */
public interface LoaderTaskCallback {
    void handleResponse(TrackMetadata response);
}
