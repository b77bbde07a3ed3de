/*
 * Runs playlist loading, expanding and saving as queued background requests, then reports each
 * outcome as a local broadcast. onHandleIntent takes one action at a time and routes LOAD to
 * loadPlaylist, EXPAND to a PlaylistBuilder, and SAVE to savePlaylist. Every state change goes
 * through setStatus, which keeps it in a field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding calls can read it without a service instance. The last
 * loaded or expanded playlist is kept in a static field that other code reads through
 * getLoadedPlaylist. CANCEL is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks once a step ends.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio117341_PlaylistManager extends IntentService
{
  /**
   * Replaced on each load and save, and read from onStartCommand and onDestroy to mark a running
   * load as cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Set only by EXPAND; its cancel() is the only way to stop an expansion from outside the worker.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by CANCEL in onStartCommand and checked by the worker once a load ends or before an
   * expansion starts.
   */
  private volatile boolean cancelled;

  /**
   * Volatile because it is written on the worker and read in onDestroy, which runs on the main
   * thread.
   */
  private volatile PlaylistState status = PlaylistState.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  public Radio117341_PlaylistManager()
  {
    super("Radio117341_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
   * without this extra, onHandleIntent uses one day instead.
   */
  static Intent createLoadIntent(final Context context, final String newFileName)
  {
    long loadOlderThanMillis = 0L;
    Intent loadIntent = new Intent("com.garleno.skssf.Radio117341.PlaylistManager.action.LOAD",/*uri*/null, context, Radio117341_PlaylistManager.class);
    loadIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME", newFileName);
    loadIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.MAX_AGE_MILLISECS", loadOlderThanMillis);
    return loadIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, marked ERROR by the loader, or
   * too old; a null return with no exception leaves status as the caller's LOADING.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
  {
    Playlist playlist = null;
    // Need a new PlaylistLoader for every load
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // Taken before the load, so the age counts from when loading began.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (!playlistLoader.isCancelled() && (playlistLoader.status != Playlist.PlaylistLoader.LoaderStatus.ERROR))
        {
          final long playlistAgeMillis = now - playlistLoader.timestampMillis;
          // Example: maxAgeMillis 86,400,000 and a file stamped two days earlier gives an age of
          // 172,800,000, which is STALE. A negative age, from a stamp in the future, is also
          // STALE.
          if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis)))
          {
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistState.FRESH);
            // playlist expansion is always separately initiated -- from here it is only loaded
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistState.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistState.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistState.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.garleno.skssf.Radio117341.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    Radio117341_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * A null or empty file name fails at once with ERROR_SAVING, without touching the disk.
   */
  private void savePlaylist(final Playlist playlist_to_save, final String fileName)
  {
    if ((playlist_to_save == null) || (fileName == null) || "".equals(fileName))
    {
      setStatus(PlaylistState.ERROR_SAVING);

      broadcastError(fileName, /*playlistid*/null);
    }
    else
    {
      setStatus(PlaylistState.SAVING);

      // The loader is built from the playlist in memory, so SAVE writes whatever is in memory,
      // expanded tracks included.
      playlistLoader = new Playlist.PlaylistLoader(playlist_to_save);
      if (playlistLoader == null)
      {
        return;     // unlikely!
      }

      try
      {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistState.SAVED);
        broadcastPlaylistSaved(fileName);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistState.ERROR_SAVING);

        broadcastError(fileName, /*playlistid*/null);
      }
    }
  }

  /**
   * Call this before broadcastError, which reads status for its STATUS extra.
   */
  private void setStatus(final PlaylistState newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME", fileName);

    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(final String paramName, final PlaylistState status)
  {
    final SharedPreferences prefs = getSharedPreferences("com.garleno.skssf.Radio117341.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(paramName, status.name());
        // commit writes at once, so a static reader on another thread sees the new state straight
        // away.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra tells receivers which failure occurred, because a single ERROR action covers
   * load, expand, save and cancel.
   */
  private void broadcastError(final String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.garleno.skssf.PlaylistManager.extra.STATUS", status.name());

    if (fileName != null)
    {
      intent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.garleno.skssf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcaster.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistState.EXPANDING);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistState status = readStatus(context);
    return (status == PlaylistState.LOADING) || (status == PlaylistState.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistState status = readStatus(context);
    // EXPANDING counts as saving as well, because an expansion may end in a save.
    return (status == PlaylistState.SAVING) || (status == PlaylistState.EXPANDING);
  }

  private static PlaylistState readStatus(final ContextWrapper context)
  {
    // This must always exist but might not be filled until first load, so always return a valid state -- UNKNOWN is OK
    PlaylistState result = PlaylistState.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.garleno.skssf.Radio117341.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      // Only saveStatus writes this key, with name(), so valueOf gets a valid constant name back.
      result = PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
    }

    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save is never interrupted; a pending or running load is only marked CANCELLED.
    if (status != PlaylistState.SAVING)
    {
      if (playlistLoader != null)
      {
        if (playlistLoader.status == Playlist.PlaylistLoader.LoaderStatus.PENDING || playlistLoader.status == Playlist.PlaylistLoader.LoaderStatus.RUNNING)
        {
          playlistLoader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
      }
    }

    if ((playlistExpander != null) && (playlistExpander.status == Playlist.PlaylistBuilder.ExpanderStatus.PENDING || playlistExpander.status == Playlist.PlaylistBuilder.ExpanderStatus.RUNNING))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService runs these one at a time on its worker thread, so a request waits until the
    // one before it has ended.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.garleno.skssf.Radio117341.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistState.LOADING);
        final String fileName = intent.getStringExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME");
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        final long defaultMaxAgeMillis = 1 * 24 * 60 * 60 * 1000L;
        final long maxAgeMillis = intent.getLongExtra("com.garleno.skssf.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillis);
        if ((fileName == null) || "".equals(fileName))
        {
          setStatus(PlaylistState.ERROR_LOADING);
          broadcastError(fileName, /*playlistid*/null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

          // Cancellation is checked before the result, so a playlist that finished loading is
          // still dropped if CANCEL arrived meanwhile.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistState.CANCELLED_LOADING);
            broadcastError(fileName, /*playlistid*/null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so a receiver that calls getLoadedPlaylist gets this
              // playlist.
              loadedPlaylist = playlist;
              loadedIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader ended
            // without an exception.
            notLoadedIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME", fileName);

            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.garleno.skssf.Radio117341.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistState.EXPANDING);

        Playlist playlist = null;
        // Expansion builds only on a playlist already in memory; with none loaded, it fails with
        // ERROR_EXPANDING.
        Playlist base_playlist = loadedPlaylist != null ? loadedPlaylist : null;
        if (base_playlist != null)
        {
          final String basePlaylistId = base_playlist.id;

          // Each resource id defaults to 0 when its extra is missing.
          final int files_res = intent.getIntExtra("com.garleno.skssf.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titles_res = intent.getIntExtra("com.garleno.skssf.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int subtitles_res = intent.getIntExtra("com.garleno.skssf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypes_res = intent.getIntExtra("com.garleno.skssf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fileName = intent.getStringExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME");
          // An empty name turns the save off, but a null name with the flag set still calls
          // savePlaylist, which then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.garleno.skssf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled)
          {
            playlist = null;
            setStatus(PlaylistState.CANCELLED_EXPANDING);
            broadcastError(/*fileName*/null, base_playlist.id);
          }
          else if (base_playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The new playlist keeps the base id and name, so receivers can match it to the
              // loaded one.
              playlistExpander = new Playlist.PlaylistBuilder(base_playlist.id, base_playlist.name);
              if (playlistExpander != null)
              {
                final String[] files = res.getStringArray(files_res);
                final String[] titles = res.getStringArray(titles_res);
                final String[] subtitles = res.getStringArray(subtitles_res);
                final String[] trackTypes = res.getStringArray(trackTypes_res);
                Playlist.PlaylistBuilder p = playlistExpander;
                p.timestampMillis = base_playlist.timestampMillis;
                p.description = base_playlist.description;
                p.title = base_playlist.title;
                p.artwork = base_playlist.artwork;
                // The four string arrays are parallel, one entry per track: file, title, subtitle
                // and type.
                playlist = p.addTracks(files, titles, subtitles, trackTypes).build();
              }
            }
          }

          // Checks the expander itself, because CANCEL can arrive during build() after the
          // cancelled test above was passed.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            playlist = null;
            setStatus(PlaylistState.CANCELLED_EXPANDING);
            broadcastError(/*filename*/null, basePlaylistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistState.EXPANDED);
            // AudioService gets the playlist before receivers hear of it.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.garleno.skssf.Radio117341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;  // Replace the current playlist in memory only (not on disk)
              expandedIntent.putExtra("com.garleno.skssf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding)
            {
              savePlaylist(playlist, fileName);
            }
          }
          else if (!cancelled)
          {
            setStatus(PlaylistState.ERROR_EXPANDING);
            broadcastError(/*fileName*/null, basePlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistState.ERROR_EXPANDING);
          broadcastError(/*fileName*/null, /*basePlaylistId*/null);
        }
      }
      else if ("com.garleno.skssf.Radio117341.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistState.SAVING);
        final String fileName = intent.getStringExtra("com.garleno.skssf.PlaylistManager.extra.FILENAME");
        // savePlaylist reports ERROR_SAVING if nothing has been loaded.
        savePlaylist(loadedPlaylist, fileName);
      }
      else if ("com.garleno.skssf.Radio117341.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL works while the worker is
    // still busy on an earlier request.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.garleno.skssf.Radio117341.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;

        if (playlistLoader != null)
        {
          playlistLoader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }

        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }

        // Stopping leads to onDestroy, which also cancels a pending or running expander.
        stopSelf();
      }
    }

    // CANCEL is queued as well, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so it outlives any one service instance and is shared with every caller of
   * getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
}
