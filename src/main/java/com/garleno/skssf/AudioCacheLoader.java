/*
 * A background service that reads one saved cache index per request on its worker thread and
 * registers it with AudioCacheService. It reports the outcome as a local broadcast whose action
 * suffix names the result.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files and registers the map under that name
 * (AudioCacheService.registerCache), then broadcasts com.garleno.skssf.AudioCacheLoader.broadcast.
 * LOADED, FILE_NOT_FOUND (no such file) or ERROR (unreadable), each with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";
    private static final String BROADCAST = "com.garleno.skssf.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.garleno.skssf.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garleno.skssf.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            // The map is registered only when load succeeds, so a missing or bad file leaves any
            // map already registered under the name in place.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            Log.e(TAG, "Unable to load " + filename, e);
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, false when absent, so the receiver can act on its own
        // request.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
