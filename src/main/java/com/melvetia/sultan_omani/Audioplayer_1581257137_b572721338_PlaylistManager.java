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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. It reports each outcome through local broadcasts and mirrors its status into
 * SharedPreferences so other components can query it.
 */
public class Audioplayer_1581257137_b572721338_PlaylistManager extends IntentService {
  static final String ACTION_LOAD = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.action.LOAD",
          ACTION_SAVE = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.action.SAVE", ACTION_EXPAND = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.action.EXPAND", ACTION_CANCEL = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.action.CANCEL", INTENT_EXTRA_PREFIX = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.", EXTRA_FILENAME = "com.melvetia.sultan_omani.PlaylistManager.extra.FILENAME", EXTRA_MAX_AGE_MILLISECONDS = "com.melvetia.sultan_omani.PlaylistManager.extra.MAX_AGE_MILLISECS", EXTRA_EXPAND_FILES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.FILES_RES_ID", EXTRA_EXPAND_TITLES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TITLES_RES_ID", EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.melvetia.sultan_omani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", ACTION_PLAYLIST_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.broadcast.PLAYLIST_LOADED", ACTION_PLAYLIST_NOT_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", ACTION_PLAYLIST_EXPANDED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.broadcast.PLAYLIST_EXPANDED", ACTION_PLAYLIST_SAVED = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.broadcast.PLAYLIST_SAVED", ACTION_PLAYLIST_ERROR = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager.broadcast.ERROR", EXTRA_PLAYLIST_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.PLAYLIST_ID", EXTRA_STATUS = "com.melvetia.sultan_omani.PlaylistManager.extra.STATUS", PREFS_NAME = "com.melvetia.sultan_omani.Audioplayer_1581257137_b572721338.PlaylistManager", PREFS_KEY_STATUS = "STATUS";
  public Audioplayer_1581257137_b572721338_PlaylistManager() {
    super("Audioplayer_1581257137_b572721338_PlaylistManager");
  }

/**
 * Static so the playlist outlives this service, which IntentService stops once its queue is empty.
 */
static void setCurrentPlaylist(final Playlist p) {
    currentPlaylist = p;
}

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;
private volatile Playlist.PlaylistLoader store;
private volatile Playlist.PlaylistExpander builder;
private android.support.v4.content.LocalBroadcastManager broadcastManager;
private static Playlist currentPlaylist;

/**
 * Returns an Intent that starts this service to load the playlist stored in the given file.
 * The result is reported through a local broadcast.
 * @param c    The Context within which to work.
 * @param filename  the name of the playlist file to load.
 */
static Intent createLoadIntent(Context c, String filename) {
    // we're going to use an IntentService to do the loading on a different thread,
    // so make the Intent to start that service now
    Intent i = new Intent(
        ACTION_LOAD,
    	null,
    	c,
    	Audioplayer_1581257137_b572721338_PlaylistManager.class);

    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 (or below) skips the age check in loadPlaylist.
    i.putExtra(
        EXTRA_MAX_AGE_MILLISECONDS,
        0L);	// load from file storage whenever present, regardless of age

	return i;
}

/*
 * Returns the saved status of the PlaylistManager. The status is saved when
 * loading/expanding/saving is started and ended.
 * @param contextWrapper used to obtain a reference to SharedPreferences.
 */
static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	// Stored values come from name(), so valueOf maps them back; renaming an enum constant would
	// make an old stored value throw.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs =
		contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

static boolean isExpanding(ContextWrapper contextWrapper) {
	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

public static String getExtraPrefix() {
	return INTENT_EXTRA_PREFIX;
}

@Override
public void onCreate() {
	super.onCreate();

	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

/**
 * Saving is never cancelled here. The expander is cancelled whatever the status.
 */
@Override
public void onDestroy(){
	// Cancel any active loading or expanding of the playlist
	if(status != PlaylistStatus.SAVING) {	// tasks that can't be cancelled
		if(store != null) {
			if(store.isRunning() || store.isPending()) {
				store.state =
							Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
	}
	if(builder != null) {
		if(builder.isRunning() || builder.isPending()) {
			builder.cancel();
		}
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if(intent == null) {
		return;
	}
    final String action = intent.getAction();
    if(ACTION_LOAD.equals(action)) {
    	setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than 86,400,000 ms (24 h) count as stale.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 60 * 60 * 24 * 1000);
        Playlist playlist = null;
        Intent notLoadedIntent;
    	if((filename != null) && !"".equals(filename)) {
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked after loading, so a cancelled load reports CANCELLED_LOADING
			// even if a playlist was read.
			if(!cancelled &&
				(store == null || !store.isCancelled()) &&
				(builder == null || !builder.isCancelled())
			) {
				if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1581257137_b572721338_PlaylistManager.setCurrentPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				// user cancelled the operation
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
    	} else {
    		// A null or empty filename is reported as ERROR_LOADING.
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(filename, null);
    	}
    } else if(ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// expand the template of the current playlist, using the specified resources
		Playlist expandedPlaylist = null;
		String playlistID = null;
		// get the current playlist
		Playlist currentPlaylist = getCurrentPlaylist();
		// only a loaded playlist can be expanded
		if(currentPlaylist != null) {
			playlistID = currentPlaylist.id;

			// Each ID defaults to 0 when the extra is absent, so callers must supply all four
			// array resources.
			int filesResID = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0),
				titlesResID = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0),
				descriptionsResID = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0),
				trackTypesResID = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
			String[] filenames, titles, descriptions, trackTypes;
			boolean savePlaylistAfterExpanding = false;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// saving after expanding is only possible with a non-empty filename
			if(!"".equals(filename)) {
				savePlaylistAfterExpanding =
					intent.getBooleanExtra(
						EXTRA_EXPAND_SAVE_AFTER_EXPANDING,
						false
					);
			}

			// if the user cancelled the playlist expansion, quit early
			if(cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if(currentPlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					// instantiate a playlist builder
					builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

					if(builder != null) {
						filenames = res.getStringArray(filesResID);
						titles = res.getStringArray(titlesResID);
						descriptions = res.getStringArray(descriptionsResID);
						trackTypes = res.getStringArray(trackTypesResID);

						builder.repeat = currentPlaylist.repeat;
						builder.shuffle = (currentPlaylist.shuffle);
						builder.autoPlay = currentPlaylist.autoPlay;
						builder.artwork = currentPlaylist.artwork;

						expandedPlaylist = builder.addTracks(
							filenames, titles, descriptions, trackTypes
						).build();
					}
				}
			}
				// Checked before the null check, so a cancelled build reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if(builder != null && builder.isCancelled()) {
					// the task was cancelled, get out now
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, which also replaces the
					// current one below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1581257137_b572721338_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if(savePlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// No loaded playlist: playlistID is null, so the error broadcast carries no ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(
				Audioplayer_1581257137_b572721338_PlaylistManager.getCurrentPlaylist(), filename
			);
		} else if(ACTION_CANCEL.equals(action)) {
		// cancellation is handled in onStartCommand()
	}
}

/**
 * Returns null when the file is missing, unreadable, failed, cancelled or older than
 * maxAgeMillisecs, with the status set to say which.
 */
private Playlist loadPlaylist(
	String filename,
	long maxAgeMillisecs
) {
	// This local status is set only by the catch blocks and shadows the field.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	Playlist playlist = null;

	store = new Playlist.PlaylistLoader();
	if(store != null) {
		try {
			// Taken before opening, so the age is measured from when the load began.
			long timestamp = System.currentTimeMillis();
			store.open(
				this,
				filename
			);
			if(!store.isCancelled() && !store.hasFailed()) {
				// Example: max age 86,400,000 and a file saved 25 h ago gives fileAge 90,000,000,
				// which is STALE. A future timestamp gives a negative age, also stale unless max
				// age ≤ 0.
				long fileAge = timestamp - store.timestamp;
        		if(maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
				// read the playlist from the opened file
				playlist = store.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
        		} else {
            		setStatus(PlaylistStatus.STALE);
            		// return the playlist null for caller to handle it
            		return playlist;
        		}
			} else {
				// A cancelled or failed open that did not throw still ends the load.
				setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch(FileNotFoundException e) {
			// file not present
			status = PlaylistStatus.NOT_FOUND;
		} catch(IOException e) {
			// error loading file
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		// Save the current status
		setStatus(status);
	}

return playlist;
}

/**
 * Keeps the field and the stored preference in step. broadcastError reads the field, so call this
 * first.
 */
private void setStatus(PlaylistStatus status) {
	this.status = status;
	saveStatus(PREFS_KEY_STATUS, status);
}

/**
 * Saves the playlist to a file and reports the result through a local broadcast.
 * @param playlist  the playlist to save.
 * @param filename  the file to save the playlist to.
 */
private void savePlaylist(
	Playlist playlist,
	String filename
) {
	// A null playlist, or a null or empty filename, ends with ERROR_SAVING and no write.
	if(	playlist == null ||
		filename == null ||
		"".equals(filename)
	) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	// try to create a store
	store = new Playlist.PlaylistLoader(playlist);
	if(store == null) {
		// error creating store
		return;
	}

	// try to save the playlist
	try {
		store.write(this, filename);
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	} catch(IOException e) {
		// error saving the playlist
		e.printStackTrace();

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/*
 * Saves the specified PlaylistStatus under the specified key in this Application's preferences.
 * @param prefsKey    The preferences key to store the status under.
 * @param status  The status to store.
 */
private void saveStatus(String prefsKey, PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if(prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
			editor.putString(prefsKey, status.name());
			// commit() writes synchronously, so the status is stored before the following
			// broadcast is sent.
			editor.commit();
		}
	}
}

private void broadcastPlaylistSaved(String filename) {
	Intent savedIntent = new Intent();
	savedIntent.setAction(ACTION_PLAYLIST_SAVED);
	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	savedIntent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(savedIntent);
}

private void broadcastError(String filename, String id) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(ACTION_PLAYLIST_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if(filename != null) {
		errorIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if(id != null) {
		errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
	}
	broadcastManager.sendBroadcast(errorIntent);
}

/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect immediately
 * instead of waiting behind the running job.
 */
@Override
public int onStartCommand(Intent intent, int flags, final int startId) {
	// check for cancellation request first
	if(intent != null) {
		if(ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// stop the store doing its business
			if(store != null) {
				store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			// stop the builder doing its business
			if(builder != null) {
				builder.cancel();
			}

			// stop ourselves gracefully
			stopSelf();
		}
	}

	// Must be called so IntentService queues the intent. CANCEL intents also reach onHandleIntent,
	// which ignores them.
	int ret = super.onStartCommand(intent, flags, startId);

return ret;
}
}
