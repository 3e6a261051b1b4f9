package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on from onStartCommand on the main thread. Each status is written to SharedPreferences so
 * other components can poll it, and outcomes go out as broadcasts.
 */
public class Audioplayer_1581257137_c9c60cee27_PlaylistManager extends IntentService {
    /*package*/ static final String PREFS_NAME = "com.example.player.Audioplayer_1581257137_c9c60cee27.PlaylistManager";

    /**
     * For example, ACTION_LOAD is PREFS_NAME followed by ".action.LOAD". Senders must use these
     * constants, not literal strings.
     */
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED"; /* Broadcast sent once playlist successfully loaded */
    static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED"; /* Broadcast sent once playlist successfully expanded */
    static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED"; /* Broadcast sent once playlist successfully saved */
    static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED"; /* Broadcast sent if playlist not loaded */
    static final String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR"; /* broadcast sent on error */

    /* Parameters passed to the Intent */
    static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID"; /*Passed in to specify which Playlist to use */
    static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME"; /* Used when saving to file */
    static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS"; /* Broadcasts our current status */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS"; /* load only if less than this many milliseconds old */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; /* Passed in to specify whether to save after expanding */
    static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID"; /*Passed in to specify Files array res id to expand */
    static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID"; /*Passed in to specify Titles res id for expanding */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; /* Passed in to specify Descriptions res id for expanding */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID"; /* Passed in to specify Track Types res id for expanding*/

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives a single service instance. EXPAND and SAVE act on whatever playlist
     * was last loaded, expanded or set here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1581257137_c9c60cee27_PlaylistManager() {
        super("Audioplayer_1581257137_c9c60cee27_PlaylistManager"); /* Used for logging */
    }

    /* Read the current status of this IntentService from SharedPreferences */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (null != prefs && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Find out whether the Playlist Manager is currently expanding a playlist
     * @return true if it looks like we are currently expanding a playlist. False otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reflects the last persisted status, not whether work is actually running.
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Find out whether the Playlist Manager is currently loading or expanding
     * @return true if it looks like we are currently loading or expanding a playlist. False otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Find out whether the Playlist Manager is currently saving or expanding
     * @return true if it looks like we are currently saving or expanding a playlist. False otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Create a Load Intent
     * @param context Application context
     * @param playlistFilepath The file to load
     * @return The Intent
     */
    static Intent createLoadIntent(final Context context, final String playlistFilepath) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581257137_c9c60cee27_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilepath);
        /* A maximum age of zero disables the age check */
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from file, provided it is no more than the specified age
     * @param playlistFilepath File from which to load the playlist
     * @param maxAgeMilliseconds The maximum age of the file, in milliseconds, beyond which the playlist file is ignored
     * @return The loaded Playlist, or null if the file is too old or could not be loaded
     */
    private Playlist loadPlaylist(final String playlistFilepath, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in a field so a CANCEL or onDestroy can mark it cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            final long now = System.currentTimeMillis();
            /* Attempt to load the playlist from file */
            loader.open(this, playlistFilepath);

            // A cancelled load, or one with errors, sets CANCELLED_LOADING or ERROR_LOADING and
            // returns null.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: saved at 1,000 ms and now 61,000 ms gives an age of 60,000 ms.
                final long fileAgeMS = now - loader.timestamp;

                // A limit of zero or less accepts any age. Otherwise a negative age, from a save
                // time ahead of the clock, counts as stale. With the 24-hour default the limit is
                // 86,400,000 ms.
                if (maxAgeMilliseconds <= 0 || (fileAgeMS >= 0 && fileAgeMS <= maxAgeMilliseconds)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            }

        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Get the playlist preferences location
     * @return the name of the playlist preferences
     */
    public static String getPreferencesName() { return PREFS_NAME + "."; }

    /**
     * Used by the Service to set the Playlist
     * @param pl The Playlist
     */
    static void setCurrentPlaylist(final Playlist pl) { currentPlaylist = pl; }

    /**
     * Saves playlist as a file to "playlistFilepath"
     * @param playlist The playlist to save
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilepath) {
        // A null playlist, or a null or empty path, fails without attempting to write.
        if (playlist == null || playlistFilepath == null || "".equals(playlistFilepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilepath);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load. onDestroy leaves this one alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {
                try {
                    loader.write(this, playlistFilepath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilepath);

                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilepath);
                }
            }
        }
    }

    /*
     * Save the current status into SharedPreferences
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcasts copy it into EXTRA_STATUS. The stored copy
        // is what readStatus sees.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /* Broadcast that we've successfully completed an operation */
    private void broadcastPlaylistSaved(final String playlistFilepath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilepath);
        broadcaster.sendBroadcast(intent);
    }

    /* Save the current status to SharedPreferences */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes before returning, so the new status is readable as soon as
                // setStatus returns. This runs on the worker thread, so the wait does not hold up
                // the UI.
                editor.commit();
            }
        }
    }

    /* Broadcast that we've encountered an error */
    private void broadcastError(final String playlistFilepath) {
        // A null id leaves EXTRA_PLAYLIST_ID out of the broadcast.
        broadcastError(playlistFilepath, null /* Playlist Id */);
    }

    /* Broadcast that we've encountered an error */
    private void broadcastError(final String playlistFilepath, final String id) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time, so setStatus must be called before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFilepath) {
            intent.putExtra(EXTRA_FILENAME, playlistFilepath);
        }

        if (null != id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(intent);
    }

    /* Broadcast that a playlist has been loaded, so that listening activities can use it */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String playlistFilepath) {
        if (null != playlist) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            /* The loaded playlist becomes the current one */
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFilepath);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /* Broadcast that a playlist has been expanded, so that listening activities can use it */
    private void broadcastExpansion(final Playlist playlist) {
        if (null != playlist) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            /* The expanded playlist becomes the current one */
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Get the active playlist.
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /* Code to run when the IntentService is first created. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. All broadcasts come from onHandleIntent, which only
        // runs after onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on shutdown, but the loader is left alone while the status
        // is SAVING.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

        if (null != expander && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                /* Only load the playlist if the file is less than 24 hours old, by default */
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (null == filepath || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath);

                } else {
                    final Playlist playlist = loadPlaylist(filepath, maxAgeMilliseconds);

                    // Cancellation is checked after loading. A cancelled load therefore reports
                    // CANCELLED_LOADING even if loadPlaylist already returned a playlist, and the
                    // audio service is not told of it.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath);
                    } else {
                        if (playlist != null) {
                            // The status is already FRESH when the audio service is told, so a
                            // status read during that call sees the load as done.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(playlist, filepath);
                        } else {
                            // Covers stale, missing, failed and unfinished outcomes. Receivers
                            // tell them apart by EXTRA_STATUS.
                            broadcastPlaylistNotLoaded(filepath);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                boolean saveAfterExpanding = false;

                /* Get the current playlist and the data we need to expand */
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if (null != playlist) {
                    playlistId = playlist.id;
                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException. All four ids are therefore required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filepath = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving may be requested with no path.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filepath))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a CANCEL that arrived before expansion started; reported below.
                    if (cancelled) {
                        expanded = null;

                    } else if (null != playlist) {
                        final Resources res = getResources();

                        if (null != res) {
                            /* Create the expander */
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                /* Copy info over so we know the basics of this playlist */
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                /* Expand and build the Playlist */
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation takes precedence over a returned result, as in the LOAD branch.
                if (cancelled || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (null != expanded) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpansion(expanded);

                    if (saveAfterExpanding) {
                        // saveAfterExpanding can only be true if the filename was not empty above.
                        savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives. A cancel therefore
        // reaches work already running instead of waiting behind it in the queue.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                /* Mark that we've been cancelled */
                cancelled = true;

                if (null != loader) {
                    /* Mark the loader as cancelled */
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }
                /* Stop the service */
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast that a playlist was not loaded, so no point expanding
     * @param playlistFilepath The file that wasn't loaded
     */
    private void broadcastPlaylistNotLoaded(String playlistFilepath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilepath);
        broadcaster.sendBroadcast(intent);

    }
}
