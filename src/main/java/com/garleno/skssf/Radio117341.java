/*
 * Runs a screen that lists radio tracks, controls their playback through a bound AudioService, and
 * keeps an AudioCacheService's per-track download state in step with the files on storage.
 * Playback commands go to the service as started intents, and the service reports back through
 * local broadcasts that AudioServiceReceiver turns into button, title, time and seek-bar changes.
 * The playlist either comes from Radio117341_PlaylistManager (load or expand, answered by
 * PlaylistManagerReceiver) or is built directly in onCreate, and both the activity and the service
 * can hold it, so many paths first check isSameList before touching shared state. Services and
 * receivers are bound and registered in onStart and released in onStop. Track-info, share,
 * ringtone and cache actions come from the per-item context menu, and the track-info dialog state
 * is saved and restored across recreation.
 */
package com.garleno.skssf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to handle streaming radio via AudioService.
 */
public class Radio117341 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    // Context menu group for the track information item
    private static final int REQUEST_SHOW_TRACK_INFO = 6;

    /**
     * These three values serve twice: as context-menu group ids in onCreateItemContextMenu and
     * onContextItemSelected, and as the permission request codes that prepareAudioSetting passes
     * on and onRequestPermissionsResult switches on, so they must stay distinct from each other
     * and from the other group ids (4 and 11 to 19).
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate id space from the request codes above, so equal values do not clash.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

    /**
     * Name of the private preferences file where setShuffleMode and setRepeatMode store the chosen
     * modes under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private static final String PREFS_NAME = "com.garleno.skssf.AudioActivity";

    /**
     * -1 means no accent chosen yet; onCreate then replaces it with the app default, and it is
     * passed to AppUtils.getAppName when building share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private int toolbarAccent = -536870913;
    private int toolbarTint = -536870913;

    /**
     * serviceBound turns true only in audioConnection.onServiceConnected, while bindRequested
     * turns true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the ringtone, notification and alarm entries in the item context menu and the matching
     * handlers in onContextItemSelected; share is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Set from the binder in audioConnection and nulled only in onDestroy, so after onStop it can
     * still point at the service while serviceBound is false; playTrackAt relies on that to
     * rebind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Vertical scroll of the track-info description, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text written by setTrackTitle, kept so it survives recreation and so the Stopped and
     * now-playing handlers can tell whether a track-specific title is showing instead of the
     * no_track text.
     */
    private String statusText;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist the screen shows; when the service plays the same list, audioConnection and the
     * playlist receiver may swap this for the service's own object so both share one instance.
     */
    private Playlist playlist;
    /**
     * Track whose information the progress dialog is fetching; saved as a parcelable so a
     * recreated activity reopens the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    private AudioCacheApi pendingInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private boolean playlistExpandable;

    /**
     * Phase of the paused-time blinker: each blinker run shows or hides the time view according to
     * this flag and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so its posts run on the main thread; used to move dialog work off
     * the metadata callbacks.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheTask;

    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh menu item, progressWhenReady records that its spinner was
     * requested before the menu existed, and both are saved across recreation.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * refreshTrackList or audioConnection, whichever has both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    private int pendingRequestCode = -1;
    /**
     * Set before a permission or settings request so the answer can resume the action; despite its
     * name it holds the playlist index of the chosen track, which setAsSound reads as an index.
     * Both reset to -1 when the request ends.
     */
    private int pendingRingtoneType = -1;

    /**
     * Texts shown by the track-info dialog; they are filled by showTrackInfo and
     * updateTrackInfoLabel, read by onPrepareDialog and saved in onSaveInstanceState so a
     * recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * True only for a fresh launch that did not come from a notification; makes the first track
     * play once the playlist and service are both ready.
     */
    private boolean startPlayOnReady;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    LoaderTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; volatile because it is
     * written from the fetch callback and read on the main thread, and isNewBadHtml compares
     * against it to skip fetching that stream again.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * rather than stacking new ones.
     */
    private Toast toast = null;

    private static String getAnalyticsEventName() {
        // Yields "radio_event"; called only to compute analytics details that are not sent.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: the title followed by a bracketed list of whichever of
     * album, artist and year are non-empty, then the uri for url items, all passed into the
     * listening_to string. For title "Song", album "A", no artist and year "1999" the inner text
     * is "Song (A, 1999)". With no title the uri alone is used, and with neither the format gets
     * an empty argument.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String name = item.title;

            if ((name != null) && (0 < name.length())) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (0 < album.length()));
                boolean hasArtist = ((artist != null) && (0 < artist.length()));
                boolean hasYear = ((year != null) && (0 < year.length()));

                // The brackets are added only when at least one detail exists, so a bare title
                // gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";

                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }

                    } else {
                        if (hasArtist) {
                            name += artist;

                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }

                    name += ")";
                }

                // Url items also show their address; a space separates it from the title, which is
                // never empty on this branch.
                if (item.isUrl()) {
                    if (0 < name.length()) {
                        name += " ";
                    }

                    name += item.uri;
                }

                label = name;
            } else {
                String fileName = item.uri;

                if ((fileName != null) && (0 < fileName.length())) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound, after write-settings access: makes sure external storage
     * write permission is held, then calls setAsSound. The request code and the track index in
     * ringtoneType are stored first because the permission dialog and the system request answer
     * asynchronously, through the dialog listeners or onRequestPermissionsResult.
     */
    private void prepareAudioSetting(int ringtoneRequestCode, int ringtoneType) {
        pendingRequestCode = ringtoneRequestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive retries the system permission request with the stored
                                // request code; any other button drops the pending action so a
                                // later answer cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio117341.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending info
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                // Shows the rationale first; the system request happens only if the user confirms
                // in this dialog.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneRequestCode);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission already exists
            switch (ringtoneRequestCode) {
                // Maps the request code to the RingtoneManager type; ringtoneType here carries the
                // track index that setAsSound looks up.
                case REQUEST_SET_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending info
            pendingRequestCode = -1;
            // Cleared here because no asynchronous answer will follow when permission was already
            // held.
            pendingRingtoneType = -1;
        }
    }

    /**
     * Ends a track-info fetch: clears the task and pending item, then on the main thread closes
     * the progress dialog, fills the dialog fields and shows the info dialog. Metadata that is
     * null or the shared empty instance (compared by reference) leaves only the track title;
     * otherwise a non-empty stream title is appended after a blank line and the listener and
     * bitrate figures go into the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        currentTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";

                    if ((null != info) && (TrackMetadata.empty() != info)) {
                        String newLine = System.getProperty("line.separator");

                        if (0 < info.getStreamTitle().length()) {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status non-zero shows the online string, zero the offline one; each
                        // figure goes on its own line using the platform line separator.
                        shoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // and no values from a previous track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Shows the metadata fetched for item (Radio117341_StreamMetadataListener). */
    static void showTrackInfo(Radio117341 radio, AudioItem item, TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /** Closes the "getting track info" progress dialog. */
    static void hideLoadingDialog(Radio117341 radio) {
        radio.removeDialog(DIALOG_GET_TRACK_INFO);
    }

    /** Puts trackInfoTitle in the info dialog's title once the dialog exists; showDialog fills the rest. */
    static void updateTrackInfoLabel(Radio117341 radio) {
        // trackInfoView exists only after the info dialog has been created once in onCreateDialog,
        // so the call does nothing before that.
        if (null != radio.trackInfoView) {
            ((TextView) radio.trackInfoView.findViewById(R.id.title_text)).setText(radio.trackInfoTitle);
        }
    }

    /** The info dialog about to be shown starts scrolled to the top. */
    static void resetTrackInfoState(Radio117341 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies the order to both the screen's playlist and the service's, which can be separate
     * objects, persists it with a synchronous commit, and shows the message only when it is
     * non-empty, so the menu handlers pass null to change it silently.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder order, String toastMessage) {
        if (null != playlist) {
            playlist.playbackOrder = order;
        }

        Playlist p = null;

        if (null != audioService) {
            p = audioService.getPlaylist();
        }

        if (null != p) {
            p.playbackOrder = order;
        }

        SharedPreferences savedState =
                Radio117341.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != savedState) {
            SharedPreferences.Editor settings = savedState.edit();

            if (null != settings) {
                settings.putString("PLAYLIST_MODE", order.name());
                settings.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode instead of
     * a direct field write.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences savedState =
                Radio117341.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != savedState) {
            SharedPreferences.Editor settings = savedState.edit();

            if (null != settings) {
                settings.putString("REPEAT_MODE", mode.name());
                settings.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this screen's list, so playback of another list leaves the play button visible. GONE
     * rather than INVISIBLE lets the visible button take the freed space.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistPlaying());


        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the one last recorded as failing, so a stream whose
     * metadata fetch returned null is not fetched again until a different one fails or one
     * succeeds.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings: explains the need,
     * then opens the system write-settings screen for this package. onActivityResult matches
     * request code 50, checks access again and resumes prepareAudioSetting with the stored pending
     * values.
     */
    private void requestSettingsPermission(final int ringtoneRequestCode, final int type) {
        pendingRequestCode = ringtoneRequestCode;
        pendingRingtoneType = type;

        // Explain to the user why the system settings screen is opened
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garleno.skssf"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending info
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private void showToast(String message) {
        if ((message != null) && (0 < message.length())) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * -1 means no colour was supplied, so the accent is taken from the theme referenced by
     * toolbar_theme when that attribute resolves; otherwise the supplied colour is used. The
     * accent then colours the play, pause and stop icons (SRC_IN keeps each icon's shape and
     * replaces its colour) and the title and time texts.
     */
    private void applyToolbarColor(int defaultColor) {
        if (-1 == defaultColor) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (0 != theme) {
                toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            toolbarAccent = defaultColor;
        }

        toolbarTint = toolbarAccent;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (0 != theme) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.wrapTheme(this, theme),
                    toolbarAccent);
        }

        ImageView playView = findViewById(R.id.play);

        if (null != playView) {
            playView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (null != pauseView) {
            pauseView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (null != titleView) {
            titleView.setTextColor(toolbarAccent);
        }

        TextView timeView = findViewById(R.id.time_current);

        if (null != timeView) {
            timeView.setTextColor(toolbarAccent);
        }

        ImageView stopView = findViewById(R.id.stop);

        if (null != stopView) {
            stopView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that storage is mounted for writing, a playlist exists, the index is valid,
     * the track is not a live stream, and either the device has phone service or the type is not a
     * ringtone; each failure shows its own toast. On success SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (null != item) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.garleno.skssf.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.garleno.skssf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.garleno.skssf.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svc);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as the RecyclerView no-position value of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics event details (computed, not sent)
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the text before writing it to the view, so the value is kept even when the title view
     * cannot be found yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts playback at the
     * position through a started intent. trackTitleView is nulled so updatePlaybackUi, which sets
     * the title only when that view is null, writes the new now-playing text. When the connection
     * was released by onStop, both services are bound again and the connection callback refreshes
     * the UI.
     */
    private void playTrackAt(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        // Assumes recyclerView was set in onCreate; an adapter without an item at this position
        // skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio117341.this, audioService.getClass());
            intent.putExtra("com.garleno.skssf.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();

            // Play resumes the playlist's current index, or 0 without a playlist, on the service.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio117341.this, audioService.getClass());
                    intent.putExtra("com.garleno.skssf.extra.TRACK_INDEX",
                            (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garleno.skssf.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics event details (computed, not sent)
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio117341.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio117341.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // screen's playlist cursor moves and the list is redrawn to show the new
                // selection.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio117341.this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio117341.this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders; any order other than sequential switches back to
                // sequential.
                if (Playlist.PlaybackOrder.SEQUENTIAL == getPlaybackOrder()) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
                // starts from OFF.
                final Playlist.RepeatMode mode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs once the audio service is bound. It refreshes the controls, starts the blinker if the
     * service is paused on this list, and then reconciles playlists: when the service holds a
     * non-empty list that is the same list, the screen adopts the service's object so both share
     * one; when the service holds none or an empty one, it receives the screen's list. A different
     * non-empty list is left playing untouched. Finally any autoplay request is carried out once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing this list
            updatePlaybackUi();

            // Start the blinker if paused
            if ((null != audioService) && isPlaylistPlaying()) {
                if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                    // Checking running keeps a second delayed post from doubling the blink rate.
                    if ((null != blinker) && !blinker.running) {
                        blinker.handler.postDelayed(blinker.task, blinker.interval);
                        blinker.running = true;
                    }
                }
            }

            if ((null != playlist) && (null != audioService)) {

                // Retrieve playlist from service
                Playlist p = audioService.getPlaylist();

                if ((null != p) && (0 != p.size())) {
                    if (playlist.isSameList(p)) {
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track index from the intent wins over the plain start-on-ready request, and
                // both flags are cleared so neither fires again from refreshTrackList.
                if (0 <= autoPlayTrack) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnReady = false;
                } else if (startPlayOnReady) {
                    playTrackAt(0);
                    startPlayOnReady = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound. It makes the shared cache file current, saving and
     * closing any other cache first; asks AudioCacheLoader to merge and delete the screen's own
     * older cache unless the cache service's preferences already mark it as not found or it is the
     * current cache; and then starts CacheSyncTask, which needs this service to exist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache, saving and closing any other cache in use
            String sharedCacheName = "audio_cache.dat";

            if (0 < sharedCacheName.length()) {
                if (null != audioCacheService.cacheMap) {
                    // Nothing changes when the shared cache is already current; with no current
                    // file it is selected directly, otherwise the open one is saved and closed
                    // before switching.
                    if (!sharedCacheName.equals(audioCacheService.currentFilename)) {
                        if ((null == audioCacheService.currentFilename) ||
                                (audioCacheService.currentFilename.length() <= 0)) {
                            audioCacheService.selectCache(sharedCacheName, true);
                        } else {
                            audioCacheService.saveFile(
                                    audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.selectCache(sharedCacheName, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(sharedCacheName, false);
                }
            }

            // Check if the legacy cache needs merging, and delete it
            String cacheName = "Radio117341_cache.dat";

            if (0 < cacheName.length()) {
                boolean notFound = false;

                if (0 < cacheName.length()) {
                    SharedPreferences savedState = audioCacheService.getSharedPreferences(
                            "AudioCacheService", Context.MODE_PRIVATE);

                    if (savedState != null) {
                        // The flag is read from the cache service's own preferences file, under
                        // "notfound_" plus the cache file name.
                        notFound = savedState.getBoolean(
                                "notfound_" + cacheName, false);
                    }
                }

                if (!notFound) {
                    if (!cacheName.equals(audioCacheService.currentFilename)) {
                        // Instruct loader service to merge and delete cache
                        Intent svc = new Intent(audioCacheService, AudioCacheLoader.class);
                        svc.putExtra("com.garleno.skssf.extra.FILENAME", cacheName);
                        svc.putExtra("com.garleno.skssf.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(svc);
                    }
                }
            }

            // Reconcile the cache with the files present, now that the service is here
            cacheTask = new CacheSyncTask(Radio117341.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingInfo is dropped with the connection.
            cacheBound = false;
            pendingInfo = null;
        }
    };

    /**
     * Background pass over every playlist track that brings the cache service's records in line
     * with the files on storage and with what the audio service is playing. It returns true when
     * any record changed, and onPostExecute then redraws the list. Each iteration checks
     * isCancelled, so onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio117341 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {

                // Check whether external storage is mounted for reading
                boolean fileAvailable = false;
                String state = Environment.getExternalStorageState();

                // Read-only media counts as available, since this pass only checks whether files
                // exist.
                if ((Environment.MEDIA_MOUNTED.equals(state)) ||
                        (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                    fileAvailable = true;
                }

                boolean networkOK = NetworkChecker.isConnected();

                // This can be called when service is not yet running, so check for null
                if (null != owner.audioService) {

                    // Find the last played track if service is running this playlist
                    boolean serviceIsRunning = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // Only when the service is playing this playlist is its current item compared
                    // against each track; otherwise an empty item is used.
                    AudioItem lastItem =
                            (serviceIsRunning ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int s = owner.playlist.size();

                    for (int j = 0; j < s; ++j) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(j);

                        if (null != track) {
                            String trackKey = track.uri;
                            // Uris are normalised and compared ignoring case, so two spellings of
                            // the same address still match the current track.
                            boolean isLastItem = (null != lastItem) && (null != track.uri) &&
                                    (null != lastItem.uri) &&
                                    AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(lastItem.uri));

                            // Change state for items we have, if files have disappeared
                            if (owner.audioCacheService.hasItem(trackKey)) {
                                String localFilename;
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackKey);

                                // A saved item whose file is missing, including when storage is
                                // not mounted and no file can be checked, loses its saved flag.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;

                                    if (fileAvailable && (null != owner.audioCacheService) &&
                                            (null != cacheItem.filename) && (0 < cacheItem.filename.length())) {
                                        localFilename = owner.audioCacheService.getLocalPath(cacheItem.filename);
                                        File cacheFile = new File(localFilename);
                                        fileExists = cacheFile.exists();
                                    }

                                    // Reset if the file is not readable
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemSaved(trackKey, false);
                                        cacheUpdated = true;
                                    }
                                } else {
                                    // An unsaved item that finished downloading becomes saved if
                                    // its file exists and is reset to NONE otherwise; either way
                                    // the list needs redrawing.
                                    if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                        boolean fileExists = false;

                                        if (fileAvailable && (null != owner.audioCacheService) &&
                                                (null != cacheItem.filename) && (0 < cacheItem.filename.length())) {
                                            localFilename = owner.audioCacheService.getLocalPath(cacheItem.filename);
                                            File cacheFile = new File(localFilename);
                                            fileExists = cacheFile.exists();
                                        }

                                        // Keep the item only if its file is readable
                                        if (fileExists) {
                                            owner.audioCacheService.setItemSaved(trackKey, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
                                        }

                                        cacheUpdated = true;
                                    }
                                }

                                // Start queued downloads
                                CacheItem.CacheState trackState = cacheItem.state;

                                // Queued downloads are started only with a network connection and
                                // only for downloadable tracks that are not live streams.
                                if (networkOK && (CacheItem.CacheState.QUEUED == trackState)) {
                                    if (track.isDownloadable() && (!track.trackType.isLiveStream())) {
                                        owner.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING == trackState) ||
                                        (CacheItem.CacheState.STREAMING == trackState)) {
                                    // Change the highlighted track if the current one has changed
                                    if (!serviceIsRunning || !isLastItem) {
                                        // Unhighlight if the service is not playing
                                        owner.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // Highlight or update last played track
                            if (serviceIsRunning && isLastItem) {
                                CacheItem.CacheState trackState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        trackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        trackState = CacheItem.CacheState.PLAYING;
                                    }

                                    owner.audioCacheService.setItemStatus(trackKey, trackState);
                                    cacheUpdated = true;
                                } else if (owner.audioService.isPaused()) {
                                    trackState = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setItemStatus(trackKey, trackState);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and play-state
                    // marks are left until a pass where the service is present.
                    int s = owner.playlist.size();

                    for (int j = 0; j < s; ++j) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(j);

                        if (null != track) {
                            String trackKey = track.uri;

                            if (owner.audioCacheService.hasItem(trackKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackKey);

                                if (cacheItem.saved) {
                                    boolean fileExists = false;

                                    if (fileAvailable && (null != owner.audioCacheService) &&
                                            (null != cacheItem.filename) && (0 < cacheItem.filename.length())) {
                                        String localFilename = owner.audioCacheService.getLocalPath(
                                                cacheItem.filename);
                                        File cacheFile = new File(localFilename);
                                        fileExists = cacheFile.exists();
                                    }

                                    // Reset if the file is not readable
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemSaved(trackKey, false);
                                        cacheUpdated = true;
                                    }
                                } else {
                                    if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                        boolean fileExists = false;

                                        if (fileAvailable && (null != owner.audioCacheService) &&
                                                (null != cacheItem.filename) && (0 < cacheItem.filename.length())) {
                                            String localFilename = owner.audioCacheService.getLocalPath(
                                                    cacheItem.filename);
                                            File cacheFile = new File(localFilename);
                                            fileExists = cacheFile.exists();
                                        }

                                        // Keep the item only if its file is readable
                                        if (fileExists) {
                                            owner.audioCacheService.setItemSaved(trackKey, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
                                        }

                                        cacheUpdated = true;
                                    }
                                }
                            }

                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled() && cacheUpdated) {
                if (null != owner.recyclerView) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public CacheSyncTask(Radio117341 activity) {
            owner = activity;
        }
    }

    /**
     * Drives the blinking time display while paused: each run shows or hides the time view
     * according to blinkOn and then flips it. Starting and stopping are done elsewhere through the
     * blinker's handler, task, interval and running flag.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (null != Radio117341.this.currentTimeView) {
                        if (Radio117341.this.blinkOn) {
                            Radio117341.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Radio117341.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Radio117341.this.blinkOn = !Radio117341.this.blinkOn;
                    }
                }
            });

    private void setTimeText(String elapsed) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service position once, then reposts itself
     * one second later while the service is playing, on the seek bar when there is one and on the
     * time view otherwise. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {

                    int seekPosition = audioService.getPosition();

                    if (-1 != seekPosition) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (-1 != seekPosition) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws, and
     * the callers pass only the three types handled here.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared parent checker unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
	    return true;
	}

    /**
     * Turns the audio service's local broadcasts into UI updates; every broadcast is ignored
     * unless the service is playing this screen's list, so another list's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // We aren't the service's active list
                return;
            }

            if ("com.garleno.skssf.broadcast.STATE_CHANGED".equals(action)) {
                // The state of the player has changed
                String newState = intent.getStringExtra("com.garleno.skssf.extra.STATE");
                int playerType = intent.getIntExtra("com.garleno.skssf.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Playing refreshes time and title, shows pause and stops the blinker, making
                    // the time visible again in case a blink left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        // Stop blinking
                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts blinking the time unless the blinker is already
                    // running.
                    case Paused:
                        updatePlayButtons(false);

                        // Start blinking
                        if (null != blinker) {
                            if (!blinker.running) {
                                blinker.handler.postDelayed(blinker.task, blinker.interval);
                                blinker.running = true;
                            }
                        }

                        break;

                    // Stopped resets the seek bar and time, shows play, stops blinking, and blanks
                    // a track-specific title while leaving the no_track text.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        // Stop blinking
                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // If the title is specific to the track, clear it if it changed
                        if (null != statusText) {
                            String defaultText = getString(R.string.no_track);

                            if (!statusText.equals(defaultText)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the upcoming track's text and the pause button before audio
                    // starts, and resets the position to zero.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                }

                // Notify the track list to redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garleno.skssf.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seekbar position or time if there is no seekbar
                if (seekBar != null) {
                    // A missing position extra counts as 0 and displays as the formatted zero
                    // time.
                    int position = intent.getIntExtra("com.garleno.skssf.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.garleno.skssf.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garleno.skssf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.garleno.skssf.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped is blanked when a track title is already showing, matching the Stopped
                // handling above.
                if ((null == nowPlaying) || (0 == nowPlaying.length())) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((null != audioService) &&
                            (AudioService.PlaybackState.Stopped == audioService.getPlaybackState())) {
                        if ((null != statusText) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.garleno.skssf.broadcast.TRACK_CHANGED".equals(action)) {
                // A new track is now playing
            } else if ("com.garleno.skssf.broadcast.ERROR".equals(action)) {
                // The local name shadows the field; setTrackTitle still stores the error text in
                // the field.
                String statusText = intent.getStringExtra("com.garleno.skssf.extra.ERROR_MESSAGE");

                if (null != statusText) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garleno.skssf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the sound has been set
            } else if ("com.garleno.skssf.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }

    /**
     * Reacts to the playlist manager's results for this screen: a loaded or expanded playlist
     * replaces the screen's one and is handed to the service when it plays this list, a list that
     * could not be loaded triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service holds no
                // playlist or the same list as the current one.
                boolean serviceIsRunning = ((null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSameList(playlist)));

                // A loaded list always starts with repeat off but keeps the order now in use, read
                // from the old playlist before it is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Radio117341.this.getPlaybackOrder();

                Playlist p = Radio117341_PlaylistManager.getLoadedPlaylist();

                if (null != p) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistService(playlist);
                    refreshTrackList();
                    // Loaded lists are saved here; expanded ones are not, because the expansion
                    // request already asks the manager to save after expanding.
                    savePlaylist();

                    if (serviceIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Fix the playback state and start the blinker if necessary
                    updatePlaybackUi();

                    if ((null != audioService) && isPlaylistPlaying()) {
                        if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                            if ((null != blinker) && !blinker.running) {
                                blinker.handler.postDelayed(blinker.task, blinker.interval);
                                blinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable saved list is rebuilt from the resources through
                // expansion.
                startPlaylistExpansion();
            } else if ("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsRunning = ((null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSameList(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Radio117341.this.getPlaybackOrder();

                Playlist p = Radio117341_PlaylistManager.getLoadedPlaylist();

                if (null != p) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistService(playlist);
                    refreshTrackList();

                    if (serviceIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the refresh spinner stops whether or not a list came
                // back.
                hideRefreshAction();
            } else if ("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing is shown when the playlist has been saved
            } else if ("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garleno.skssf.PlaylistManager.extra.STATUS");

                if (null != statusName) {
                    // The STATUS extra must name a PlaylistState constant, since valueOf throws
                    // otherwise.
                    PlaylistState status = PlaylistState.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands a new playlist object to the audio service while keeping the service's current
         * track selected in it. It is called right after the screen's field was set to the same
         * object. When the service's list differs field by field but is the same list, the
         * service's position carries over; a service on another list leaves the new list
         * unselected and the service untouched.
         */
        private void syncPlaylistService(Playlist playlist) {
            if ((null != audioService) && (null != playlist)) {
                Playlist current = audioService.getPlaylist();

                if (null != current) {
                    Playlist.prepare();
                    Playlist shown = Radio117341.this.playlist;
                    boolean same = true;

                    if (shown != current) {
                        if (null != shown) {
                            if (!ObjectUtils.equal(current.type, shown.type)
                                    || !ObjectUtils.equal(current.id, shown.id)
                                    || !ObjectUtils.equal(current.name, shown.name)
                                    || !ObjectUtils.equal(current.folder, shown.folder)
                                    || !ObjectUtils.equal(current.playbackOrder, shown.playbackOrder)
                                    || !ObjectUtils.equal(current.shuffleOrder, shown.shuffleOrder)
                                    || !ObjectUtils.equal(current.repeatMode, shown.repeatMode)
                                    || !ObjectUtils.equal(current.startIndex, shown.startIndex)
                                    || !ObjectUtils.equal(current.items, shown.items)
                                    || !ObjectUtils.equal(current.ownerClassName, shown.ownerClassName)) {
                                same = false;
                            }
                        } else {
                            same = false;
                        }
                    }

                    if (!same) {
                        if (!current.isSameList(playlist)) {
                            return;
                        }

                        // Keep the service's current track selected in the new list
                        int index = current.getCurrentIndex();

                        if ((-1 == index) ||
                                !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                            index = -1;
                            AudioItem serviceItem = audioService.getCurrentItem();

                            if (null != serviceItem) {
                                if (null != playlist.items) {
                                    int size = playlist.items.size();

                                    for (int j = 0; j < size; ++j) {
                                        if (serviceItem.equals(playlist.items.get(j))) {
                                            index = j;
                                            break;
                                        }
                                    }
                                }

                                if (-1 == index) {
                                    String uri = serviceItem.uri;

                                    if ((null != playlist.items) && (null != uri)) {
                                        int size = playlist.items.size();

                                        for (int j = 0; j < size; ++j) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(j).uri)) {
                                                index = j;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // The new list also takes the service's current playback state.
                    playlist.playerState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id the action, both as set by
     * onCreateItemContextMenu. An id of -1 and any unknown group go to the superclass; every other
     * group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (-1 == index) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case REQUEST_SET_RINGTONE: {
                // Set as a call ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; prepareAudioSetting then also checks
                    // storage permission before setting the sound.
                    if (canWriteSettings()) {
                        prepareAudioSetting(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
            }
                break;

            case REQUEST_SET_NOTIFICATION: {
                // Set as a notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        prepareAudioSetting(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
            }
                break;

            case REQUEST_SET_ALARM: {
                // Set as an alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        prepareAudioSetting(REQUEST_SET_ALARM, index);
                    } else {
                        requestSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
            }
                break;

            case REQUEST_SHOW_TRACK_INFO: {
                // Show track information
                if (null != playlist) {
                    AudioItem track = playlist.getItem(index);
                    if (null != track) {
                        // The progress dialog's onPrepareDialog starts the fetch for this pending
                        // item.
                        pendingItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
                break;

            case 4: {
                // Share track
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String msg = "";

                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);

                        if (null != track) {
                            msg = formatTrackLabel(track);

                            if (0 == msg.length()) {
                                msg = getString(R.string.listening_to,
                                        AppUtils.getAppName(Radio117341.this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != sendIntent) {
                        startActivity(sendIntent);
                    }
                }
            }
                break;

            // Builds a play intent for the track, with the playlist id, the manager's action
            // prefix, an optional title and a PendingIntent that reloads the saved playlist file,
            // wraps it in a PendingIntent and passes it with the download so playback can start
            // when the file arrives. Each PendingIntent gets its own code from RequestCodes.
            // Without a bound cache service the download is requested by intent instead.
            case 11: {
                // Download and play
                if (null != playlist) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isDownloadable() && (!track.trackType.isLiveStream())) {
                        int reqCode = RequestCodes.next();
                        Playlist p = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.garleno.skssf.audio.action.PLAY", null,
                                Radio117341.this, AudioService.class);
                        playIntent.putExtra("com.garleno.skssf.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.garleno.skssf.extra.PLAYER_TYPE", 3);

                        if (null != p) {
                            playIntent.putExtra("com.garleno.skssf.extra.PLAYLIST_ID",
                                    p.id);
                        }

                        playIntent.putExtra("com.garleno.skssf.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio117341_PlaylistManager.getActionPrefix());

                        if ((null != trackTitle) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.garleno.skssf.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio117341_PlaylistManager.createLoadIntent(Radio117341.this,
                                "Radio117341_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(Radio117341.this, RequestCodes.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.garleno.skssf.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if (null != pendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garleno.skssf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garleno.skssf.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.garleno.skssf.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garleno.skssf.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // Analytics event details (computed, not sent)
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
                break;

            case 12: {
                // Cache track
                if (null != playlist) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isDownloadable() && (!track.trackType.isLiveStream())) {
                        Intent intent = null;

                        // The same download request goes by direct call when the cache service is
                        // bound and by started intent otherwise, with autoplay off.
                        if (null == audioCacheService) {
                            intent = new Intent("com.garleno.skssf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garleno.skssf.extra.FROM_URI", track.uri);
                            intent.putExtra("com.garleno.skssf.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancel a queued or running download of the track
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem track = playlist.getItem(index);

                    if (null != track) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = track.uri;

                        if ((null != cacheService.cacheMap) && (null != uri) && (0 < uri.length())) {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);

                            // Only queued or running downloads can be cancelled; the cancel intent
                            // carries the uri, the current time and the cache file name to
                            // FileDownloader.
                            if ((CacheItem.CacheState.QUEUED == state) ||
                                    (CacheItem.CacheState.DOWNLOADING == state)) {
                                Intent intent = new Intent("com.garleno.skssf.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.garleno.skssf.extra.FROM_URI", uri);
                                intent.putExtra("com.garleno.skssf.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.garleno.skssf.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
            }
            break;

            case 14:
            case 15:
                // Play saved track
                playTrackAt(index);

                // Analytics event details (computed, not sent)
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if ((null != audioService) && (null != playlist)) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio117341.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop
                if ((null != audioService) && (null != playlist)) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio117341.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Unmark as played
                boolean updated = false;

                // For the track that is playing, the position is reset as well; any track gets a
                // stored size of 0 when the cache service is bound, and the list is redrawn only
                // if something changed.
                if ((null != audioService) && (null != playlist)) {
                    // Reset the current position and track if this is the track that is playing
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getItemUri(index), 0);
                        }

                        updated = true;
                    } else {
                        // Get the item and set its size to 0
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getItemUri(index), 0);
                            updated = true;
                        }
                    }

                    // Update the display if necessary
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from cache
                if (null != playlist) {
                    AudioItem track = playlist.getItem(index);

                    if (null != track) {
                        Intent intent = null;

                        // Deletion goes by direct call when the cache service is bound and by
                        // started intent otherwise.
                        if (null == audioCacheService) {
                            intent = new Intent("com.garleno.skssf.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garleno.skssf.extra.FROM_URI", track.uri);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }

                        if (null != intent) {
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds the long-press menu for one track: id is the playlist position, stored as each item's
     * id so onContextItemSelected can find the track. The ringtone entry also needs phone service,
     * since setAsSound refuses ringtones without it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if ((null == playlist) || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);

        if (null != item) {
            menu.setHeaderTitle(item.title);

            // Option to show track information
            menu.add(REQUEST_SHOW_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(REQUEST_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(REQUEST_SET_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(REQUEST_SET_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The screen's playlist wins, then the service's order, then sequential when neither exists.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;

        if (null == order) {
            if (null != playlist) {
                order = playlist.playbackOrder;
            } else if (null != audioService) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll and carries out a pending
     * autoplay. Autoplay happens only when the service is stopped or paused on a different list,
     * so it never interrupts this list's playback, and the flags are cleared either way so the
     * request fires at most once.
     */
    private void refreshTrackList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Play selected track if requested and one is pending
        if ((null != playlist) && (null != audioService)) {
            if (-1 < autoPlayTrack) {
                boolean serviceIsRunning = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsRunning)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlayOnReady = false;
            } else if (startPlayOnReady) {
                boolean serviceIsRunning = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsRunning)) {
                    playTrackAt(0);
                }

                startPlayOnReady = false;
            }
        }
    }

    /**
     * Reads the index from the activity's own preferences, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs) {
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, together
     * with the playlist's player state and current track, with a synchronous commit.
     */
    private void saveScrollPosition() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (-1 == index) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (null != playlist) {// Save play mode and current track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we are responding to
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    prepareAudioSetting(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls, the list and restored dialog state, then obtains the playlist: if the
     * manager is not already loading, an expandable playlist is requested from it and a fixed one
     * is built here and shown at once; if it is loading, its broadcast will deliver the list
     * later. Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio117341_activity_title);

        // Set up the media playback controls
        View controlsStubView = findViewById(R.id.music_controls);

        if (controlsStubView != null) {
            // The controls stub is inflated with the radio layout; NO_ID keeps the stub's id on
            // the inflated view, so R.id.music_controls finds the controls afterwards.
            ViewStub controlsStub = (ViewStub) controlsStubView;
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            controlsStubView = controlsStub.inflate();

            if (controlsStubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = findViewById(R.id.stop);
        }

        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == accentColor) {
            accentColor = AppUtils.getDefaultColor(this);
        }

        // Track info is shown or still being fetched
        boolean trackInfoPending = false;

        // Restores the dialog and title state saved by onSaveInstanceState; the keys must match
        // the ones written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was interrupted, which also counts as info
            // pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedOnResume = false;

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedOnResume = intent.getBooleanExtra("fromNotification", false);
        }

        // Rotation restores and notification launches must not restart playback, so only a fresh
        // ordinary launch plays automatically.
        startPlayOnReady =
                (savedInstanceState == null) && !startedOnResume;

        if (!Radio117341_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Radio117341.this);

            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours; while a track-info dialog is shown or pending the age
                // passed is 0.
                long maxAge = (!showingTrackInfo && (!trackInfoPending)) ?
                        86400000L : 0;

                // Request the playlist if it needs refreshing
                intent = new Intent("com.garleno.skssf.Radio117341.PlaylistManager.action.LOAD",
                        null, Radio117341.this, Radio117341_PlaylistManager.class);
                intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME",
                        "Radio117341_playlist.json");
                intent.putExtra("com.garleno.skssf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A non-expandable playlist is built directly from its asset path plus stored
                // settings, with repeat off, so no manager round trip is needed.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.path = "Radio117341/radio_playlist_1";
                b = b.loadSettings(this);
                b.type = Playlist.PlaylistType.AUTOMATIC;
                b.playbackOrder = getPlaybackOrder();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.ownerClassName = getClass().getName();
                playlist = b.build();

                // Display the list
                refreshTrackList();
            }
        } else {
            // Restored instances keep their saved flags; only a fresh start works them out again.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(Radio117341.this);
                needRefresh = playlistExpandable;
            }

            if (Radio117341_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Get the screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // trackInfoView is kept so onPrepareDialog and updateTrackInfoLabel can fill it.
            // Closing by OK or cancel clears showingTrackInfo so a recreated activity does not
            // reopen the dialog.
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Radio117341.this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio117341.this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }
            break;

            case DIALOG_GET_TRACK_INFO: {
                dialog = new ProgressDialog(Radio117341.this);
                ProgressDialog progressDialog = ((ProgressDialog) dialog);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running metadata task and drops the pending item, so a late
                // result cannot open the info dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (null != currentTask) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share stays on the toolbar when visible; refresh is kept only when the playlist can be
     * expanded, and its item is stored so showRefreshAction can spin it. A spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            // Always show the share action
            MenuItem menuItem = menu.findItem(R.id.share);

            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any metadata fetch so its callback cannot show a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        // Clear the connections
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, since refreshTrackList restores it after the new
            // list arrives.
            case R.id.refresh: {
                handled = true;

                // Force refreshing of the playlist
                saveScrollPosition();
                startPlaylistExpansion();

                // Analytics event details (computed, not sent)
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                handled = true;

                String track = "";

                // While the service is active the text names what it is playing, unless that is
                // the no_track text, and url items add their address; otherwise the playlist's
                // current track is described.
                if ((null != audioService) && audioService.isActive()) {

                    // Send a link to the currently playing item
                    String service = audioService.getNowPlayingText();

                    if ((service != null) && (0 < service.length()) &&
                            !service.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, service);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if ((null != serviceItem) && serviceItem.isUrl()) {
                        if (0 < track.length()) {
                            track += " ";
                        }

                        track += serviceItem.uri;
                    }
                } else {
                    //  Send a link to the last track
                    if (null != playlist) {
                        if (-1 != playlist.getCurrentIndex()) {
                            track = formatTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }

                String toSend = track;

                // If there's no current track, send the app link instead
                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to,
                            AppUtils.getAppName(Radio117341.this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);

                startActivity(sendIntent);
            }
            break;

            case R.id.stop: {
                handled = true;

                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio117341.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.goto_current_track: {
                handled = true;
                // The current track item does not exist yet
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
        }

        if (handled) {
            // We handled the event so we're finished
            return true;
        }

        // We didn't handle the event, let Android handle it
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        // Save the list position and the current track
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills both managed dialogs each time they are shown. The info dialog shows each of artist,
     * album, year, shoutcast and description with its heading and divider only when its text is
     * non-empty. The progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (null != textView) {
                    // An empty or missing title shows the track_has_no_title string.
                    textView.setText(
                            ((trackInfoTitle != null) && (0 < trackInfoTitle.length())) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (0 < trackInfoArtist.length())) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (0 < trackInfoAlbum.length())) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (0 < trackInfoYear.length())) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (0 < trackInfoShoutcast.length())) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (0 < trackInfoDescription.length())) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            // Posted so the saved scroll is applied after the dialog has laid out
                            // its text; scrolling earlier has no content to move over.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (null != item) {
                // Live streams are fetched from the network unless the same uri already failed, in
                // which case the dialog shows just the title from the shared empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        final LoaderTaskCallback callback = new LoaderTaskCallback() {
                            public void handleResponse(TrackMetadata response) {
                                pendingItem = null;
                                currentTask = null;

                                showTrackInfo(item, response);

                                // A null result records the uri so it is not fetched again; any
                                // result clears the record.
                                if (null == response) {
                                    lastBadHtml = item.uri;
                                } else {
                                    lastBadHtml = null;
                                }
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        streamTask.listener = new Radio117341_StreamMetadataListener(this, item);
                        streamTask.failureTask = new Radio117341_ShowTitleOnly(this, item);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    final LoaderTaskCallback callback = new LoaderTaskCallback() {
                        public void handleResponse(TrackMetadata response) {
                            pendingItem = null;
                            currentTask = null;

                            showTrackInfo(item, response);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        assetTask.infoCallback = new Radio117341_TrackInfoListener(this, item);
                        currentTask = assetTask;

                        try {
                            String assetFilename = item.uri;
                            String folder = playlist.folder;

                            // Assets sit under the playlist folder when it is non-empty, so
                            // "clip.mp3" in folder "music" opens "music/clip.mp3".
                            if ((null != folder) && !"".equals(folder)) {
                                assetFilename = folder + "/" + assetFilename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                                handler.post(new Radio117341_TrackInfoErrorToast(Radio117341.this));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        fileTask.infoCallback = new Radio117341_TrackInfoListener(this, item);
                        currentTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, such as after a restore that had nothing to fetch, the
                // dialog is closed; posting lets the current show finish first.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Answers the storage permission request from prepareAudioSetting; the request code selects
     * the sound type and pendingRingtoneType supplies the track index. A denied or cancelled
     * request does nothing, and the pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
   }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view only while the dialog is showing, so the
        // saved value matches what the user sees.
        if (showingTrackInfo && (null != trackInfoView)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start and registers the three local receivers,
     * each only if not already present; onStop undoes all of this. The UI is then refreshed from
     * whatever service reference is still held.
     */
    @Override
    public void onStart() {
        // Connect to the audio service
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.garleno.skssf.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.garleno.skssf.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Add broadcast receiver for audio notifications
            IntentFilter filter = new IntentFilter("com.garleno.skssf.broadcast.STATE_CHANGED");
            filter.addAction("com.garleno.skssf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garleno.skssf.broadcast.POSITION_CHANGED");
            filter.addAction("com.garleno.skssf.broadcast.TRACK_CHANGED");
            filter.addAction("com.garleno.skssf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (null != audioReceiver) {
                // Register the receiver with the broadcast manager for this intent
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            // Add broadcast receiver for ringtone notifications
            IntentFilter filter = new IntentFilter("com.garleno.skssf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garleno.skssf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                // Register the receiver with the broadcast manager for this intent
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            // Add broadcast receiver for playlist manager notifications
            IntentFilter filter = new IntentFilter(
                    "com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                // Register the receiver with the broadcast manager for this intent
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache pass,
     * unbinds both services when bound, and unregisters the receivers. The cached title and
     * seek-bar views are dropped so they are looked up again, and the refresh spinner is hidden.
     */
    @Override
    public void onStop() {
        // Disconnect from the audio service
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Radio117341_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour; the accent is applied either way, and -1 there falls back to
        // the theme accent.
        if (-1 != toolbarColor) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * The playlist is handed to the manager through its static setLoadedPlaylist before the save
     * request, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garleno.skssf.Radio117341.PlaylistManager.action.SAVE",
                null, Radio117341.this, Radio117341_PlaylistManager.class);
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME",
                "Radio117341_playlist.json");
        Radio117341_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a fresh playlist shell for this screen, without the stored settings
     * used in onCreate, and asks it to expand the track resource arrays into it and save the
     * result. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void startPlaylistExpansion() {
        // Request the playlist from Radio117341_PlaylistManager
        Intent intent = new Intent("com.garleno.skssf.Radio117341.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio117341_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Radio117341/radio_playlist_1";
        b.type = Playlist.PlaylistType.AUTOMATIC;
        b.playbackOrder = getPlaybackOrder();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();
        Radio117341_PlaylistManager.setLoadedPlaylist(b.build());
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117341_track_files);
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117341_track_titles);
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117341_track_descriptions);
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117341_track_types);
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME",
                "Radio117341_playlist.json");
        intent.putExtra("com.garleno.skssf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M no special access is needed, so writing is always allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        // Get the device's phone type
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A device with no telephony service object counts as having phone service; only an
        // explicit PHONE_TYPE_NONE counts as none.
        return ((null == telephonyManager) ||
                (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType()));
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only fully mounted storage counts, since setting a sound writes a file; read-only media
        // is rejected.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private boolean isPlaylistPlaying() {
        return (null != audioService) && (null != playlist) &&
                playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * When the menu item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
     * starts the spinner later.
     */
    private void showRefreshAction() {
        // Show progress circle
        boolean startLater = true;

        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }

        progressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        // Hide progress circle
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Restores the controls when the service is playing this list: the title only when the title
     * view has not been found yet, the elapsed time, and a one-second progress tick while playing.
     * Later position updates arrive by broadcast. Another list or no service leaves the controls
     * as they are.
     */
    private void updatePlaybackUi() {
        if ((null != audioService) && isPlaylistPlaying()) {
            // The service is already playing this one
            if (audioService.isActive()) {
                // Something is playing, so restore the track's states
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();

                if (-1 != time) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }

                // If playing, advance the progress time (we will receive notification of
                // further advancements)
                if (audioService.isPlaying()) {
                    // Start the time progression
                    if (null != currentTimeView) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }
}
