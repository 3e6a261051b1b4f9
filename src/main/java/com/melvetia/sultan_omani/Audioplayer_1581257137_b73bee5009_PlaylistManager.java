/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A LOAD intent reads a playlist file and checks its age.
 * If the file is accepted, it becomes the shared current playlist and is handed to AudioService.
 * An EXPAND intent rebuilds the current playlist with tracks from four string-array resources and
 * may then save it, while a SAVE intent writes the current playlist to a file. After construction,
 * status changes go through setStatus, which stores the status in a field and in private shared
 * preferences so the static helpers can read it from any context. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets a stop flag and cancels the live loader or
 * expander.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and queued intents are handled in
 * order; the volatile fields are also touched from onStartCommand and onDestroy on the main
 * thread.
 */
public class Audioplayer_1581257137_b73bee5009_PlaylistManager extends IntentService
{

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.melvetia.sultan_omani.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.melvetia.sultan_omani.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Action names share the prefix returned by getActionPrefix, while the extra keys above use a
     * shorter prefix without it.
     */
    public static final String action_LOAD = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.action.LOAD";
    public static final String action_EXPAND = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.action.EXPAND";
    public static final String action_SAVE = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.action.SAVE";
    public static final String action_CANCEL = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.action.CANCEL";
    private static final String broadcast_PLAYLIST_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String broadcast_ERROR = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.broadcast.ERROR";

    private static final String broadcast_PLAYLIST_SAVED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and stays readable
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander and loader of the latest request are kept here so onStartCommand and onDestroy
     * can cancel work the worker is running; a new request replaces them, and nothing sets them
     * back to null.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status written to preferences; broadcastError and the not-loaded
     * broadcast read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent; nothing here clears it, so it holds for every later intent this
     * instance handles.
     */
    private volatile boolean stopRequested;

    public Audioplayer_1581257137_b73bee5009_PlaylistManager()
    {
        super("Audioplayer_1581257137_b73bee5009_PlaylistManager");
        // Kept only in the field; preferences keep whatever status was last committed until
        // setStatus first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(action_LOAD, null, context, com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sends a maximum age of 0 so loadPlaylist skips the staleness check instead of using the
        // one-day default read in onHandleIntent.
        intent.putExtra("com.melvetia.sultan_omani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns the playlist, or null if it is stale, missing, unreadable, cancelled or failed. A
     * cancelled or failed open sets CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_in_millisecs)

    {
        Playlist playlist;
        playlist = null;
        // Stored in the field before opening, so a CANCEL that arrives during open can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try
        {
            // Taken before open, so time spent opening does not count toward the file's age.
            // Example: now 1,000,000 and loader.timestamp 400,000 give an age of 600,000, which is
            // accepted for a maximum of 86,400,000.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled())
                if (!loader.hasFailed())
                {
                    // A negative age, where the timestamp is later than now, is reported as STALE
                    // unless the maximum is zero or less.
                    long age_in_millisecs = now - loader.timestamp;
                    // A maximum age of zero or less accepts a file of any age
                    if (max_age_in_millisecs <= 0L || age_in_millisecs >= 0L && age_in_millisecs <= max_age_in_millisecs)
                    {
                        // FRESH is set only after readPlaylist returns; if it throws an
                        // IOException, the status becomes ERROR_LOADING instead.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);
            else
                setStatus(PlaylistStatus.CANCELLED_LOADING);
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one for NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can see the current phase without a
     * reference to the service. An absent key gives UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;
        playliststatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that putStatus writes.
        sharedpreferences = contextwrapper.getSharedPreferences("com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist nplaylist)
    {
        currentPlaylist = nplaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so the error path below runs only when the inputs are invalid or the
                // write throws.
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is known here, so only the filename goes out, and only when it is not
        // null.
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commits to preferences.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor preferenceseditor = sharedpreferences.edit();
            if (preferenceseditor != null)
            {
                preferenceseditor.putString(key, playliststatus.name());
                // commit writes before returning, so a getStatus call made after setStatus returns
                // sees the new value.
                preferenceseditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The kind of error comes from the status field, not from an argument, so callers must set
        // the status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read preferences, so they report the last committed status even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a load or expansion that is still running or
        // pending is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        
        if (action_LOAD.equals(action))
        {
            // Set first so isLoadingOrExpanding reports the load while the file is being read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default, DAY_IN_MILLIS, is 86,400,000 ms (one day) and applies only when the extra
            // is absent. createLoadIntent always sends 0.
            long max_age_in_millisecs = intent.getLongExtra("com.melvetia.sultan_omani.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, max_age_in_millisecs);
            // Checked after loadPlaylist so a CANCEL that arrived during the read overrides
            // whatever status loadPlaylist set, and any playlist read is discarded. An expander
            // left cancelled by an earlier EXPAND also stops this load.
            if (stopRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                // Broadcast success
                if (playlist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(broadcast_PLAYLIST_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    // AudioService hears of the playlist only after onHandleIntent checked for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers get only the id; the playlist itself is reachable through
                    // getCurrentPlaylist, which was already updated above.
                    broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
            } else {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast_intent);
            }
        }
        else if (action_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            boolean save = false;
            // Read once into a local, so the expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist current = currentPlaylist;
            
            if (current != null) {
                String playlistId = current.id;
                
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException for it.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save_after_expanding_extra = intent.getBooleanExtra("com.melvetia.sultan_omani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // Needs the flag and a filename other than the empty string. A null filename still
                // passes, because "".equals(null) is false, and savePlaylist later turns it into
                // ERROR_SAVING.
                if (!"".equals(filename) && save_after_expanding_extra)
                    save = true;
                
                if (stopRequested) {
                    // Reported once, here; the checks below are for an expansion that ran
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Seeded with the current playlist's id and title; description, artwork,
                        // author and category are copied in before the tracks are added and the
                        // playlist is built.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = current.description;
                            playlistExpander.artwork = current.artwork;
                            playlistExpander.author = current.author;
                            playlistExpander.category = current.category;
                            playlist = 
                                    playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
            
                // Covers a CANCEL that arrived while addTracks or build ran; the built playlist is
                // dropped and currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. currentPlaylist is swapped for it just after.
                    AudioService.onPlaylistExpanded(playlist);
                
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.melvetia.sultan_omani.Audioplayer_1581257137_b73bee5009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                
                    if (save) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                        // saving expand the final status is the save's outcome, not EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist means nothing to expand, so the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (action_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again when its inputs are valid; with no current playlist,
            // the status goes straight from here to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (action_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, before it is queued, so cancelling
        // takes effect while the worker is still busy with an earlier intent.
        if (intent != null && action_CANCEL.equals(intent.getAction()))
        {
            stopRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf with no start id stops the service regardless of later start requests, and
            // onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
