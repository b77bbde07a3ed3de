/*
 * Runs the playlist manager's LOAD, EXPAND, SAVE and CANCEL requests straight through
 * onHandleIntent and reports each broadcast as its action suffix and STATUS extra. The loaded
 * playlist is static state on the manager, so setUp clears it, and expand() seeds it with the
 * empty automatic base list that EXPAND fills from the station resource arrays. Files written
 * during a test stay in storage, so a LOAD after EXPAND or SAVE reads what was written.
 */
package com.garleno.skssf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager run as the radio screen runs it: LOAD, EXPAND, SAVE. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PM = "com.garleno.skssf.Radio117341.PlaylistManager.";
    static final String X = "com.garleno.skssf.PlaylistManager.extra.";
    static final String FILE = "Radio117341_playlist.json";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test, so it is reset before each one.
        Radio117341_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent request(String action) {
        Intent intent = new Intent(PM + "action." + action, null, app, Radio117341_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    /** Runs one request on a new manager and returns "BROADCAST STATUS" for each broadcast sent. */
    private List<String> run(Intent intent) {
        return run(Robolectric.buildService(Radio117341_PlaylistManager.class, intent).create().get(), intent);
    }

    private List<String> run(Radio117341_PlaylistManager manager, Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (Intent i : received) {
            // E.g. PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND"; a missing STATUS prints null.
            out.add(i.getAction().substring((PM + "broadcast.").length()) + " " + i.getStringExtra(X + "STATUS"));
        }
        return out;
    }

    private Intent load(long maxAge) {
        Intent intent = request("LOAD");
        // 86400000 ms is one day; load(0) is used too, and the second test's comment gives
        // createLoadIntent's 0 as taking a list of any age.
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** What Radio117341.startPlaylistExpansion sends: an empty base list, then EXPAND. */
    private Intent expand() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.path = "Radio117341/radio_playlist_1";
        b.type = Playlist.PlaylistType.AUTOMATIC;
        Radio117341_PlaylistManager.setLoadedPlaylist(b.build());
        Intent intent = request("EXPAND");
        intent.putExtra(X + "FILES_RES_ID", R.array.Radio117341_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Radio117341_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio117341_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio117341_track_types);
        // Asks EXPAND to save its result, which adds the PLAYLIST_SAVED broadcast.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void firstStartExpandsAndSavesTheStationsAndTheNextStartLoadsThem() {
        assertTrue(Playlist.isExpandable(app));
        // No file exists yet, so the first load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(86400000L)));
        // The audio service plays an older copy of the list: it is handed the expanded one.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // This service holds a list with the same id but another name, and after the expansion it
        // holds the expanded list itself.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("Radio117341/radio_playlist_1", "old").build());

        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expand()));
        assertEquals("Radio117341/radio_playlist_1", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Radio117341_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();

        Radio117341_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED null"), run(load(86400000L)));
        Playlist loaded = Radio117341_PlaylistManager.getLoadedPlaylist();
        // The reloaded list is a new object with equal items, every track a live stream and the
        // uris in resource order.
        assertTrue(loaded != expanded && loaded.isSameList(expanded));
        assertEquals(expanded.items, loaded.items);
        String[] uris = new String[loaded.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = loaded.getItemUri(i);
            assertTrue(loaded.getItem(i).trackType.isLiveStream());
        }
        assertArrayEquals(app.getResources().getStringArray(R.array.Radio117341_track_files), uris);
    }

    @Test
    public void staleUnreadableMissingAndCancelledPlaylistsAreReported() throws Exception {
        run(expand());
        Playlist old = Radio117341_PlaylistManager.getLoadedPlaylist();
        // Backdating the list two days and saving it makes a load with a one-day limit report
        // STALE.
        old.timestampMillis = System.currentTimeMillis() - 2 * 86400000L;
        assertEquals(List.of("PLAYLIST_SAVED null"), run(request("SAVE")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(86400000L)));
        // createLoadIntent's max age 0 takes a list of any age, with the play mode last chosen.
        app.getSharedPreferences("com.garleno.skssf.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        assertEquals(List.of("PLAYLIST_LOADED null"), run(Radio117341_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Radio117341_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The shuffle order survives the save and reload, along with the modes taken from the
        // preferences.
        assertEquals(old.shuffleOrder, loaded.shuffleOrder);

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON makes the next load fail with ERROR_LOADING.
            out.write("{\"id\": \"cut off".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));

        Radio117341_PlaylistManager.setLoadedPlaylist(null);
        // Saving with no loaded list reports ERROR_SAVING and names the file.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(request("SAVE")));
        assertEquals(FILE, received.get(0).getStringExtra(X + "FILENAME"));

        Intent cancel = request("CANCEL");
        Radio117341_PlaylistManager manager = Robolectric.buildService(Radio117341_PlaylistManager.class, cancel).create().get();
        // After a CANCEL delivered through onStartCommand, the same manager answers its next
        // EXPAND with CANCELLED_EXPANDING.
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(manager, expand()));
    }
}
