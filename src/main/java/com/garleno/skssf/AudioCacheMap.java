/*
 * Keeps audio cache entries in a LinkedHashMap in access order. Its removeEldestEntry drops
 * entries past the capacity and deletes the dropped entry's downloaded file. Writers create
 * missing entries through item(). Readers use items.get, which counts as a use and moves the entry
 * to the end, so even reads happen under the lock. Status changes reach statusListener only after
 * the lock is released. save and load move the whole index to and from a JSON file written through
 * AtomicFile.
 */
package com.garleno.skssf;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem per uri, kept in least recently used order. Adding an item
 * past the capacity drops the least recently used one; a downloaded file of a dropped item is
 * deleted and the deletion told to deleteListener. Every status set is told to statusListener.
 * The downloads live in one folder in the app's files (getDirectory); the index itself is saved as
 * JSON in a file of the app's files (save, load). All calls may come from any thread.
 */
public class AudioCacheMap {

    /**
     * For a dropped item whose file existed, it is given the uri, the file's absolute path and
     * whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /** A map that holds nothing: its capacity is 0. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder, in the app's files, that holds the downloaded audio files. */
    private static final String DIRECTORY = "audio_cache";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: the first entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put and putAll call this after each insertion. With capacity 2, a third uri
                // drops whichever of the other two was touched least recently.
                if (size() > AudioCacheMap.this.capacity) {
                    dropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the downloaded file of an item dropped for capacity, if there is one.
     */
    private void dropped(String uri, CacheItem item) {
        // An empty file name means there is nothing to delete, and a missing file is not reported
        // to the listener.
        if (item.filename.length() > 0) {
            File file = new File(getDirectory(), item.filename);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(uri, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * The item of uri, added as CacheItem.empty() when there is none.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            // This put can itself drop the eldest entry when the map is full.
            items.put(uri, item);
        }
        return item;
    }

    private void statusSet(String uri, CacheItem.CacheState status) {
        if (statusListener != null) {
            // Callers call this after leaving their synchronized block, so the listener runs
            // without the map's lock held.
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Puts every item of other into this map; where both hold a uri, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // other is copied under its own lock and inserted under this one, so the two locks are
            // never held together. putAll applies this map's capacity, dropping its least used
            // items as other's arrive.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.size = size;
            item.state = status;
        }
        statusSet(uri, status);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            item(uri).state = status;
        }
        statusSet(uri, status);
    }

    public synchronized void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    public synchronized void setFileName(String uri, String filename) {
        item(uri).filename = filename;
    }

    /**
     * True when uri has an item with a finished download.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // The lookup counts as a use and moves the uri to the most recent end.
        return (item != null) && item.saved;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item of uri, or CacheItem.empty() when there is none (nothing is added).
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The placeholder is not stored, so asking never creates an item, unlike the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * NONE when uri has no item.
     */
    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The item's file name, or "" when uri has no item or no file name.
     */
    public synchronized String getFileName(String uri) {
        return getItem(uri).filename;
    }

    /**
     * The full path of the item's file in getDirectory(), or "" when it has no file name.
     */
    public synchronized String getPath(String uri) {
        String filename = getFileName(uri);
        return (filename.length() > 0) ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    /**
     * A file name for the download of uri: the MD5 of the uri in hex, with the uri's file
     * extension if it has one. The same uri always gets the same name.
     */
    public String createFileName(String uri) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(UTF_8));
            // Signum 1 makes BigInteger read the digest as positive, and %032x pads with leading
            // zeros, so the name always has 32 hex digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return ((extension != null) && (extension.length() > 0)) ? name + "." + extension : name;
    }

    /**
     * The folder that holds the downloads: audio_cache in the app's files.
     */
    public String getDirectory() {
        // Reaches the files folder through AppContext, since the map holds no Context of its own.
        return new File(AppContext.get().getFilesDir(), DIRECTORY).getAbsolutePath();
    }

    /**
     * Writes the items, least recently used first, as JSON to the file of that name in the app's
     * files: {"items":[{"uri","filename","saved","state","size"}, ...]}. The old file is kept
     * until the new one is complete.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating the entries does not count as access, so saving leaves the order as it
            // was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("filename", item.filename)
                        .put("saved", item.saved)
                        .put("state", item.state.name())
                        .put("size", item.size));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] data = ("{\"items\":" + array.toString() + "}").getBytes(UTF_8);
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            // failWrite discards the partial file and keeps the previous one, so a failed save
            // leaves the old index readable.
            file.failWrite(out);
            throw e;
        }
        file.finishWrite(out);
    }

    /**
     * Reads a map written by save, with the capacity AudioCacheService gives its maps and no
     * listeners. Throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // readFully throws FileNotFoundException when neither the file nor its backup exists.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray array = new JSONObject(new String(data, UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.filename = o.getString("filename");
                item.saved = o.getBoolean("saved");
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below together with the JSON errors.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.size = o.getInt("size");
                // Entries are put in file order, least used first, which restores the recency
                // order. More entries than the capacity drop the earliest ones through
                // removeEldestEntry, which deletes their files.
                map.items.put(o.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        return map;
    }
}
