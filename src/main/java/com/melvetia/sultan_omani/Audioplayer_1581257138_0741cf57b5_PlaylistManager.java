/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and can reject it as stale by age. An expand builds a new playlist from
 * the current one plus string-array resources through Playlist.PlaylistExpander, and can then save
 * it. A save writes the current playlist to a file, and each loaded or expanded playlist is kept
 * in a static field and handed to AudioService. Every status change goes both to a volatile field
 * and to private SharedPreferences, so static helpers can query it from other components, while a
 * cancel intent is acted on in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1581257138_0741cf57b5_PlaylistManager extends IntentService {

    /**
     * Shared start of every action and broadcast name below; request names continue with "action."
     * and outgoing broadcast names with "broadcast.".
     */
    private static final String P_ACTION_PREFIX	= "com.example.sultan_omani.Audioplayer_1581257138_0741cf57b5.PlaylistManager.";

    /**
     * Outgoing broadcast names, each sent with CATEGORY_DEFAULT, so an IntentFilter must list that
     * category as well as the action to receive them.
     */
    private static final String P_ACTION_ERROR_B = P_ACTION_PREFIX + "broadcast.ERROR";
    private static final String P_ACTION_LOADED_B = P_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String P_ACTION_NOT_LOADED_B = P_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String P_ACTION_EXPANDED_B = P_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String P_ACTION_SAVED_B = P_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String P_ACTION_LOAD = P_ACTION_PREFIX + "action.LOAD";
    private static final String P_ACTION_EXPAND = P_ACTION_PREFIX + "action.EXPAND";
    private static final String P_ACTION_SAVE = P_ACTION_PREFIX + "action.SAVE";
    private static final String P_ACTION_CANCEL = P_ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions and are shared by requests and broadcasts.
     */
    private static final String P_EXTRA_PREFIX = "com.example.sultan_omani.PlaylistManager.extra.";
    private static final String P_EXTRA_FILENAME = P_EXTRA_PREFIX + "FILENAME";
    private static final String P_EXTRA_PLAYLIST_ID = P_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns the age check off; a load request without this extra gets one
     * day.
     */
    private static final String P_EXTRA_MAX_AGE_MILLISECS = P_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String P_EXTRA_STATUS = P_EXTRA_PREFIX + "STATUS";

    /**
     * Resource ids of four string arrays that an expand request reads and passes together to
     * addTracks.
     */
    private static final String P_EXTRA_FILES_RES_ID = P_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String P_EXTRA_TITLES_RES_ID = P_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String P_EXTRA_DESCRIPTIONS_RES_ID = P_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String P_EXTRA_TRACK_TYPES_RES_ID = P_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String P_EXTRA_SAVE_AFTER_EXPANDING = P_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file; the PREF_STATUS key in it holds a PlaylistStatus name.
     */
    private static final String PREF_PREFIX = "com.example.sultan_omani.Audioplayer_1581257138_0741cf57b5.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared here, so later loads and expands handled by the
     * same instance report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance; replaced only after a load or expand succeeds, and
     * read by save requests.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return P_ACTION_PREFIX;
    }

    /**
     * The name given to the IntentService worker thread.
     */
    public Audioplayer_1581257138_0741cf57b5_PlaylistManager() {
        super("Audioplayer_1581257138_0741cf57b5_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581257138_0741cf57b5_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component can ask
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filesFilename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so the file is read whatever
        // its timestamp.
        Intent intent = new Intent(P_ACTION_LOAD, null, context, Audioplayer_1581257138_0741cf57b5_PlaylistManager.class);
        intent.putExtra(P_EXTRA_FILENAME, filesFilename);
        intent.putExtra(P_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been written; the stored string always comes from an enum
     * name in writeStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREF_STATUS)) {
            String sstatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sstatus);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every later broadcast, all sent from the worker thread, can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't destroy an ongoing saving task
        if(status != PlaylistStatus.SAVING && storage != null) {
            // Only a loader still running or pending is marked CANCELLED; a finished one is left
            // alone.
            if(storage.isRunning() || storage.isPending())
                storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Rejects the request before the status becomes SAVING; a null filename is simply left off
        // the error broadcast.
        if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader, so a cancel or onDestroy now acts on this save.
        storage = new Playlist.PlaylistLoader(playlist);
        if(storage != null) {
            try {
                // SAVED is set only if write returns without an IOException.
                storage.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise null, with the status
     * giving the reason: STALE, CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before open, so the file age is measured against the moment
                // loading began.
                long start = System.currentTimeMillis();
                storage.open(this, playlistFilename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long fileAge = start - storage.timestamp;
                    // With maxAge 86400000 and a file stamped two days before start, fileAge is
                    // 172800000 and the result is STALE; a timestamp later than start gives a
                    // negative age and is also STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (P_ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(P_EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(P_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                // Checked after the load returns; a cancel from the flag, the loader or an earlier
                // expander turns any result into CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(P_ACTION_LOADED_B);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before AudioService and receivers hear
                        // of it, so a receiver calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        // AudioService is told once the load is known not to be cancelled.
                        AudioService.onPlaylistLoaded(playlist);

                        broadcast.putExtra(P_EXTRA_FILENAME, playlistFilename);
                        // The loaded broadcast carries the filename and the playlist id; the
                        // status stays FRESH.
                        broadcast.putExtra(P_EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // The not-loaded broadcast carries the status name and the filename.
                        Intent broadcast = new Intent();
                        broadcast.setAction(P_ACTION_NOT_LOADED_B);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(P_EXTRA_STATUS, status.name());
                        broadcast.putExtra(P_EXTRA_FILENAME, playlistFilename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (P_ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding answer true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                String playlistId = null;

                // An expand needs a loaded or expanded playlist to build on.
                if(current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = current.id;

                // Each id defaults to 0 when its extra is absent.
                int files_res_id = intent.getIntExtra(P_EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(P_EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(P_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(P_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(P_EXTRA_FILENAME);

                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and ends in ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(P_EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;

                // A cancel that arrived earlier stops the expand before any resources are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the current playlist's id and title, and the
                        // lines below copy its remaining metadata.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] types = resources.getStringArray(track_types_res_id);

                            expander.author = current.author;
                            expander.artwork = current.artwork;
                            expander.description = current.description;
                            expander.genre = current.genre;

                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked after build, so a cancel during addTracks discards the result.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // Status and AudioService are updated before the broadcast, so a receiver
                        // querying the status sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(P_ACTION_EXPANDED_B);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(P_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);

                        // Runs on the same worker thread after the expanded broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (P_ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(P_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            } else if (P_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (P_ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // After stopSelf the service is destroyed, and onDestroy cancels whatever is still
                // running or pending, except a loader that is saving.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void writeStatus(String statusType, PlaylistStatus status) {
        // commit writes synchronously, which is fine on the worker thread and lets readStatus see
        // the new value at once.
        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null) {
                preferencesEditor.putString(statusType, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Keeps the field, read by broadcastError and onDestroy, and the persisted value, read by the
     * static checks, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * The status extra comes from the field, so callers set the status first; a null filename or
     * id is left out.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(P_ACTION_ERROR_B);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P_EXTRA_STATUS, status.name());

        if(playlistFilename != null) {
            broadcast.putExtra(P_EXTRA_FILENAME, playlistFilename);
        }

        if(playlistId != null) {
            broadcast.putExtra(P_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The saved broadcast carries only the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(P_ACTION_SAVED_B);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
