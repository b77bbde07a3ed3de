/*
 * Opens a local path or an http(s) URL with MediaMetadataRetriever on a background thread and
 * keeps its title, artist, album and year in info. It returns an empty TrackMetadata as a success
 * marker. onPostExecute first lets LoaderTask hand that marker to the callback, then posts the
 * tags to infoCallback on the main thread, so the tags arrive after the callback has acted.
 */
package com.garleno.skssf;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file or URL with MediaMetadataRetriever. The callback gets
 * TrackMetadata.empty() when they were read (a file has no station status), null when not; the
 * tags themselves go to infoCallback.
 */
public class FileMetadataTask extends LoaderTask<String> {

    /** Optional: given the tags (null when unread), after the callback. */
    TrackInfoCallback infoCallback;
    /**
     * Written on the worker thread and read in onPostExecute, an order that AsyncTask guarantees;
     * it stays null when reading fails.
     */
    private TrackInfo info;

    public FileMetadataTask(LoaderTaskCallback callback) {
        super(callback);
    }

    /** The tags retriever holds; "" for those it lacks. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo tags = new TrackInfo();
        tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the four fields readTags fills are never null.
        return (value != null) ? value : "";
    }

    /** Hands the tags to infoCallback after what the callback shows. */
    static void deliver(final TrackInfoCallback infoCallback, final TrackInfo info) {
        if (infoCallback != null) {
            // Posting instead of calling directly puts the handler behind any main-thread work
            // already queued, including what the callback posted.
            postAfter(new Runnable() {
                @Override
                public void run() {
                    infoCallback.onTrackInfo(info);
                }
            });
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = paths[0];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // Network sources go through the overload that takes a header map, here an empty
                // one; local paths use the plain overload.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            info = readTags(retriever);
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is guarded so that a failure while freeing the retriever cannot replace
                // the result already chosen.
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        // super runs first so the callback receives the result before the tags are posted.
        super.onPostExecute(md);
        deliver(infoCallback, info);
    }
}
