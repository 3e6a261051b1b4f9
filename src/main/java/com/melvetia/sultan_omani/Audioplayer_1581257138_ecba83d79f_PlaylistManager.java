/*
 * Runs playlist loading, expansion from resource arrays and saving on the service's worker thread,
 * one queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * picks a branch from the intent action, and each branch calls loadPlaylist, builds an expander,
 * or calls savePlaylist. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers such as isLoading can read it from other components. The last
 * loaded or expanded playlist is kept in a static field and also handed to AudioService. A CANCEL
 * intent is acted on in onStartCommand, which sets flags on the loader and the expander that the
 * worker checks after each step.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581257138_ecba83d79f_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; the EXPAND and SAVE branches read it as
   * their source, and getCurrentPlaylist and setCurrentPlaylist share it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes its state from the main thread while the worker reads
   * it. Loading and saving both reuse this field, and each call replaces the previous loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value persisted under "STATUS"; broadcasts copy this field into their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1581257138_ecba83d79f_PlaylistManager()
  {
    super("Audioplayer_1581257138_ecba83d79f_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip its staleness test
   * because that test needs a positive limit.
   */
  static Intent loadIntent(Context context, String filename)
  {
    Intent _intent = new Intent("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.LOAD", null, context, Audioplayer_1581257138_ecba83d79f_PlaylistManager.class);
    _intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    _intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return _intent;
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
        // A LOAD intent without this extra gets 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename goes to ERROR_LOADING; with a null filename the error broadcast
        // carries no FILENAME extra.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist result = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a playlist that was read just before a
          // cancel is dropped and not published.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (result != null)
          {
            if (result != null)
            {
              Intent _intent = new Intent();
              _intent.setAction("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.broadcast.PLAYLIST_LOADED");
              _intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so a receiver that calls getCurrentPlaylist already
              // sees the new playlist.
              Audioplayer_1581257138_ecba83d79f_PlaylistManager.currentPlaylist = result;
              // AudioService is told once the load is known not to be cancelled.
              AudioService.onPlaylistLoaded(result);
              _intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
              _intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", result.id);
              broadcastManager.sendBroadcast(_intent);
            }
          }
          else
          {
            Intent _intent = new Intent();
            _intent.setAction("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            _intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            _intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
            _intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(_intent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // Reads the static once, so a later setCurrentPlaylist does not change the source of this
        // expansion.
        Playlist backup = currentPlaylist;
        if (backup != null)
        {
          String backupPlaylistId = backup.id;
          int resourceArrayId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesArrayId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsArrayId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesArrayId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty name; a null filename passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean writeToFile = intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, backup.id);
            return;
          }
          else if (backup != null)
          {
            Resources r = getResources();
            if (r != null)
            {
              // The expander starts with the backup's id and title, and the lines below copy the
              // remaining metadata, so the expanded playlist keeps the same identity with more
              // tracks.
              expander = new Playlist.PlaylistExpander(backup.id, backup.title);
              if (expander != null)
              {
                String[] files = r.getStringArray(resourceArrayId);
                String[] titles = r.getStringArray(titlesArrayId);
                String[] descriptions = r.getStringArray(descriptionsArrayId);
                String[] trackTypes = r.getStringArray(trackTypesArrayId);
                expander.description = backup.description;
                expander.artwork = backup.artwork;
                expander.author = backup.author;
                expander.category = backup.category;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL can reach the expander from onStartCommand while addTracks runs, so this
          // check comes after the build.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, backupPlaylistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService learns of the expanded playlist before the static field is replaced and
            // before the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null)
            {
              Intent _intent = new Intent();
              _intent.setAction("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              _intent.addCategory(Intent.CATEGORY_DEFAULT);
              Audioplayer_1581257138_ecba83d79f_PlaylistManager.currentPlaylist = expanded;
              _intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(_intent);
            }
            // Saving runs after the EXPANDED broadcast, so status then moves to SAVING and to
            // SAVED or ERROR_SAVING, each step with its own broadcast.
            if (writeToFile)
            {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, backupPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever the static playlist holds; if it is null, savePlaylist sets ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist backup = currentPlaylist;
        String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
        savePlaylist(backup, filename);
      }
      else if ("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Returns the playlist, or null. It leaves the status at FRESH, STALE, NOT_FOUND,
   * CANCELLED_LOADING or ERROR_LOADING, and onHandleIntent reads that status for its broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }
    try
    {
      // The time is taken before open, so a slow open does not add to the measured age.
      long now = System.currentTimeMillis();
      loader.open(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed())
      {
        long ageMillisecs = now - loader.timestamp;
        // Example: with a limit of 86400000 and a timestamp 25 hours old, the age is 90000000,
        // which is over the limit, so the result is STALE. A negative age, meaning a timestamp in
        // the future, is also treated as stale.
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        result = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      else
      {
        setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }
  
  /**
   * Rejects a null playlist or an empty name with an error broadcast. A successful write
   * broadcasts PLAYLIST_SAVED, and an IOException broadcasts an error.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the shared loader with one wrapping the playlist, so a CANCEL during the write
    // reaches this writer.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
    {
      return;
    }
    try
    {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Reads the persisted status, so any component can query it without a service instance; it is
   * UNKNOWN until the service has stored a status.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * The field and the preference are updated together, so broadcasts and the static queries report
   * the same state.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent _intent = new Intent();
    _intent.setAction("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    _intent.addCategory(Intent.CATEGORY_DEFAULT);
    _intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(_intent);
  }
  
  /**
   * The STATUS extra is read from the field, so each caller sets the status before calling this.
   * FILENAME and PLAYLIST_ID are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent _intent = new Intent();
    _intent.setAction("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.broadcast.ERROR");
    _intent.addCategory(Intent.CATEGORY_DEFAULT);
    _intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      _intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      _intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(_intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which checks the loader and the expander again.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1581257138_ecba83d79f_PlaylistManager.currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status.equals(PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
    // during an expansion.
    return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
  }
  
  /**
   * The action and broadcast strings of this class share this prefix; the extra keys use a shorter
   * prefix without the class segment.
   */
  public static String getActionPrefix()
  {
    return "com.example.audioapp.Audioplayer_1581257138_ecba83d79f.PlaylistManager.";
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any onHandleIntent call, so this manager is set before any broadcast is
    // sent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop unfinished file work unless a save is in progress; always stop a running expansion.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
}
