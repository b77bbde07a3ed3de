/*
 * Drives the audio playback service through the intents the radio screen sends, with Robolectric's
 * shadow media player standing in for real streams. setUp gives every station resource a 10-second
 * stream, builds the station playlist, binds the service and hands it the list. A receiver records
 * each playback broadcast as its action suffix followed by its state, text, error or seek extras.
 * send delivers one action, idles the main looper and returns the broadcasts it produced, so tests
 * compare exact event sequences.
 */
package com.garleno.skssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven with the intents the radio screen sends, under the shadow media player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String B = "com.garleno.skssf.broadcast.";
    static final String X = "com.garleno.skssf.extra.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        String[] files = app.getResources().getStringArray(R.array.Radio117341_track_files);
        for (String uri : files) {
            // Each station plays for 10 s before its stream ends.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(10000, 0));
        }
        // The id and name set here are reused by sameList in the third test, which is what makes
        // that list count as the same list.
        playlist = new Playlist.PlaylistBuilder("Radio117341/radio_playlist_1", "radio_playlist_1")
                .addTracks(files, app.getResources().getStringArray(R.array.Radio117341_track_titles),
                        app.getResources().getStringArray(R.array.Radio117341_track_descriptions),
                        app.getResources().getStringArray(R.array.Radio117341_track_types))
                .build();

        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        for (String a : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // E.g. STATE_CHANGED with STATE Playing is recorded as "STATE_CHANGED Playing",
                // and POSITION_CHANGED with SEEK_POSITION 3000 as "POSITION_CHANGED 3000".
                String e = i.getAction().substring(B.length());
                for (String x : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (i.hasExtra(X + x)) {
                        e += " " + i.getStringExtra(X + x);
                    }
                }
                if (i.hasExtra(X + "SEEK_POSITION")) {
                    e += " " + i.getIntExtra(X + "SEEK_POSITION", -2);
                }
                events.add(e);
            }
        }, filter);

        // As Radio117341.onStart binds and onServiceConnected hands over its list.
        Intent bind = new Intent("com.garleno.skssf.audio.action.START", null, app, AudioService.class);
        bind.putExtra(X + "PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // onBind's binder holds the service through serviceRef, and the test drives that instance
        // as a bound screen would.
        service = (AudioService) ((LocalBinder) created.onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        service.setAutoStart(false);
    }

    /** Sends action with the extras playTrackAt / onClick put on it and returns the broadcasts. */
    private List<String> send(String action, int trackIndex) {
        events.clear();
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 leaves TRACK_INDEX off the intent, as next, pause and stop send it; -1 and above are
        // put on the intent.
        if (trackIndex >= -1) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the broadcasts posted to the main looper before the events are copied out.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(events);
    }

    @Test
    public void playsNextPausesResumesAndStops() {
        // Playing index 0 broadcasts the track change, the title, Preparing, Playing and position
        // 0, and puts the service in the foreground.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Station One", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), send(service.getPlayAction(), 0));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Station Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), send(service.getNextAction(), -2));
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        // Advancing the clock 3000 ms moves the shadow player's position, so pause reports 3000
        // and resuming keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 3000"), send(service.getPauseAction(), -2));
        assertTrue(service.isPaused() && service.isActive());
        // The play button sends the list's current index: the paused station resumes.
        assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), playlist.getCurrentIndex()));
        assertEquals(3000, service.getPosition());

        // Stop sets the position to -1 and also writes Stopped into the playlist's playerState.
        assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction(), -2));
        assertTrue(service.isStopped() && !service.isActive());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void streamEndsFollowTheRepeatModeAndFailuresAreReported() {
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        events.clear();
        // When index 2's 10-second stream ends under ALL_TRACKS, playback moves to index 0, and
        // the second broadcast carries its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals("NOW_PLAYING_TEXT_CHANGED Station One", events.get(1));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // ONE_TRACK replays index 0 when it ends, so the same title comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals("NOW_PLAYING_TEXT_CHANGED Station One", events.get(1));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // With OFF, the end of index 2 only stops playback.
        assertEquals(List.of("STATE_CHANGED Stopped"), events);

        // Station One's stream breaks off after 1 s: stopped first, then the error is shown.
        MediaInfo broken = new MediaInfo(10000, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(0)), broken);
        send(service.getPlayAction(), 0);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Station One"), events);

        // With no playlist, play broadcasts an error and the service stays inactive.
        service.setPlaylist(null);
        assertEquals(List.of("ERROR There is no playlist"), send(service.getPlayAction(), 0));
        assertFalse(service.isActive());
    }

    @Test
    public void theManagersNewListIsTakenOnlyWhenItIsTheSameList() {
        send(service.getPlayAction(), 1);
        // The same id and name with the tracks reversed replaces the playing list, and the current
        // uri keeps its place at index 1 along with the Playing state; next then follows the new
        // order to sameList's index 2.
        Playlist sameList = new Playlist.PlaylistBuilder(playlist.id, playlist.name)
                .addTracks(new String[] {playlist.getItemUri(2), playlist.getItemUri(1), playlist.getItemUri(0)},
                        new String[0], new String[0], new String[0]).build();
        AudioService.onPlaylistLoaded(sameList);
        // A list with another id is ignored.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("other", "other").addTracks(
                new String[] {playlist.getItemUri(0)}, new String[0], new String[0], new String[0]).build());
        // The same list with no tracks is left alone.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(playlist.id, playlist.name).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(sameList, service.getPlaylist());
        assertEquals(1, sameList.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, sameList.playerState);
        send(service.getNextAction(), -2);
        assertSame(sameList.getItem(2), service.getCurrentItem());

        // Started after a download without the screen: the list is loaded first, then played.
        send(service.getStopAction(), -2);
        service.setPlaylist(null);
        Intent load = Radio117341_PlaylistManager.createLoadIntent(app, "Radio117341_playlist.json");
        Intent play = new Intent("com.garleno.skssf.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 2);
        play.putExtra(X + "PLAYLIST_ID", playlist.id);
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        // With no list set, the PLAY intent's id and pending load intent make the service start
        // the load first; index 2 plays once onPlaylistLoaded delivers the list.
        service.onStartCommand(play, 0, 2);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(2), service.getCurrentItem());
    }
}
