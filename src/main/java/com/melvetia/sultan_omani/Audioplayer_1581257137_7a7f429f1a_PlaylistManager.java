/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, one queued intent
 * at a time. Each outcome goes out as a local broadcast. Progress is kept in a status field that
 * setStatus also writes to SharedPreferences, so other components can poll it through readStatus.
 * LOAD reads a file through Playlist.PlaylistLoader and parks the result in the static
 * loadedPlaylist. EXPAND and SAVE then work from that static field, which setLoadedPlaylist can
 * also fill. CANCEL is caught in onStartCommand on the main thread and only raises flags that the
 * worker checks between steps.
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

public class Audioplayer_1581257137_7a7f429f1a_PlaylistManager extends IntentService {
	/**
	 * Serves as the SharedPreferences file name for the persisted status and as the base of
	 * getActionPrefix.
	 */
	private static final String PlaylistManager_KEY_PREFIX = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager";
	private static final String PlaylistManager_STATUS = "STATUS";
	/**
	 * Default LOAD age limit when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long PlaylistManager_MAX_AGE_24HOURS = 86400000L;

	private static final String PlaylistManager_KEY_LOAD = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.action.LOAD";
	private static final String PlaylistManager_KEY_EXPAND = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.action.EXPAND";
	private static final String PlaylistManager_KEY_SAVE = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.action.SAVE";
	private static final String PlaylistManager_KEY_CANCEL = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.action.CANCEL";

	private static final String PlaylistManager_KEY_BROADCAST_PLAYLIST_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_KEY_BROADCAST_PLAYLIST_NOT_LOADED = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_KEY_BROADCAST_PLAYLIST_EXPANDED = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_KEY_BROADCAST_PLAYLIST_SAVED = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistManager_KEY_BROADCAST_ERROR = "com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager.broadcast.ERROR";

	private static final String PlaylistManager_KEY_EXTRA_FILENAME = "com.melvetia.sultan_omani.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManager_KEY_EXTRA_MAX_AGE_MILLISECS = "com.melvetia.sultan_omani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManager_KEY_EXTRA_STATUS = "com.melvetia.sultan_omani.PlaylistManager.extra.STATUS";
	private static final String PlaylistManager_KEY_EXTRA_PLAYLIST_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PlaylistManager_KEY_EXTRA_FILES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManager_KEY_EXTRA_TITLES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManager_KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_KEY_EXTRA_TRACK_TYPES_RES_ID = "com.melvetia.sultan_omani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistManager_KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.melvetia.sultan_omani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance in the process. It is the value shared by
	 * LOAD, EXPAND, SAVE and the static getter and setter.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread may still be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand sets this, and no shown code clears it. Once it is set, every later LOAD
	 * or EXPAND handled by this instance takes a cancel branch.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1581257137_7a7f429f1a_PlaylistManager() {
		super("Audioplayer_1581257137_7a7f429f1a_PlaylistManager");
	}

	/**
	 * Returns null on every failure. When the loader reports cancelled or failed, status becomes
	 * CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds) {
		// Goes from open to an age check and then to readPlaylist. Status becomes FRESH only when
		// readPlaylist returns without throwing.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile == null)
			return playlist;
		
		try {
			final long currentTimeMilliseconds = System.currentTimeMillis();
			final long timeDiff;
			
			// If open throws FileNotFoundException, the status becomes NOT_FOUND.
			playlistFile.open(this, filename);
			
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// The age is measured against the file's stored timestamp, using the time captured
			// before open, so the time open takes is not counted.
			timeDiff = currentTimeMilliseconds - playlistFile.timestamp;
			
			// A zero or negative limit turns the check off. Otherwise a future timestamp or an
			// overlong age counts as STALE. For example, a limit of 86,400,000 and a timestamp
			// 90,000,000 ms old gives timeDiff 90,000,000, which exceeds the limit, so the result
			// is STALE.
			if (maxAgeMilliseconds > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}

			playlist = playlistFile.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so a loader used for writing is not marked cancelled
		// on destroy.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		{
			final String action = intent.getAction();
	
			if (PlaylistManager_KEY_LOAD.equals(action)) {
				final String filename;
				final long maxAgeMilliseconds;
				final Playlist playlist;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(PlaylistManager_KEY_EXTRA_FILENAME);
				// A missing extra falls back to 24 hours, while createLoadIntent passes 0 and so
				// turns off the staleness check.
				maxAgeMilliseconds = intent.getLongExtra(PlaylistManager_KEY_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_MAX_AGE_24HOURS);
				
				{
					boolean ok = false;
					
					// A null or empty filename sets ERROR_LOADING without touching the loader. A
					// null name is left out of the error broadcast, and an empty one is included.
					if (filename != null && !"".equals(filename))
						ok = true;
	                
					if (ok) {
						playlist = loadPlaylist(filename, maxAgeMilliseconds);
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
	                    return;
					}
				}
				
				// Checked after loading because a CANCEL can arrive on the main thread while open
				// or readPlaylist is running. The builder check sees any builder left over from an
				// earlier EXPAND.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Status here can be STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(PlaylistManager_KEY_BROADCAST_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBroadcast);
					return;
				}
				
				if (playlist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(PlaylistManager_KEY_BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before AudioService is told and before the broadcast, so anyone
					// reacting can already read it through getLoadedPlaylist.
					loadedPlaylist = playlist;
					// AudioService is told once the load is known not to be cancelled, before the
					// LOADED broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
		
					intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_FILENAME, filename);
					// Only the filename and id travel in the intent; the playlist object is
					// reachable through the static field.
					intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else if (PlaylistManager_KEY_EXPAND.equals(action)) {
				final Playlist playlist;
				final Playlist expandedPlaylist;
				final String[] files;
				final int filesResId;
				final String filename;
				final String[] titles;
				final int titlesResId;
				final String[] descriptions; 
				final int descriptionsResId;
				final int trackTypesResId;
				final String[] trackTypes;
				final String playlistId;
				final boolean saveAfterExpanding;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever the static field holds, whether it came from a LOAD, an earlier
				// EXPAND or setLoadedPlaylist.
				playlist = loadedPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = playlist.id;
				
				// Each resource id defaults to 0. Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				filesResId = intent.getIntExtra(PlaylistManager_KEY_EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(PlaylistManager_KEY_EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(PlaylistManager_KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(PlaylistManager_KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(PlaylistManager_KEY_EXTRA_FILENAME);
				// Saving is chained only when the flag is true and the filename is not the empty
				// string. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_KEY_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			
						if (playlistBuilder == null) {
							expandedPlaylist = null;
						}
						else {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
		
							// The builder starts from the loaded playlist's id and title and
							// copies its description, genre, author and artwork. The tracks come
							// only from the four resource arrays.
							playlistBuilder.description = playlist.description;
							playlistBuilder.genre = playlist.genre;
							playlistBuilder.author = playlist.author;
							playlistBuilder.artwork = playlist.artwork;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}

				// A CANCEL may arrive while build runs. In that case the built result is dropped,
				// and neither AudioService nor loadedPlaylist sees it.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field is replaced
					// and before the EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(PlaylistManager_KEY_BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replacing the static field means a later SAVE writes the expanded playlist,
					// not the one originally loaded.
					loadedPlaylist = expandedPlaylist;
		
					intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else if (PlaylistManager_KEY_SAVE.equals(action)) {
				final Playlist playlist;
				final String filename;
				
				// Set before the null checks in savePlaylist, so isSaving reports true even for a
				// save that fails at once.
				setStatus(PlaylistStatus.SAVING);

				playlist = loadedPlaylist;
				filename = intent.getStringExtra(PlaylistManager_KEY_EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (PlaylistManager_KEY_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as soon as the intent arrives, not queued behind the intent the
	    // worker is busy with. That lets CANCEL stop a running load or expand. The intent still
	    // goes to super and reaches the empty CANCEL branch later.
	    if (intent != null && PlaylistManager_KEY_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			
			if (playlistBuilder != null)
				playlistBuilder.cancel();
	        
	        stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename gives ERROR_SAVING and an error broadcast carrying the
		// filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Writing reuses the playlistFile field, so a CANCEL that arrives during a save also marks
		// this writer's state as CANCELLED.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null)
			return;
			
		try {
			playlistFile.write(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra comes from the current field, so callers must call setStatus before this.
	 * Null filename or id extras are left out instead of being put in as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(PlaylistManager_KEY_BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_STATUS, status.name());
		
		if (filename != null)
			intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Returns the preference-file prefix with a trailing dot added.
	 */
	public static String getActionPrefix() {
		return PlaylistManager_KEY_PREFIX + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check, so this intent loads the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PlaylistManager_KEY_LOAD, null, context, Audioplayer_1581257137_7a7f429f1a_PlaylistManager.class);
		intent.putExtra(PlaylistManager_KEY_EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager_KEY_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Counts EXPANDING as loading as well; isSaving below also counts EXPANDING as saving. Both
	 * read the persisted status, not an instance field.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the value setStatus persisted, so it works from any component without a service
	 * instance. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PlaylistManager_KEY_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PlaylistManager_STATUS)) status = PlaylistStatus.valueOf(sharedPreferences.getString(PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1581257137_7a7f429f1a_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Keeps the in-memory field for this instance's broadcasts and persists the same value for
	 * static readers such as readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		{
			final String key = PlaylistManager_STATUS;
			saveStatus(key, status);
	    }
	}

	/**
	 * commit writes to storage before it returns, so a status read right afterwards through
	 * readStatus sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PlaylistManager_KEY_PREFIX, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
		
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries only the filename. The status SAVED is set by the caller just before this.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(PlaylistManager_KEY_BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(PlaylistManager_KEY_EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intentBroadcast);
	}
}
