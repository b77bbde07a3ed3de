/*
 * Base for background metadata readers: a subclass implements doInBackground, and onPostExecute
 * passes its result, null on failure, to the callback when one was given.
 */
package com.garleno.skssf;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a track's metadata in the background and hands it to its callback on the main thread.
 * Handlers a subclass is given besides the callback are run after it, posted to the main thread,
 * so whatever they show comes after what the callback shows.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    private final LoaderTaskCallback callback;

    protected LoaderTask(LoaderTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (callback != null) {
            callback.handleResponse(result);
        }
    }

    /** Runs r on the main thread after what is already queued there. */
    static void postAfter(Runnable r) {
        // A new Handler on the main Looper queues r behind messages already waiting there, even
        // when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
