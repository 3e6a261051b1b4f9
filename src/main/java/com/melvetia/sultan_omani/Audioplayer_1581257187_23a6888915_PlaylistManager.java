/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, driven by intents whose action names are built from ID_ROOT. Each step sets a
 * PlaylistStatus that is kept in the volatile status field and committed to private
 * SharedPreferences, so other components can poll it through readStatus, isLoading, isExpanding
 * and isSaving. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. Successful loads and expansions replace the static currentPlaylist and notify
 * AudioService. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service, while the worker checks those flags after its
 * long steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1581257187_23a6888915_PlaylistManager extends IntentService {

    /**
     * Extra keys are rooted at PACKAGE_NAME, while actions, broadcasts and the preferences file
     * name are rooted at ID_ROOT, so senders and receivers must use these constants rather than
     * rebuild the strings.
     */
    private static final String PACKAGE_NAME = "com.example.audioapp";
    private static final String ID_ROOT    = "com.example.audioapp.Audioplayer_1581257187_23a6888915";

    private static final String ACTION_PREFIX                  = ID_ROOT + ".PlaylistManager.action.";
    private static final String ACTION_LOAD                    = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND                  = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE                    = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL                  = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX                   = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX               = ID_ROOT + ".PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR                = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String STATUS_PREFS_NAME = ID_ROOT + ".PlaylistManager";
    private static final String KEY_STATUS_CODE = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives any one service instance; EXPAND and SAVE work from it, and
     * getCurrentPlaylist and setCurrentPlaylist expose it within the package.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by the worker in loadPlaylist, savePlaylist and the EXPAND branch, and read on the main
     * thread by onStartCommand and onDestroy to cancel work in progress, so both are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand for a cancel action; nothing in this class clears it, so it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1581257187_23a6888915_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1581257187_23a6888915_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * ACTION_PREFIX and BROADCAST_PREFIX both begin with this string, so one prefix test matches
     * either kind of action.
     */
    public static String getActionPrefix() {
        return ID_ROOT + ".PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileUri) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581257187_23a6888915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileUri);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // read; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored status the result stays UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (statusPrefs != null && statusPrefs.contains(KEY_STATUS_CODE)) {
            String statusString = statusPrefs.getString(KEY_STATUS_CODE, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper cw) {
        boolean loading = false;

        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, since an
        // expansion may end with a save. Each check rereads the preferences, so it reflects the
        // last committed status.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) loading = true;

        return loading;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) expanding = true;

        return expanding;
    }

    static boolean isSaving(ContextWrapper cw) {
        boolean saving = false;

        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) saving = true;

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader present while status is SAVING is writing a file and is left alone; any other
        // pending or running loader is marked CANCELLED, and a live expander is cancelled, before
        // the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file is touched, so isLoading reports true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day (86,400,000 ms); createLoadIntent
                // passes 0, which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING;
                // broadcastError leaves out the filename extra only when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a result: even if loadPlaylist returned a playlist, a
                    // cancel flagged on this instance, its loader or its expander gives
                    // CANCELLED_LOADING and an error broadcast, and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // broadcastPlaylistLoaded also installs the playlist as currentPlaylist
                        // and informs AudioService; status stays FRESH as loadPlaylist left it.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // status is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion always starts from the static currentPlaylist, so a load must have
                // succeeded first; otherwise the outer else reports ERROR_EXPANDING with neither
                // filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, and all four arrays
                    // are fetched below, so the sender must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename does not: the boolean
                    // extra is still read, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpansion = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            // The expander is stored in the field before addTracks runs, so
                            // onStartCommand and onDestroy can cancel it mid-build; the source
                            // playlist's metadata is copied onto it first.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand() on the main thread while
                    // addTracks() runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService hears of the expanded playlist before the broadcast, which
                        // also replaces currentPlaylist. The optional save runs after EXPANDED is
                        // set, moving status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpansion) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed here and again inside savePlaylist; a null currentPlaylist
                // or missing filename ends as ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so it can reach a loader or
        // expander the worker is busy with; the queued cancel intent itself does nothing in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancellation for anything still
            // pending or running.
            this.stopSelf();
        }

        // The intent is still passed on, so IntentService queues it like any other request.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written through at once, so readers in other components see each
        // step, not only the last.
        putStatus(KEY_STATUS_CODE, this.status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so a slow open does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;
                    // A timestamp in the future, giving a negative age, also counts as stale.
                    // Example: with the one-day default and a file stamped two days ago, age
                    // 172,800,000 exceeds 86,400,000, so status becomes STALE and null is
                    // returned.
                    if (maxAgeMilliseconds > 0 && (loaderAge < 0 || loaderAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist() returns.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else {
                    // open can return without throwing yet leave the loader cancelled or failed;
                    // the status tells these two cases apart.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean builtFile = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer built from the playlist, which is why onDestroy
            // skips it while status is SAVING; a cancel intent still marks it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    builtFile = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    builtFile = false;
                }
            }
        }

        // Each path ends in exactly one broadcast: SAVED with the filename, or ERROR_SAVING
        // whether the inputs were rejected or the write threw.
        if (builtFile) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String originalFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            // AudioService is told once the load is known not to be cancelled.
            AudioService.onPlaylistLoaded(playlist);
            intent.putExtra(EXTRA_FILENAME, originalFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String originalFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, originalFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name says which step failed or was cancelled; filename and playlist id are
        // added only when known, so receivers must treat both as optional.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
