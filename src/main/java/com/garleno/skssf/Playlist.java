/*
 * Holds the station list and decides the play order. next and previous map the current item index
 * to a position in play order, which is the index itself or its place in shuffleOrder, step that
 * position, and map it back. Repeat mode decides whether stepping past either end wraps or fails,
 * and ONE_TRACK keeps the current track on automatic advance. PlaylistLoader round-trips every
 * field except currentIndex and playerState through a JSON file. PlaylistBuilder collects tracks
 * from parallel arrays and builds a list with a fresh shuffle order.
 */
package com.garleno.skssf;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The station list: its tracks, which one is current, and the order and repeat mode that decide
 * which track comes next. PlaylistLoader keeps it as JSON in the app's files; PlaylistBuilder makes
 * one from the bundled station arrays.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** AUTOMATIC: the list is made by the app from its bundled station data. */
    public enum PlaylistType { AUTOMATIC }

    /** Preferences the radio screen writes its play mode to (keys PLAYLIST_MODE, REPEAT_MODE). */
    static final String SETTINGS_NAME = "com.garleno.skssf.AudioActivity";

    /**
     * Shared by every playlist and created lazily under prepare's lock, so all shuffles draw from
     * one generator.
     */
    private static Random random;

    public String id;
    public String name;
    /** The folder asset tracks are relative to. */
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A permutation of the item indexes: the order of play while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /** Where play starts when no track has been chosen. */
    public int startIndex;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Class name of the context that built the list (see PlaylistBuilder(Context)); it is saved
     * and loaded with the list.
     */
    public String ownerClassName;
    /**
     * Neither saved by PlaylistLoader nor copied by the copy constructor, so a loaded list always
     * starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the list was made from its source data; its age decides whether a saved copy is stale. */
    public long timestampMillis;
    public String description;
    public String title;
    public String artwork;

    /**
     * -1 means no track is current; it is not saved, so a list built or loaded here starts with no
     * current track.
     */
    private int currentIndex = -1;

    /** A list read by the loader, with the play mode the user last chose. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the fields of the list the loader published, then replaces order and repeat with
        // the values stored in preferences.
        this(loader.loaded);
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        playbackOrder = setting(prefs, "PLAYLIST_MODE", PlaybackOrder.values(), playbackOrder);
        repeatMode = setting(prefs, "REPEAT_MODE", RepeatMode.values(), repeatMode);
    }

    /** The constant named under key, or fallback when none is stored. */
    private static <E extends Enum<E>> E setting(SharedPreferences prefs, String key, E[] values, E fallback) {
        String stored = prefs.getString(key, null);
        // Matching by name lets an unknown or missing stored value fall back instead of throwing,
        // as Enum.valueOf would.
        for (E value : values) {
            if (value.name().equals(stored)) {
                return value;
            }
        }
        return fallback;
    }

    private Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        folder = source.folder;
        type = source.type;
        playbackOrder = source.playbackOrder;
        repeatMode = source.repeatMode;
        // The items and shuffleOrder lists are shared, not copied, so a change made through either
        // playlist shows in both.
        shuffleOrder = source.shuffleOrder;
        startIndex = source.startIndex;
        items = source.items;
        ownerClassName = source.ownerClassName;
        timestampMillis = source.timestampMillis;
        description = source.description;
        title = source.title;
        artwork = source.artwork;
    }

    private Playlist() {
    }

    /** The random source shuffle orders are drawn from, made on first use. */
    static synchronized Random prepare() {
        if (null == random) {
            random = new Random();
        }
        return random;
    }

    /** Whether the app has station data to build the list from (see PlaylistBuilder.addTracks). */
    static boolean isExpandable(Context context) {
        return 0 < context.getResources().getStringArray(R.array.Radio117341_track_files).length;
    }

    public boolean isValidIndex(int index) {
        return (0 <= index) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (null != item) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects index, or nothing with -1; returns false and changes nothing for other indexes. */
    public boolean setCurrentIndex(int index) {
        // -1 is accepted to clear the selection; with 3 items, 0 to 2 and -1 are accepted, while 3
        // and -2 are rejected.
        if ((-1 != index) && !isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when nothing is current.
        return (-1 != index) && (index == currentIndex);
    }

    public int size() {
        return items.size();
    }

    /** Lists with the same id are the same list, whichever instance holds them. */
    public boolean isSameList(Playlist other) {
        // Two distinct instances whose ids are null are never the same list.
        return (null != other) && ((this == other) || ((null != id) && id.equals(other.id)));
    }

    /**
     * Moves to the track before the current one in play order. Before the first it wraps to the
     * last only when all tracks repeat; otherwise nothing changes and false is returned.
     */
    public boolean previous() {
        // With 4 items in SEQUENTIAL order and index 0 current, the target position is -1: under
        // ALL_TRACKS (-1+4)%4 = 3 selects the last item; otherwise the call returns false.
        return moveTo(positionOf(currentIndex) - 1);
    }

    /**
     * Moves to the track after the current one in play order (the first when none is current). A
     * track that ends by itself is played again when one track repeats. After the last it wraps to
     * the first only when all tracks repeat; otherwise nothing changes and false is returned.
     */
    public boolean next(TrackAdvance advance) {
        int position = positionOf(currentIndex);
        // position >= 0 requires a current track, so ONE_TRACK with none current still starts at
        // the first track; returning true without moving keeps currentIndex, so the same track
        // plays again.
        if ((TrackAdvance.AUTOMATIC == advance) && (RepeatMode.ONE_TRACK == repeatMode) && (0 <= position)) {
            return true;
        }
        // With no current track, position is -1, so moveTo(0) picks the first track in play order.
        return moveTo(position + 1);
    }

    private boolean moveTo(int position) {
        int size = items.size();
        // Out-of-range positions only pass under ALL_TRACKS; an empty list always fails, which
        // also keeps the modulo below from dividing by zero.
        if ((0 == size) || (((position < 0) || (position >= size)) && (RepeatMode.ALL_TRACKS != repeatMode))) {
            return false;
        }
        // Adding size before the modulo wraps -1 to size-1 and size to 0; Java's % alone would
        // leave -1 negative.
        position = (position + size) % size;
        // In SHUFFLE the position is looked up in the shuffle order, so with order [2,0,1],
        // position 1 selects item 0.
        currentIndex = (PlaybackOrder.SHUFFLE == playbackOrder) ? shuffled().get(position) : position;
        return true;
    }

    /** The place of index in play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf gives the item's place in the shuffle, so item 1 in [2,0,1] is at position 2.
        return (PlaybackOrder.SHUFFLE == playbackOrder) ? shuffled().indexOf(index) : index;
    }

    private List<Integer> shuffled() {
        // A missing order, or one whose size no longer matches items, is rebuilt, so a change in
        // the track count reshuffles everything; a loaded order of the right size is kept.
        if ((null == shuffleOrder) || (shuffleOrder.size() != items.size())) {
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); ++i) {
                order.add(i);
            }
            Collections.shuffle(order, prepare());
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's files. status may be set
     * to CANCELLED from another thread; a cancelled load stops between tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderStatus { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * volatile so that a CANCELLED written on another thread is seen by the loading thread
         * between tracks.
         */
        public volatile LoaderStatus status = LoaderStatus.PENDING;
        /** The loaded or saved list's timestamp. */
        public long timestampMillis;

        /**
         * Set only by a load that finished without being cancelled; the Playlist(PlaylistLoader,
         * Context) constructor reads it.
         */
        private Playlist loaded;
        private final Playlist toSave;

        public PlaylistLoader() {
            toSave = null;
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            toSave = playlist;
        }

        public boolean isCancelled() {
            return LoaderStatus.CANCELLED == status;
        }

        /**
         * Reads fileName from the app's files. Throws FileNotFoundException when there is no such
         * file and IOException when it can't be read or isn't a playlist (status ERROR).
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing and leaves loaded unset.
            if (isCancelled()) {
                return;
            }
            status = LoaderStatus.RUNNING;
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                status = LoaderStatus.ERROR;
                // Rethrown unchanged, so callers can tell a missing file apart from an unreadable
                // one, which arrives as a plain IOException.
                throw e;
            }
            String text;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read before parsing and decoded as UTF-8, the encoding save
                // writes.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }

            Playlist p = new Playlist();
            try {
                JSONObject json = new JSONObject(text);
                // optString with a null fallback keeps absent keys null, and save's put of a null
                // value removes the key, so null fields survive the round trip; the enums,
                // timestampMillis and items are required.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below reports as not a playlist.
                p.type = PlaylistType.valueOf(json.getString("type"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.startIndex = json.optInt("startIndex", 0);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.timestampMillis = json.getLong("timestampMillis");
                p.description = json.optString("description", null);
                p.title = json.optString("title", null);
                p.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); ++i) {
                    if (isCancelled()) {
                        // A cancel seen partway through the list returns without touching loaded
                        // or status, so the partial list is dropped.
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    // A missing trackType reaches TrackType.parse as "", since optString without a
                    // fallback returns "".
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""),
                            t.optString("description", ""), AudioItem.TrackType.parse(t.optString("trackType")));
                    item.album = t.optString("album", "");
                    item.artist = t.optString("artist", "");
                    item.year = t.optString("year", "");
                    p.items.add(item);
                }
                // shuffleOrder is optional; without it, a SHUFFLE list builds a new order on first
                // use.
                JSONArray order = json.optJSONArray("shuffleOrder");
                for (int i = 0; (null != order) && (i < order.length()); ++i) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            } catch (JSONException | IllegalArgumentException e) {
                status = LoaderStatus.ERROR;
                // The JSON error is chained as the cause, so its detail survives in the
                // IOException.
                throw new IOException("Not a playlist: " + fileName, e);
            }

            // A cancel that arrives after the last track still prevents publishing; a list that is
            // published is always marked FINISHED.
            synchronized (this) {
                if (!isCancelled()) {
                    loaded = p;
                    timestampMillis = p.timestampMillis;
                    status = LoaderStatus.FINISHED;
                }
            }
        }

        /** Writes the playlist given to the constructor to fileName in the app's files. */
        public void save(Context context, String fileName) throws IOException {
            // save does not check for a cancel; it always runs to completion or to an IOException.
            status = LoaderStatus.RUNNING;
            Playlist p = toSave;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("type", p.type.name());
                json.put("playbackOrder", p.playbackOrder.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("startIndex", p.startIndex);
                json.put("ownerClassName", p.ownerClassName);
                json.put("timestampMillis", p.timestampMillis);
                json.put("description", p.description);
                json.put("title", p.title);
                json.put("artwork", p.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("trackType", item.trackType.name());
                    tracks.put(t);
                }
                json.put("items", tracks);
                // new JSONArray(collection) writes the Integers as numbers, which load reads back
                // with getInt.
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                text = json.toString();
            } catch (JSONException e) {
                status = LoaderStatus.ERROR;
                throw new IOException("Playlist not saved: " + fileName, e);
            }

            // The JSON is built before the file is opened, so a serialization error never
            // truncates the existing file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                status = LoaderStatus.ERROR;
                throw e;
            } finally {
                out.close();
            }
            // The timestamp and FINISHED are set only after the bytes are written and the stream
            // is closed.
            timestampMillis = p.timestampMillis;
            status = LoaderStatus.FINISHED;
        }
    }

    /**
     * Makes a playlist: from the radio screen (a context and the list's path) or, in the playlist
     * manager, from a base list's id and name plus the station arrays given to addTracks. cancel
     * may be called from another thread while tracks are added.
     */
    public static class PlaylistBuilder {

        public enum ExpanderStatus { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so that a cancel from another thread stops the addTracks loop at the next
         * track.
         */
        public volatile ExpanderStatus status = ExpanderStatus.PENDING;
        public String id;
        public String name;
        /** The list's path, which is also its id and folder when no id is given. */
        public String path;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Defaults to when the builder was created; build copies it, so it does not record when
         * the tracks were added.
         */
        public long timestampMillis = System.currentTimeMillis();
        public String description;
        public String title;
        public String artwork;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** A list owned by context's class; set path before building. */
        public PlaylistBuilder(Context context) {
            // Only the class name is kept, not the context itself.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the play mode the radio screen last stored, where it stored one. */
        public PlaylistBuilder loadSettings(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
            playbackOrder = setting(prefs, "PLAYLIST_MODE", PlaybackOrder.values(), playbackOrder);
            repeatMode = setting(prefs, "REPEAT_MODE", RepeatMode.values(), repeatMode);
            return this;
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * place in the other arrays ("" and FILE where an array is shorter). Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a builder cancelled before adding stays CANCELLED
            // and the loop below adds nothing.
            synchronized (this) {
                if (ExpanderStatus.PENDING == status) {
                    status = ExpanderStatus.RUNNING;
                }
            }
            // With 3 files but 2 titles, the third track gets the title "" and goes on through
            // parse with its own type, or null if trackTypes is also short.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        AudioItem.TrackType.parse((i < trackTypes.length) ? trackTypes[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // The id falls back to path and the name to the id's last '/' segment: with path
            // "radio/rock" and no id or name, the id is "radio/rock", the name "rock" and the
            // folder "radio/rock".
            p.id = (null != id) ? id : path;
            p.name = (null != name) ? name : lastSegment(p.id);
            p.folder = (null != path) ? path : p.id;
            p.type = type;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.timestampMillis = timestampMillis;
            p.description = description;
            p.title = title;
            p.artwork = artwork;
            // The tracks are copied into the new list, so later addTracks calls do not change a
            // list already built.
            p.items.addAll(items);
            // Called for its side effect: it fills shuffleOrder with a fresh permutation of the
            // item indexes.
            p.shuffled();
            synchronized (this) {
                // A cancelled builder still returns a list holding any tracks added before the
                // cancel, but its status stays CANCELLED so callers can tell.
                if (!isCancelled()) {
                    status = ExpanderStatus.FINISHED;
                }
            }
            return p;
        }

        public synchronized void cancel() {
            status = ExpanderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return ExpanderStatus.CANCELLED == status;
        }

        private static String lastSegment(String path) {
            // lastIndexOf gives -1 when there is no '/', so the whole path is kept.
            return (null == path) ? null : path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
