/*
 * A background task that opens a MediaMetadataRetriever on the slice of the package file that
 * holds an asset. It stores the tags in info for onPostExecute to pass to infoCallback, and it
 * frees the retriever and the descriptor whatever happens.
 */
package com.garleno.skssf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets with MediaMetadataRetriever, like
 * FileMetadataTask, and closes the descriptor.
 */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor> {

    /** Optional: given the tags (null when unread), after the callback. */
    TrackInfoCallback infoCallback;
    private TrackInfo info;

    public AssetMetadataTask(LoaderTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor afd = afds[0];
        try {
            // The offset and length limit reading to the asset's own slice of the file it lives
            // in.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = FileMetadataTask.readTags(retriever);
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            // A retriever failure gives null, and info keeps what it held, which is null on a new
            // task.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        super.onPostExecute(md);
        FileMetadataTask.deliver(infoCallback, info);
    }
}
