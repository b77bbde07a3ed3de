/*
 * Owns one MediaPlayer and drives it through a small state machine. startItem resets the player
 * and moves to Preparing, onPrepared starts it as Playing, and pause moves it to Paused. stop or a
 * failure releases the player and returns to Stopped. Commands arrive as start intents. The
 * playlist is handed in by setPlaylist or, from the playlist manager's worker thread, through the
 * static hooks, which post to the main thread. Every state change is copied into
 * playlist.playerState and broadcast locally, and a started track keeps the service in the
 * foreground with a notification.
 */
package com.garleno.skssf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind to it (the binder gives the service
 * itself) and start it with the play, pause, stop, previous and next actions; it tells them what
 * happens through local broadcasts under "com.garleno.skssf.broadcast.". Runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra and read back with valueOf. */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PREFIX = "com.garleno.skssf.audio.action.";
    private static final String BROADCAST_PREFIX = "com.garleno.skssf.broadcast.";
    private static final String EXTRA_PREFIX = "com.garleno.skssf.extra.";
    private static final String CHANNEL_ID = "com.garleno.skssf.audio.PLAYBACK";
    private static final int NOTIFICATION_ID = 117341;

    /** The service while it exists, for the playlist manager's hooks. Main thread only. */
    private static AudioService instance;

    /** The client's player type, sent back with each state change. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Play once the playlist manager hands over the list (see onPlaylistLoaded). */
    private boolean autoStart;
    /**
     * Id of the list a PLAY is waiting for, and the track index it asked for. The id is cleared
     * once that list is taken.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (this == instance) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // A new binder for each bind, giving clients direct access to this service object.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // -1 when absent, which play turns into the list's start track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);

            if (getPlayAction().equals(action)) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // The load intent is used only while no list is held. With a list, play runs at
                // once even if the intent is supplied.
                if ((null == playlist) && (null != loadIntent)) {
                    // Started without the radio screen (after a download): the list is loaded
                    // first and played when the manager hands it over.
                    pendingPlaylistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                    pendingIndex = index;
                    autoStart = true;
                    try {
                        // The list comes back later through onPlaylistLoaded and is handled in
                        // takePlaylist.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                } else {
                    play(index);
                }
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Nothing happens when there is no list or when previous() or next() reports no
                // move.
                if ((null != playlist) && playlist.previous()) {
                    startItem(playlist.getCurrentItem());
                }
            } else if (getNextAction().equals(action)) {
                if ((null != playlist) && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                    startItem(playlist.getCurrentItem());
                }
            }
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent,
        // so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** The playlist manager has loaded a list (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The playlist manager has expanded a list (called on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newList) {
        // instance is main-thread only, so the check and the hand-over run on the main looper. If
        // the service is destroyed before the posted task runs, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((null != instance) && (null != newList)) {
                    instance.takePlaylist(newList);
                }
            }
        });
    }

    /**
     * Takes a new instance of the list being played, keeping the current track selected, or the
     * list a PLAY is waiting for, which then starts if autoStart still holds. A list with no
     * tracks (the base an EXPAND starts from) is left alone.
     */
    private void takePlaylist(Playlist newList) {
        boolean pending = (null == playlist) && (null != pendingPlaylistId) && pendingPlaylistId.equals(newList.id);
        // A list is taken only when a PLAY is waiting for it or it is the same list as the one
        // held.
        if ((!pending && !newList.isSameList(playlist)) || (0 == newList.size())) {
            return;
        }
        // Reselects the playing track in the new instance by uri, so previous and next continue
        // from it. If the track is absent, the new list keeps its own index.
        for (int j = 0; (null != currentItem) && (j < newList.size()); ++j) {
            if (AudioItem.isSame(currentItem, newList.getItem(j))) {
                newList.setCurrentIndex(j);
                break;
            }
        }
        setPlaylist(newList);
        pendingPlaylistId = null;
        // A client's setAutoStart(false) before the list arrives turns the waiting PLAY into a
        // plain load.
        if (pending && autoStart) {
            autoStart = false;
            play(pendingIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (null != playlist) {
            // The new list learns the current state at once, because setState updates only the
            // list held at that time.
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return (null != playlist) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Preparing counts as playing: the track has been asked for and will start by itself. */
    public boolean isPlaying() {
        return (PlaybackState.Playing == state) || (PlaybackState.Preparing == state);
    }

    public boolean isPaused() {
        return PlaybackState.Paused == state;
    }

    public boolean isStopped() {
        return PlaybackState.Stopped == state;
    }

    public boolean isActive() {
        return PlaybackState.Stopped != state;
    }

    /** Whether the active track comes over the network rather than from a file. */
    public boolean isStreaming() {
        // A live stream counts whatever its uri; other items count by their http or https prefix.
        return isActive() && (null != currentItem) && (currentItem.isUrl() || currentItem.trackType.isLiveStream());
    }

    /** The position in the track in milliseconds, -1 while nothing is playing or paused. */
    public int getPosition() {
        boolean started = (PlaybackState.Playing == state) || (PlaybackState.Paused == state);
        // Preparing is left out because a player that is not yet prepared has no valid position.
        return started ? player.getCurrentPosition() : -1;
    }

    /** Back to the start of the playing or paused track. */
    public void resetPosition() {
        if ((PlaybackState.Playing == state) || (PlaybackState.Paused == state)) {
            player.seekTo(0);
            broadcastPosition();
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Plays the list's track at index (the list's start track when index is not valid). A paused
     * track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if ((null == playlist) || (0 == playlist.size())) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For a list of 5 with index -1 and startIndex 7, neither is valid and track 0 plays;
            // with startIndex 2, track 2 plays.
            index = playlist.isValidIndex(playlist.startIndex) ? playlist.startIndex : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Tracks are compared with isSame, so a PLAY for the track already playing or preparing
        // does not restart it.
        if (isActive() && AudioItem.isSame(item, currentItem)) {
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(item);
    }

    /** Starts preparing item: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, then Preparing. */
    private void startItem(AudioItem item) {
        currentItem = item;
        // The uri is used when the title is null or empty, and this text also titles the
        // notification.
        nowPlayingText = ((null != item.title) && !item.title.isEmpty()) ? item.title : item.uri;
        if (null == player) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a used player to its idle state, the only state in which setDataSource
            // is allowed.
            player.reset();
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(text);
        setState(PlaybackState.Preparing);
        // Called for each track, so the notification's title follows the now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
        try {
            player.setDataSource(item.uri);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A data source the player rejects at once ends playback in the same way as an
            // asynchronous error.
            failed();
        }
    }

    private void pause() {
        // Acts only while Playing, so a pause during Preparing is ignored and the track still
        // starts once prepared.
        if (PlaybackState.Playing == state) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    /** The track has ended: on to the next by the list's order and repeat mode, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((null != playlist) && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error, so the stop does not clear the message on screen. */
    private void failed() {
        stop();
        broadcastError(getString(R.string.audio_error_playing, nowPlayingText));
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (null != playlist) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // Sent as -1 when the state is neither Playing nor Paused.
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** A plain ongoing notification with the track's title that opens the app. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs on every notification build; creating a channel that already exists only
            // updates its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null != open) {
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }
}
