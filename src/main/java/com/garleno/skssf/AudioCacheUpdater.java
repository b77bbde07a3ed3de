/*
 * A foreground worker that marks one downloaded uri as saved in a named cache index and stores it.
 * It prefers the live map registered with AudioCacheService, so its clients see the change, and
 * falls back to the file or a new map. The result goes out as a local broadcast carrying the uri
 * and, on success, the path and autoplay details from the request.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME, which
 * is not the cache AudioCacheService has selected: the item KEY (the uri) gets the file of PATH,
 * saved and DOWNLOADED, in the map registered under that name, else in the one read from the file
 * (a new one when there is no file), and the map is saved to the file. Then it broadcasts
 * com.garleno.skssf.AudioCacheUpdater.broadcast.SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or
 * ERROR (KEY). AudioCacheService starts it with startForegroundService, so every start puts it in
 * the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String TAG = "AudioCacheUpdater";
    static final String ACTION_SET_DOWNLOADED = "com.garleno.skssf.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.garleno.skssf.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.garleno.skssf.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // The file name and saved flag are set before the status, so a status listener on a
            // live map sees a complete item.
            map.setFileName(uri, AudioCacheService.extractFileName(path));
            map.setSaved(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            // The map is saved even when it is the live one, so the file matches it.
            map.save(this, filename);
            result = new Intent(BROADCAST + "SAVED");
            result.putExtra(EXTRA + "PATH", path);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Passed through unchanged; the updater never sends it itself.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to record " + uri + " in " + filename, e);
            result = new Intent(BROADCAST + "ERROR");
        }
        // KEY is added to both SAVED and ERROR broadcasts, so a receiver can match the outcome to
        // its download.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
