/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, each selected by the action of the starting intent. Results go out as local broadcasts.
 * Progress is written as a status name to a private SharedPreferences file, so the static helpers
 * can report it to other components without a service instance. The loaded or expanded playlist is
 * kept in a static field that expand and save read, and AudioService is notified when it changes.
 * A cancel request is handled in onStartCommand on the main thread, which flips volatile flags
 * that the worker checks between steps.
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

public class Audioplayer_1581257137_aed6ba0f56_PlaylistManager extends IntentService {

    /**
     * Intent extra keys: the filename, playlist ID and status also travel on the outgoing
     * broadcasts, while the resource-ID and save flags are read only by the expand action.
     */
    static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions share the prefix from getActionPrefix, so receivers must register with
     * these constants rather than literal strings.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Static, so it is shared by every instance and outlives a stopped service while the process
     * lives; expand uses it as the source and save writes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the age limit a load uses when its intent
     * carries no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Last status set on this instance; broadcastError copies it into EXTRA_STATUS, so setStatus
     * must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster = null;

    /**
     * These three are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * Passing 0 as max age makes loadPlaylist skip the age check, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581257137_aed6ba0f56_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the playlist was read. Status is left as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or as CANCELLED_LOADING if the loader reports cancelled. The loader is kept in
     * a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist resultPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file is not counted
                // against the playlist's age.
                long now = System.currentTimeMillis();
                Playlist loadedPlaylist = null;
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeSinceSaved = now - loader.timestamp;
                    // Example: a limit of 86,400,000 with a file saved 90,000,000 ms ago gives
                    // STALE and a null result. A timestamp in the future makes timeSinceSaved
                    // negative, which also counts as STALE.
                    if((maxAgeMillis <= 0) || (timeSinceSaved >= 0 && timeSinceSaved <= maxAgeMillis)) {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        resultPlaylist = loadedPlaylist;
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, so
                // a missing file is reported as NOT_FOUND rather than as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultPlaylist;
    }

    /**
     * Read playlist manager status and return as a PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the same preferences file that saveStatus writes, so the two file names must stay
        // identical. A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.example.audioapp.Audioplayer_1581257137_aed6ba0f56.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_KEY)) {
                String statusStr = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    /**
     * Called from the static field initializers above, so it must not depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.example.audioapp.Audioplayer_1581257137_aed6ba0f56.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast. Success returns early, so that tail runs only on
     * rejection or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the writer means onDestroy sees status SAVING and
            // does not cancel the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Keeps the in-memory field and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a static reader in another component
     * sees the new status once setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.example.audioapp.Audioplayer_1581257137_aed6ba0f56.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlist ID is left out of the intent rather than sent as null. The load
     * path passes only a filename, and the expand path passes only an ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving in the checks below, since an expand may end in
     * a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1581257137_aed6ba0f56_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Audioplayer_1581257137_aed6ba0f56_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; the broadcast helpers use it without a null check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // An unfinished load is cancelled, but a save in progress (status SAVING) is left to
        // finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            // If we're in the middle of a load, cancel it
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the 24-hour default only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                final Playlist resultPlaylist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    resultPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over a result. A playlist that loaded is then
                    // reported as CANCELLED_LOADING, and currentPlaylist and AudioService are left
                    // unchanged.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (resultPlaylist != null) {
                        if(resultPlaylist != null) {
                            Intent broadcastResultIntent = new Intent();
                            broadcastResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before AudioService is told and before
                            // the broadcast, so listeners calling getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = resultPlaylist;
                            AudioService.onPlaylistLoaded(resultPlaylist);
                            broadcastResultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastResultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(broadcastResultIntent);
                        }
                    }
                    else {
                        Intent broadcastResultIntent = new Intent();
                        broadcastResultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind (STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if the read yielded null), so receivers can tell
                        // why nothing loaded.
                        broadcastResultIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastResultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastResultIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                // A local copy of the shared field, so the rest of this branch works on one
                // playlist even if the field is reassigned.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    expandedPlaylistId = sourcePlaylist.id;
                    // Try to expand it
                    int longFilenamesArrRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int longTitlesArrRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int longDescsArrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int longTrackTypesArrRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test, because "".equals(null) is false; if
                    // the flag is set, savePlaylist then rejects the null filename with
                    // ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource arrays are read, so a cancel that arrived
                    // earlier avoids the expansion work.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(longFilenamesArrRes);
                                String[] titles = resources.getStringArray(longTitlesArrRes);
                                String[] descriptions = resources.getStringArray(longDescsArrRes);
                                String[] trackTypes = resources.getStringArray(longTrackTypesArrRes);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Album, genre, artist and year are copied from the source, so the
                                // expanded playlist keeps the same metadata alongside its ID and
                                // title.
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.year = sourcePlaylist.year;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after build, because a cancel arriving on the main thread
                    // during addTracks marks the expander cancelled.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first; then the static field is replaced before
                        // the broadcast, so receivers read the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcastResultIntent = new Intent();
                            broadcastResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastResultIntent);
                        }
                        // The save then overwrites the EXPANDED status with SAVED or ERROR_SAVING
                        // and sends its own broadcast.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded, savePlaylist receives null and the
                // request ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expand that is already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The superclass still queues every intent, including a cancel, which then reaches
        // onHandleIntent and matches no work there.
        return super.onStartCommand(intent, flags, startId);
    }
}
