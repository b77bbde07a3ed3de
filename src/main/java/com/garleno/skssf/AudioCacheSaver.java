/*
 * A foreground worker that writes one registered cache index per request and reports the outcome
 * by local broadcast. onStartCommand enters the foreground on the main thread before the queued
 * request runs on the worker thread. foregroundNotification is shared with AudioCacheUpdater.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files, then broadcasts com.garleno.skssf.AudioCacheSaver.broadcast.SAVED, ERROR (the write
 * failed) or CANCELLED (no map is registered under the name any more), each with FILENAME.
 * AudioCacheService starts it with startForegroundService, so every start puts it in the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";
    private static final String BROADCAST = "com.garleno.skssf.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.garleno.skssf.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A quiet notification on the "audio_cache" channel, which AudioCacheService (the service that
     * starts the saver and the updater) creates in its onCreate.
     */
    static Notification foregroundNotification(Context context, int textId) {
        // On Android 8 and later the notification is shown only once that channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the request is queued, so each start enters the foreground
        // at once, even while earlier requests are still being handled.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the request is handled, not when it was sent, so a map
        // unregistered in between gives CANCELLED.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                Log.e(TAG, "Unable to save " + filename, e);
                event = "ERROR";
            }
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
