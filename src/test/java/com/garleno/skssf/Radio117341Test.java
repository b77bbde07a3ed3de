/*
 * Exercises the radio screen end to end: each test launches Radio117341 through its own RadioHost,
 * which delivers the intents the screen starts and idles the main looper. The tests then click
 * rows, menu items and buttons and check the row texts, player controls, preferences and services.
 * Intents sent to the playlist manager are tracked by action to see which steps ran. The
 * track-info tests point a station at a StationServer on a free port, which is started on first
 * use and stopped after each test.
 */
package com.garleno.skssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import station.StationServer;

/** The radio screen's jobs, each as a user does it on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio117341Test {
    /**
     * JUnit creates a new test instance for each test method, so the delivered list and the
     * services are never shared between tests.
     */
    private final RadioHost host = new RadioHost();
    /**
     * Stays null until stationAt first needs a server, and stopServer only stops a server that was
     * started.
     */
    private StationServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void stationListIsBuiltFirstThenLoaded() throws Exception {
        Radio117341 activity = host.launch();
        // On a first launch the manager gets LOAD and then EXPAND, in that order, and the built
        // list is written to Radio117341_playlist.json.
        assertEquals(List.of("com.garleno.skssf.Radio117341.PlaylistManager.action.LOAD",
                "com.garleno.skssf.Radio117341.PlaylistManager.action.EXPAND"), managerActions());
        // A fresh launch plays the first station
        assertEquals(List.of("Station One | News and talk | Playing", "Station Two | Music around the clock",
                "Station Three | Local sports"), RadioHost.rows(activity));
        assertTrue(activity.getFileStreamPath("Radio117341_playlist.json").isFile());
        assertEquals("audio_cache.dat", host.cache.currentFilename);  // the cache service is bound and switched

        host.close();
        host.delivered.clear();
        // The relaunch after the back key finds the saved list, so the manager gets LOAD and then
        // SAVE, with no EXPAND.
        activity = host.launch();
        assertEquals(List.of("com.garleno.skssf.Radio117341.PlaylistManager.action.LOAD",
                "com.garleno.skssf.Radio117341.PlaylistManager.action.SAVE"), managerActions());
        assertEquals(3, RadioHost.rows(activity).size());
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollow() throws Exception {
        Radio117341 activity = host.launch();
        // Row 1 is Station Two; pump delivers the started service intents and idles the looper
        // before the title and row states are read.
        row(activity, 1).performClick();
        host.pump();
        assertEquals("Station Two", RadioHost.text(activity, R.id.track_title));
        assertEquals("Station Two | Music around the clock | Playing", RadioHost.rows(activity).get(1));
        assertEquals("Station One | News and talk", RadioHost.rows(activity).get(0));
        assertShown(activity, R.id.pause);
        // Letting 3.5 s pass on the main looper shows 0:03, in whole seconds with the half second
        // dropped.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", RadioHost.text(activity, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertShown(activity, R.id.play);
        assertEquals("Station Two | Music around the clock | Paused", RadioHost.rows(activity).get(1));

        // Stop clears the title and resets the time, and play comes back just as it does after
        // pause.
        activity.findViewById(R.id.stop).performClick();
        host.pump();
        assertEquals("", RadioHost.text(activity, R.id.track_title));
        assertEquals("0:00", RadioHost.text(activity, R.id.time_current));
        assertShown(activity, R.id.play);
    }

    @Test
    public void optionsMenuRefreshShareStopAndCurrentTrack() throws Exception {
        Radio117341 activity = host.launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        host.delivered.clear();
        // Selecting refresh expands its action view as a busy sign, which collapses once pump has
        // delivered the manager's EXPAND.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.pump();
        assertTrue(managerActions().contains("com.garleno.skssf.Radio117341.PlaylistManager.action.EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, RadioHost.rows(activity).size());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station One http://localhost:8117/one/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        // The menu's stop reaches the AudioService instance that RadioHost serves, so that
        // service's state can be checked directly.
        assertTrue(host.audio.isStopped());
        assertEquals("", RadioHost.text(activity, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With playback stopped there is no current track to go to, so only a toast appears.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // The other top-level screen is offered for navigation
        MenuItem news = menu.findItem(AndromoActivity.NAVIGATION_ITEM_BASE);
        assertEquals("News", String.valueOf(news.getTitle()));
        assertTrue(activity.onOptionsItemSelected(news));
        assertEquals(Rss31969.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        Radio117341 activity = host.launch();
        SharedPreferences prefs = activity.getSharedPreferences("com.garleno.skssf.AudioActivity", Context.MODE_PRIVATE);
        // Each step is a menu id name, the preference key that menu item writes and the value
        // expected there, applied in order.
        String[][] steps = {{"shuffle_mode_on", "PLAYLIST_MODE", "SHUFFLE"}, {"shuffle_mode_off", "PLAYLIST_MODE", "SEQUENTIAL"},
                {"repeat_mode_single", "REPEAT_MODE", "ONE_TRACK"}, {"repeat_mode_all", "REPEAT_MODE", "ALL_TRACKS"},
                {"repeat_mode_off", "REPEAT_MODE", "OFF"}};
        for (String[] step : steps) {
            // Menu ids are looked up by resource name, so the table holds plain strings, and the
            // id name also serves as the assertion message.
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step[0], "id", activity.getPackageName()));
            assertEquals(step[0], step[2], prefs.getString(step[1], null));
        }
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The menu choices also change the live playlist in AudioService, not only the stored
        // preferences.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        // The indicators step on from the mode in force.
        View shuffle = new View(activity), repeat = new View(activity);
        shuffle.setId(R.id.indicator_shuffle);
        repeat.setId(R.id.indicator_repeat);
        // Views carrying only the indicators' ids are enough for onClick here; from SHUFFLE the
        // shuffle indicator steps to SEQUENTIAL, and from ALL_TRACKS the repeat indicator steps to
        // OFF.
        activity.onClick(shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        activity.onClick(repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStationStatusPage() throws Exception {
        Radio117341 activity = host.launch();
        // Station One now streams from the test's server at /one/stream, whose status page fills
        // the dialog read below.
        stationAt(activity, 0, "/one/stream");
        contextItem(activity, 0, "Track info");
        // The status page is read in the background, so waitFor pumps with real sleeps until the
        // task has cleared and the dialog is up.
        host.waitFor(() -> activity.currentTask == null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && activity.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Station One\n\none live", RadioHost.text(info, R.id.title_text));
        assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                RadioHost.text(info, R.id.shoutcast_text));
        assertEquals("News and talk", RadioHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        contextItem(activity, 0, "Share");
        // The share now carries the address that stationAt set, read back from the playlist item.
        assertEquals("Listening to Station One " + host.audio.getPlaylist().getItem(0).uri,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failingStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Radio117341 activity = host.launch();
        // Reading the status page fails at this path, so the dialog falls back to the station's
        // title and description.
        String uri = stationAt(activity, 1, "/two/gone/stream");
        contextItem(activity, 1, "Track info");
        host.waitFor(() -> activity.currentTask == null && activity.showingTrackInfo
                && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Station Two", RadioHost.text(info, R.id.title_text));
        assertEquals("Music around the clock", RadioHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(uri, activity.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        activity.showingTrackInfo = false;

        // Showing the dialog again runs no onPrepareDialog here, so only the fetch is checked.
        contextItem(activity, 1, "Track info");
        // Asking again for an address that has already failed starts no task, and lastBadHtml
        // keeps that address.
        assertNull("asked again", activity.currentTask);
        assertEquals(uri, activity.lastBadHtml);
    }

    /** Points station index at path on a station server of its own (the stations name port 8117). */
    private String stationAt(Radio117341 activity, int index, String path) throws Exception {
        if (server == null) {
            // Port 0 gives the server a free port, which getPort reports when the station address
            // is built.
            server = new StationServer(0, new File("stubs/station/feed.xml"));
            server.start();
        }
        // The adapter's item is changed in place, so later actions on that row use the new
        // address.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
        item.uri = "http://127.0.0.1:" + server.getPort() + path;
        return item.uri;
    }

    /** Long-presses the row and picks the context menu item titled title. */
    private void contextItem(Radio117341 activity, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder as a long press would, without showing anything.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The item is handed to the activity's menu dispatch with the context-menu
                // feature, as a real selection would be.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private static View row(Radio117341 activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertShown(Radio117341 activity, int button) {
        // Play and pause share a slot, so the expected button must be visible and the other one
        // gone.
        int other = (button == R.id.play) ? R.id.pause : R.id.play;
        assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(other).getVisibility());
    }

    private List<String> managerActions() {
        // Intents without an action are skipped, and only those for the playlist manager are kept,
        // in delivery order.
        return host.delivered.stream().filter(a -> a != null && a.contains("PlaylistManager")).toList();
    }
}
