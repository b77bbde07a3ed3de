/*
 * Keeps an in-memory map from audio URIs to local files (the current AudioCacheMap), downloads
 * missing files through FileDownloader, and has AudioCacheLoader and AudioCacheSaver read and
 * write that map as named cache files. Those helpers report back by local broadcast, and four
 * inner receivers handle the replies. currentFilename names the cache file that cacheMap belongs
 * to. The static audioCaches registry hands maps to other components by file name. savingFilename
 * and loadingFilename stop duplicate starts and filter out stale replies. pendingDownloads and
 * activeDownloads decide when the foreground download notification ends, and each status change
 * stamps lastChangeTime so a later save can be skipped when nothing changed.
 */
package com.garleno.skssf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Raised by each showForegroundNotification call and lowered by finishDownload, which clamps
     * it at zero. The foreground notification is removed only when it reaches zero, so each
     * increment needs a matching finish.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap currently belongs to, or empty when none is selected.
     * Downloads are tagged with it, and the downloader receiver compares the tag against it to
     * decide whether a result is its own.
     */
    String currentFilename = "";
    /**
     * Name of the file that AudioCacheLoader is loading. loadFile will not start a second load of
     * the same name, and the loader receiver ignores results for any other name. It holds "" while
     * no load is in flight.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the in-flight save ends. The saver receiver loads it after SAVED,
     * ERROR or CANCELLED and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Name of the file that AudioCacheSaver is writing. startSaver skips a repeat of the same
     * name, and the saver receiver acts only on replies that match it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Time in milliseconds of the last status change, stamped by internalListener and after loads
     * and merges.
     */
    private long lastChangeTime;
    /**
     * Time in milliseconds of the last confirmed save, set only on a matching SAVED reply. Both
     * times start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastSaveTime;

    /**
     * The test is strictly greater than. For example, a change at 1000 and a save at 900 give
     * true, and a save then stamped at 1200 gives false. A change and a save in the same
     * millisecond count as saved.
     */
    private boolean hasUnsavedChanges(){
        return lastChangeTime > lastSaveTime;
    }

    private void showForegroundNotification(Notification notification){
        // Counted before startForeground, which reposts under the same notification id, so several
        // downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it outlives any single service instance in the process. getCache lets other
     * components, such as the saver, find a map by file name. It is created lazily as a
     * ConcurrentHashMap because it is shared across components.
     */
    private static Map<String,AudioCacheMap> audioCaches;

    /**
     * Passes a finished download that was tagged for another cache file to AudioCacheUpdater, so
     * that file's entry is updated too. It does nothing if the file name, URI or path is null or
     * empty.
     */
    private void startUpdater(String audioCacheFilename, String downloadURI, String path, Intent downloaderIntent) {
        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty())) {
            if ((downloadURI != null) && (!downloadURI.isEmpty())) {
                if ((path != null) && (!path.isEmpty())) {
                    Intent intent = new Intent("com.garleno.skssf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloaderIntent != null) {
                        // The downloader's extras, including autoplay and its PendingIntent, are
                        // copied first so the three puts below overwrite any keys with the same
                        // names.
                        intent.putExtras(downloaderIntent.getExtras());
                    }
                    intent.putExtra("com.garleno.skssf.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    intent.putExtra("com.garleno.skssf.extra.KEY", downloadURI);
                    intent.putExtra("com.garleno.skssf.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Maps a file name to a map in the shared registry. A null map removes the entry, and a null
     * or empty name is ignored.
     */
    public static void registerCache(String audioCacheFilename, AudioCacheMap audioCache) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)){
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (audioCache != null) {
                    audioCaches.put(audioCacheFilename, audioCache);
                } else {
                    audioCaches.remove(audioCacheFilename);
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" followed by the file name in the service's private
     * preferences. apply() writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)){
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver so the saver can fetch
     * it with getCache. Setting savingFilename before the start lets the SAVED reply match. A
     * second request for the name already being saved is dropped. A request for a different name
     * replaces savingFilename, and after that only the newer name's reply is handled.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap audioCache){
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (audioCache != null)) {
            if ((!audioCacheFilename.equals(savingFilename))) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(audioCacheFilename, audioCache);
                intent.putExtra("com.garleno.skssf.extra.FILENAME", audioCacheFilename);
                savingFilename = audioCacheFilename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String audioCacheFilename) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)){
            if (audioCaches != null) {
                return audioCaches.get(audioCacheFilename);
            }
        }
        return null;
    }

    /**
     * Handles a loaded file flagged MERGE_AND_DELETE. Its registered map is wired to this service,
     * the current map is merged into it, and it becomes cacheMap under currentFilename. The loaded
     * file is then deleted, flagged not-found and unregistered. Returns true only when the name
     * differs from the current file and a map was registered for it.
     */
    private boolean mergeCache(String filename) {
        if ((filename != null) && (filename.length() > 0)){
            if (!filename.equals(currentFilename)) {
                AudioCacheMap mergedCache = getCache(filename);
                if (mergedCache != null) {
                    if (mergedCache != null) {
                        mergedCache.deleteListener = deleteListener;
                        mergedCache.statusListener = internalListener;
                        // No merge is made when the map is already current, because that would
                        // merge it into itself.
                        if ((mergedCache != cacheMap) && (cacheMap != null)) {
                            mergedCache.merge(cacheMap);
                        }
                        cacheMap = mergedCache;
                        // Registers the merged map under the current name so that a later save of
                        // the current file writes the merged entries. If currentFilename is empty,
                        // registerCache ignores the call.
                        registerCache(currentFilename, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the cache file was loaded from.
                    File unmergedCacheFile = getFileStreamPath(filename);
                    String unmergedCacheFilePath = unmergedCacheFile.getAbsolutePath();
                    if (unmergedCacheFile.exists()) {
                        // Deletion runs as an asynchronous task, and its result is dropped, so
                        // merging never waits for the file.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean deleted) {
                                // ignore success or fail
                            }
                        }).execute(unmergedCacheFilePath);
                    }
                    // Flags the file as not found and removes its registry entry so getCache
                    // returns null for it from now on. A repeated merge reply for the same name
                    // then returns false.
                    markNotFound(this, filename);
                    AudioCacheService.registerCache(filename,null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text after the last separator. For example, "a/b/c.mp3" gives "c.mp3", "a\b.mp3"
     * gives "b.mp3", text with no separator is returned whole, and null gives "". Backslashes are
     * looked for only when there is no forward slash, so "x\y/z" gives "z".
     */
    static String extractFileName(String path){
        if (path == null) {
            return "";
        }
        String fn = path;
        // accept both forward and back slashes as separators
        int start = path.lastIndexOf('/');
        if (start < 0) {
            start = path.lastIndexOf('\\');
        }
        if (start >= 0) {
            fn = path.substring(start+1);
        }
        return fn;
    }

    /**
     * Writes the current map under currentFilename only when there are unsaved changes. startSaver
     * ignores the call when currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * URIs whose download this service has started or seen begin, and whose end has not arrived.
     * It is set to null when empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so progress updates change the same builder. On Android O and later
     * it posts to the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading)
                    ).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once its last URI is removed, so isDownloadPending then fails on the null
     * check.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * When the last download ends, a changed map is saved and stopForeground(true) removes the
     * notification. For example, with two downloads the count goes 2 to 1, and the service stays
     * in the foreground. It then goes 1 to 0, which triggers the save and removes the
     * notification.
     */
    private void finishDownload(){
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The ArraySet holds a URI once however often it is added, and one removal clears it.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance, giving callers direct access
        // to the public methods.
        return new LocalBinder<>(this);
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Reports a file removal made by the map. It sends DELETED on success, or an error that names
     * the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(uri, path);
            } else {
                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This field is declared after deleteListener because Java runs field initializers in textual
     * order, so deleteListener is already non-null when it is passed here. The status listener is
     * wired in onCreate because internalListener is declared further down and is still null at
     * this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);

    final void saveFile(String audioCacheFilename){
        // Saves whatever map is current under the given name, whichever file that map was loaded
        // from.
        startSaver(audioCacheFilename, cacheMap);
    }

    /**
     * Stops using the cache file audioCacheFilename: it is no longer current and its map no
     * longer reports to this service. The map stays registered, so a save started for it still
     * finds it.
     */
    final void closeCache(String audioCacheFilename) {
        // The map stays in the registry, but its listeners are cleared so it no longer calls back
        // into this service.
        AudioCacheMap closed = getCache(audioCacheFilename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
        // currentFilename is cleared only when the closed file is the current one. cacheMap keeps
        // its reference either way.
        if ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /** The full path of the cache's file named filename (a CacheItem's filename). */
    final String getLocalPath(String filename) {
        // The directory comes from the current map, so the result depends on which cache is
        // selected.
        return new File(getCacheDirectory(), filename).getAbsolutePath();
    }

    public final void setItemSize(String uri, int size) {
        // Each of these setters does nothing when cacheMap is null, as it is after onDestroy.
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
     * confirmed save. It then broadcasts STATUS_CHANGE and forwards the change to externalListener
     * if one is set.
     */
    private AudioCacheApi.StatusListener internalListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.notifyStatusChange(filename, status);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(filename, status);
            }
        }
    };

    final void notifyDeleted(String uri, String path){
        // All notify methods send through LocalBroadcastManager, so only receivers registered in
        // this app's process get them.
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
        intent.putExtra("com.garleno.skssf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
        intent.putExtra("com.garleno.skssf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
        intent.putExtra("com.garleno.skssf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyStatusChange(String filename, CacheItem.CacheState status){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back with
        // CacheState.valueOf. status must not be null, because name() is called on it.
        intent.putExtra("com.garleno.skssf.extra.STATUS", status.name());
        intent.putExtra("com.garleno.skssf.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist on Android O and later before the builder's
        // notifications can be shown. Low importance and the disabled lights and vibration keep
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally set cacheMap already. It is replaced only when it is
        // null or the EMPTY sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        // Wired here because internalListener was still null when the cacheMap initializer ran.
        cacheMap.statusListener = internalListener;
        // Already set up file downloader receiver?
        if (fileDownloaderReceiver == null) {
            // No, so set it up.
            // Set up an intent filter that handles download progress, completion, cancellation and error events.
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.garleno.skssf.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.garleno.skssf.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("com.garleno.skssf.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.garleno.skssf.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.garleno.skssf.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }
        // Already set up saver receiver?
        if (saverReceiver == null) {
            // No, so set it up.
            // Set up an intent filter that triggers the saver receiver we define
            // when a save has finished, was cancelled or failed.
            IntentFilter saverIntentFilter = new IntentFilter("com.garleno.skssf.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.garleno.skssf.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.garleno.skssf.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            }
            // Cleared only when the receiver is first set up, so no save is counted as in flight
            // before any reply can arrive.
            savingFilename = "";
        }
        // Already set up loader receiver?
        if (loaderReceiver == null) {
            // No, so set it up.
            // Set up an intent filter that triggers the loader receiver we define
            // when a load has finished, was cancelled or failed.
            IntentFilter loaderIntentFilter = new IntentFilter("com.garleno.skssf.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.garleno.skssf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.garleno.skssf.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.garleno.skssf.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            }
            // Cleared together with the receiver setup, for the same reason as savingFilename.
            loadingFilename = "";
        }
        // Already set up updater receiver?
        if (updaterReceiver == null) {
            // No, so set it up.
            // Set up an intent filter that handles updater complete, cancellation and error events.
            IntentFilter updaterIntentFilter = new IntentFilter("com.garleno.skssf.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.garleno.skssf.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.garleno.skssf.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map status changes, notification updates and AudioCache
     * broadcasts. A result counts when it is tagged with the current file (isOwn) or when its URI
     * is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current carries "a". If "b" has been
            // selected since, isOwn is false, and the result is handled only if "b"'s map has the
            // URI. "a" is updated through the updater.
            final boolean isOwn = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));

            // This branch has no return, but the later action checks cannot match, so nothing else
            // runs.
            if ("com.garleno.skssf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isOwn || cacheMap.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.garleno.skssf.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adds the URI to pendingDownloads so that a later end event recognises
                        // it, including downloads this service did not start itself.
                        addPendingDownload(uri);
                        notifyDownloading(uri, path);
                    }
                }
            }

            if ("com.garleno.skssf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isOwn || cacheMap.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.garleno.skssf.extra.TO_PATH");
                        // Marked as saved before the status change, so listeners triggered by the
                        // status already see the saved flag.
                        cacheMap.setSaved(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garleno.skssf.extra.AUTOPLAY",false)) {
                            final PendingIntent ai = intent.getParcelableExtra("com.garleno.skssf.extra.AUTOPLAY_INTENT");
                            if (ai != null) {
                                try {
                                    ai.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignore, the pending intent may have been cancelled.
                                }
                            }
                        }
                        // Computed before the removal below, because isDownloadPending turns false
                        // once the URI is removed.
                        boolean finish = (isOwn || isDownloadPending(uri));
                        removePendingDownload(uri);
                        notifyDownloaded(uri, path);
                        if (finish) {
                            finishDownload();
                        }
                    }
                    // A download tagged with another cache file is passed to the updater whether
                    // or not the current map also has it. A null tag makes startUpdater return at
                    // once.
                    if (!isOwn) {
                        final String path = intent.getStringExtra("com.garleno.skssf.extra.TO_PATH");
                        startUpdater(audioCacheFilename, uri, path, intent);
                    }
                }
                return;
            }

            if ("com.garleno.skssf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Receives updates for file download progress
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isOwn || cacheMap.hasItem(uri)) {
                        final long pb = intent.getLongExtra("com.garleno.skssf.extra.PROGRESS_BYTES", 0);
                        final long tb = intent.getLongExtra("com.garleno.skssf.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.garleno.skssf.extra.TO_PATH");
                        // The notification shows only the last path segment, for example "c.mp3"
                        // for "/x/c.mp3".
                        final String filename = (path != null) ? extractFileName(path) : "";
                        // Show the progress in the download notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) tb, (int) pb, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.garleno.skssf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Receives cancellation messages for file downloads
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isOwn || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // The count is ended even if the current map no longer has the URI, as long as
                    // the download was own or pending.
                    if (isOwn || isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.garleno.skssf.FileDownloader.broadcast.ERROR".equals(action)) {
                // Receives error messages for file downloads
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isOwn || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String msg = intent.getStringExtra("com.garleno.skssf.extra.ERROR_MESSAGE");
                        // With a message, ERROR carries ERROR_MESSAGE and no FILE extra. Without
                        // one, notifyError sends an empty FILE and no message.
                        if ((msg != null) && (msg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garleno.skssf.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garleno.skssf.extra.ERROR_MESSAGE", msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            notifyError(); // No error message was given.
                        }
                    }
                    // Same rule as for cancellation: a download that was own or pending releases
                    // its share of the foreground count.
                    if (isOwn || isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }

        }
    }

    // Broadcast that a load or save was cancelled.
    final void notifyCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a general error with an empty FILE extra and no message.
     */
    final void notifyError(){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String filename, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garleno.skssf.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a LOADED broadcast that carries the loaded file's name.
     */
    final void notifyLoaded(String fileName){
            Intent intent = new Intent();
            intent.setAction("com.garleno.skssf.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garleno.skssf.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloading(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
        intent.putExtra("com.garleno.skssf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloadPending(String uri){
        // Safe for a null URI and for the empty state where the set is null.
        return (((pendingDownloads != null) && ((uri != null) && pendingDownloads.contains(uri))));
    }


    /**
     * Handles AudioCacheUpdater's replies for downloads written into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Download has been added to the updater
            if ("com.garleno.skssf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String downloadURI = intent.getStringExtra("com.garleno.skssf.extra.KEY");
                if ((downloadURI != null) && (downloadURI.length() > 0)) {
                    final String path = intent.getStringExtra("com.garleno.skssf.extra.PATH");
                    // The extras copied from the downloader's intent carry the autoplay flag and
                    // PendingIntent, so playback can start once the other cache file is updated.
                    if (intent.getBooleanExtra("com.garleno.skssf.extra.AUTOPLAY",false)) {
                        final PendingIntent ai = intent.getParcelableExtra("com.garleno.skssf.extra.AUTOPLAY_INTENT");
                        if (ai != null) {
                            try {
                                ai.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore, the pending intent may have been cancelled.
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but finishDownload runs only for pending
                    // URIs. That keeps activeDownloads matched to the increments.
                    if (isDownloadPending(downloadURI)) {
                        removePendingDownload(downloadURI);
                        notifyDownloaded(downloadURI, path);
                        finishDownload();
                    } else {
                        notifyDownloaded(downloadURI, path);
                    }
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Receives cancellation messages for updates
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Receives error messages for updates
                final String uri = intent.getStringExtra("com.garleno.skssf.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver's replies. Replies for any name other than savingFilename are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Cache has been saved to storage
            if ("com.garleno.skssf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                boolean filenameOK = (audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename));
                if (filenameOK) {
                    // lastSaveTime is set only on success. After an error or cancellation,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast that the cache was saved
                    notifySaved(audioCacheFilename);
                    savingFilename = "";
                    // Whatever the outcome of the save, a load that was waiting on it starts now.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) { // load any queued cache file
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Cache could not be saved to storage
                final String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                boolean filenameOK = (audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename));
                if (filenameOK) {
                    notifyError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) { // load any queued cache file
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save operation was cancelled
                final String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                boolean filenameOK = (audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename));
                if (filenameOK) {
                    notifyCancelled(audioCacheFilename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) { // load any queued cache file
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader's replies. A loaded file is merged and deleted, becomes the current
     * map, or is dropped as stale.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Cache has been successfully loaded from storage
            if ("com.garleno.skssf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
                    // Merge loads leave loadingFilename and currentFilename as they are.
                    if (intent.getBooleanExtra("com.garleno.skssf.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(audioCacheFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the cache was loaded
                            notifyLoaded(audioCacheFilename);
                        }
                    } else if (audioCacheFilename.equals(currentFilename)) {
                        // If a map is registered under this name, it becomes cacheMap and the
                        // in-memory map is merged into it unless they are the same object. If no
                        // map is registered, a fresh one is created and another load starts.
                        selectCache(audioCacheFilename, true);
                        if (audioCacheFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The merged result is stamped as changed, so the next saveIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast that the cache was loaded
                        notifyLoaded(audioCacheFilename);
                        loadingFilename = "";
                    } else if (audioCacheFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Cache file loaded from storage does not exist
            if ("com.garleno.skssf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String loadedFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                // A missing merge source is only flagged in preferences. Nothing is broadcast.
                if (intent.getBooleanExtra("com.garleno.skssf.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else if ((loadedFilename != null) && (loadedFilename.equals(loadingFilename))) {
                    notifyError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Cache could not be loaded from storage
                final String loadedFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                // Errors for merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.garleno.skssf.extra.MERGE_AND_DELETE", false)) {
                    if ((loadedFilename != null) && (loadedFilename.equals(loadingFilename))) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.garleno.skssf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Load operation was cancelled
                final String loadedFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
                if ((loadedFilename != null) && (loadedFilename.equals(loadingFilename))) {
                    notifyCancelled(loadedFilename);
                    loadingFilename = "";
                }
            }

        }
    }

    // Notify that save is complete.
    final void notifySaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.garleno.skssf.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garleno.skssf.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Load the cache.
    final void loadFile(String audioCacheFilename){
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
            // loadingFilename is set before startService, so a repeat request for the same name is
            // ignored until a reply clears it. The loader is started with startService, not as a
            // foreground service.
            if (!audioCacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.garleno.skssf.extra.FILENAME", audioCacheFilename);
                loadingFilename = audioCacheFilename;
                startService(intent);
                if (audioCacheFilename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes audioCacheFilename the current file. For example, selecting "b" when nothing is
     * registered creates an empty map, registers it under "b", starts loading "b" and sets
     * currentFilename to "b". When LOADED arrives for "b", the loader receiver calls this method
     * again, and the registered map is found this time.
     */
    final void selectCache(String audioCacheFilename, boolean mergeIntoExisting){
        AudioCacheMap newCache = getCache(audioCacheFilename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
            cacheMap.statusListener = internalListener;
            // The map is registered before the load starts, so the later call for the same name
            // finds it.
            registerCache(audioCacheFilename, cacheMap);
            loadFile(audioCacheFilename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalListener;
            if (mergeIntoExisting && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set last, after cacheMap is replaced, so the two always refer to the same file once this
        // method returns.
        currentFilename = audioCacheFilename;
    }

    /**
     * Returns true when the URI is already being downloaded, its file is already on disk, or a
     * download starts. Returns false for a null or empty URI, a missing map, or no network. Only
     * the last case leaves the map unchanged.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent ai) {
        if (isDownloadPending(uri)) {
            return true; // already busy downloading this one
        }
        final boolean ok = (cacheMap != null) && (uri != null) && (uri.length() > 0);
        if (ok) {
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                final File file = new File(path);
                if ((file != null) && file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(uri,path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Shown only once a download starts; finishDownload ends it.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored, because a directory that already exists is just
                // as usable.
                cacheDirectory.mkdirs();
                // A new file name is assigned before TO_PATH is read, so the path below points at
                // that name.
                cacheMap.setFileName(uri, cacheMap.createFileName(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
                intent.putExtra("com.garleno.skssf.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.garleno.skssf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garleno.skssf.extra.AUTOPLAY", autoplay);
                // Tagged with the current file so the receiver can still tell this download is its
                // own, or send it to the updater, after another cache is selected.
                intent.putExtra("com.garleno.skssf.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.garleno.skssf.extra.TIMESTAMP", System.currentTimeMillis());
                if (ai != null) {
                    intent.putExtra("com.garleno.skssf.extra.AUTOPLAY_INTENT", ai);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // controls the already-cached check above.
                intent.putExtra("com.garleno.skssf.extra.OVERWRITE", false);
                // Downloads with one of these MIME types are rejected.
                ArrayList<String> unacceptableMIMEList = new ArrayList<>();
                unacceptableMIMEList.add("text/html");
                intent.putStringArrayListExtra("com.garleno.skssf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEList);
                startService(intent);
                // The URI is added after startService, and its matching end event removes it.
                addPendingDownload(uri);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public final boolean requestDownload(String uri) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the URI is cached and the network is available, even if the path is
     * empty or the deletion later fails. The deletion result arrives asynchronously through the
     * listener.
     */
    public final boolean deleteFile(final String uri) {
        final boolean ok = (cacheMap != null) && (uri != null) && (uri.length() > 0);
        if (ok && NetworkChecker.isAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                if (file.exists()) {
                    // The file is removed on a background task. The entry is reset to not saved
                    // and READY only after the task reports success.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setSaved(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                notifyDeleted(uri, path);
                            } else {
                                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once without a task.
                    cacheMap.setSaved(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Receives each status change after the STATUS_CHANGE broadcast, through internalListener.
     */
    private StatusListener externalListener;

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            // With no map, an empty CacheItem is returned instead of null, so callers need no null
            // check.
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        } else {
            return false;
        }
    }

    public final boolean isItemCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        // These getters return "" or false when cacheMap is null instead of throwing.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    public final void setItemSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, saved);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches the service while it is being torn
        // down.
        if (fileDownloaderReceiver != null){
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared. startSaver puts the map in the static registry, so the
        // saver can still reach it after this instance is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the registry, so its listeners are cleared to stop callbacks
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras. START and SET_ITEM do nothing beyond keeping the
        // service started.
        String action = intent.getAction();
        if (action.equals("com.garleno.skssf.AudioCache.action.START")) {
        } else if (action.equals("com.garleno.skssf.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
            // If no file name is given, the current file is used. If both are empty, startSaver
            // ignores the request.
            if (((audioCacheFilename == null) || (audioCacheFilename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                audioCacheFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save happens only when a status change is newer than the
            // last confirmed save.
            if (intent.getBooleanExtra("com.garleno.skssf.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(audioCacheFilename);
                }
            } else {
                saveFile(audioCacheFilename);
            }
        } else if (action.equals("com.garleno.skssf.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.garleno.skssf.extra.FILENAME");
            // Same fallback as for saving: a missing name means the current file.
            if (((audioCacheFilename == null) || (audioCacheFilename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                audioCacheFilename = currentFilename;
            }
            loadFile(audioCacheFilename);
        } else if (action.equals("com.garleno.skssf.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garleno.skssf.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.garleno.skssf.extra.FROM_URI"), intent.getBooleanExtra("com.garleno.skssf.extra.OVERWRITE", false), intent.getBooleanExtra("com.garleno.skssf.extra.AUTOPLAY", false), intent.getParcelableExtra("com.garleno.skssf.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garleno.skssf.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.garleno.skssf.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

}
