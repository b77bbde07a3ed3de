/*
 * Deletes the given paths off the main thread and reports on the main thread whether every
 * deletion succeeded. The listener may be null.
 */
package com.garleno.skssf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener on the main thread whether every given
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining files after a failure; a
            // missing file counts as a failure because File.delete returns false for it.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
