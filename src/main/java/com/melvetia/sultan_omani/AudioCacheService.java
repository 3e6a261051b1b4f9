/*
 * Keeps one current in-memory cache of audio entries, keyed by source URI, and drives separate
 * loader, saver, updater and downloader services whose results come back as local broadcasts to
 * four inner receivers. The current map sits under currentFileName, and other maps are held in a
 * static registry by file name so a switch or save can still reach them. enqueueDownload raises a
 * foreground notification and adds to foregroundCount, and end replies for pending or current-file
 * downloads call releaseForeground, which saves and drops the notification once the count reaches
 * zero. Status changes stamp lastChangeTime, and hasChanges compares it with the start of the last
 * confirmed save. onCreate must run before any receiver or broadcast helper, since it sets
 * localBroadcastManager.
 */
package com.melvetia.sultan_omani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients as CacheOperations through ServiceBinder and also takes string actions
 * through onStartCommand; both paths act on the same currentCache.
 */
public class AudioCacheService extends Service implements CacheOperations
{
	/**
	 * Capacity argument for the maps this service creates: in the field initializer, in onCreate
	 * and in switchCurrent.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Static, so registered maps outlive a service instance; created on the first putCache and
	 * backed by a ConcurrentHashMap. Keys are cache file names.
	 */
	private static Map<String,AudioCacheMap> cacheByFileName;

	/**
	 * A null cache removes the entry instead of storing it; a null or empty filename is ignored
	 * either way.
	 */
	public static void putCache( String filename, AudioCacheMap cache )
	{
		if( filename != null && filename.length() > 0 )
		{
			if( cacheByFileName == null )
			{
				cacheByFileName = new ConcurrentHashMap<>();
			}
			if( cacheByFileName != null )
			{
				if( cache != null )
				{
					cacheByFileName.put( filename, cache );
				}
				else
				{
					cacheByFileName.remove( filename );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first putCache, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache( String filename )
	{
		AudioCacheMap m = null;
		if( filename != null && filename.length() > 0 && cacheByFileName != null )
		{
			m = cacheByFileName.get( filename );
		}
		return m;
	}

	/**
	 * Sets "notfound_" plus the name in the "AudioCacheService" preferences; loadAndMerge reads
	 * the same key and then skips that file. apply writes in the background, so the flag is
	 * visible in memory at once but reaches disk later.
	 */
	private static void markNotFound( Context ctx, String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			SharedPreferences sp = ctx.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
			if( sp != null )
			{
				SharedPreferences.Editor editor = sp.edit();
				if( editor != null )
				{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Set in onCreate; receiver registration and all of the broadcast helpers go through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind builds a new binder that wraps this service as CacheOperations.
		ServiceBinder<CacheOperations> binder = new ServiceBinder<>( this );
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		// NetworkUtils gets a context here, before enqueueDownload and deleteFromCache call
		// NetworkUtils.isConnected.
		NetworkUtils.setContext( this );

		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		// Notification channels exist only from Android O on. The id "audio_cache" must match the
		// one getNotificationBuilder passes, or the download notification would be posted to a
		// channel that does not exist.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			String channelID = "audio_cache";
			String channelName = getString( R.string.audio_manager_notification_channel );
			NotificationChannel channel = new NotificationChannel( channelID, channelName, NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// The field initializer already made a map; it is replaced only when null or the shared
		// EMPTY instance, so a status listener is not attached to EMPTY.
		if( currentCache == null || currentCache == AudioCacheMap.EMPTY )
		{
			currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );
		}
		// From here on, status changes in the current map stamp lastChangeTime and go out as
		// STATUS_CHANGE broadcasts.
		currentCache.statusListener = statusCallback;

		// Each receiver is registered only while its field is null; onDestroy unregisters it and
		// sets the field back to null.
		if( downloaderReceiver == null )
		{
			// Downloader replies for the current cache file or for URIs the current map holds;
			// FileDownloaderReceiver sorts them by action.
			IntentFilter filter = new IntentFilter( "com.example.app.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.example.app.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.example.app.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.example.app.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.example.app.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
			{
				localBroadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.app.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.example.app.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.example.app.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				localBroadcastManager.registerReceiver( saverReceiver, filter );
				// startSaver refuses a name equal to savingFileName, and no save uses an empty
				// name, so "" here means no save is running.
				savingFileName = "";
			}
		}

		if( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.app.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.example.app.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.example.app.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				localBroadcastManager.registerReceiver( loaderReceiver, filter );
				// startLoader likewise refuses a name equal to loadingFileName, so "" means no
				// load is running.
				loadingFileName = "";
			}
		}

		if( updaterReceiver == null )
		{
			// SAVED here is the updater's reply after it records a download for a cache file other
			// than the current one.
			IntentFilter filter = new IntentFilter( "com.example.app.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.example.app.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.example.app.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
			{
				localBroadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if( downloaderReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if( saverReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if( loaderReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if( updaterReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		// Receivers are gone by now, so no late reply can change state. saveIfChanged may still
		// start a save, and startSaver registers the map by name, so it stays reachable after
		// currentCache is cleared below.
		saveIfChanged();
		if( currentCache != null )
		{
			// The map may stay in the static registry, so its listeners are detached to stop it
			// calling into this destroyed instance.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// START and SET_ITEM only start the service; the other actions map onto the public
		// methods. START_NOT_STICKY means the system will not recreate the service after killing
		// it just to deliver a null intent.
		String action = intent.getAction();
		if( action.equals( "com.example.app.AudioCache.action.START" ) )
		{
		}
		else if( action.equals( "com.example.app.AudioCache.action.SAVE_CACHE" ) )
		{
			// A missing or empty FILENAME falls back to currentFileName. If both are empty,
			// startSaver receives an empty name and starts nothing.
			String fn = intent.getStringExtra( "com.example.app.extra.FILENAME" );
			if( fn == null || fn.length() == 0 )
			{
				if( currentFileName != null && currentFileName.length() > 0 )
				{
					fn = currentFileName;
				}
			}
			boolean done = false;
			// With ONLY_IF_CHANGED a save starts only when hasChanges is true; without it the
			// current map is saved under fn even if unchanged, and fn may differ from
			// currentFileName.
			boolean onlyIfChanged = intent.getBooleanExtra( "com.example.app.extra.ONLY_IF_CHANGED", false );
			if( onlyIfChanged && !hasChanges() )
			{
				done = true;
			}
			if( !done )
			{
				saveCurrent( fn );
			}
		}
		else if( action.equals( "com.example.app.AudioCache.action.LOAD_CACHE" ) )
		{
			String fn = intent.getStringExtra( "com.example.app.extra.FILENAME" );
			if( fn == null || fn.length() == 0 )
			{
				if( currentFileName != null && currentFileName.length() > 0 )
				{
					fn = currentFileName;
				}
			}
			// startLoader drops an empty name or one already loading; the loader receiver applies
			// the result only if the name equals currentFileName when LOADED arrives.
			startLoader( fn );
		}
		else if( action.equals( "com.example.app.AudioCache.action.SET_ITEM" ) )
		{
		}
		else if( action.equals( "com.example.app.AudioCache.action.DOWNLOAD" ) )
		{
			// These extras pass straight to enqueueDownload. AUTOPLAY_INTENT is sent by a receiver
			// after the file is in place.
			String fromuri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.example.app.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.example.app.extra.AUTOPLAY", false );
			PendingIntent pi = intent.getParcelableExtra( "com.example.app.extra.AUTOPLAY_INTENT" );
			enqueueDownload( fromuri, overwrite, autoplay, pi );
		}
		else if( action.equals( "com.example.app.AudioCache.action.DELETE" ) )
		{
			String fromuri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
			// The boolean result is dropped here; the outcome arrives later as a DELETED or ERROR
			// broadcast.
			deleteFromCache( fromuri );
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent intent )
	{
		super.onTaskRemoved( intent );
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again later.
		return true;
	}

	/**
	 * filename must not be null. With no current name yet, the existing map is adopted under
	 * filename (merge true). Otherwise the old map is registered and saved asynchronously, then
	 * switchCurrent(filename, false) follows. Example: current "a", setCurrentFile("b"): "a" is
	 * kept in the registry and its save starts, then a registered "b" map is reused or a new empty
	 * one becomes current while "b" loads. With currentCache null, no save happens and the switch
	 * starts fresh.
	 */
	public final void setCurrentFile( String filename )
	{
		if( filename.length() > 0 )
		{
			if( currentCache != null )
			{
				if( filename.equals( currentFileName ) )
				{
					return; // already set
				}
				if( currentFileName == null || currentFileName.length() <= 0 )
				{
					// no current file yet: take over the current cache
					switchCurrent( filename, true );
					return;
				}
				// keep current in memory and save it - async
				putCache( currentFileName, currentCache );
				saveCurrent( currentFileName );
			}
			switchCurrent( filename, false );
		}
	}

	/**
	 * Asks the loader to load another cache file in merge mode, unless it is the current file or
	 * an earlier FILE_NOT_FOUND marked it. Unlike startLoader, this does not touch
	 * loadingFileName, so a merge load can run alongside a normal one. The LOADED reply then goes
	 * to mergeAndDelete. filename must not be null.
	 */
	public final void loadAndMerge( String filename )
	{
		boolean proceed = true;
		if( filename.length() > 0 )
		{
			if( filename.length() > 0 )
			{
				SharedPreferences sp = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
				if( sp != null )
				{
					proceed = !sp.getBoolean( "notfound_" + filename, false );
				}
			}
			if( proceed && !filename.equals( currentFileName ) )
			{
				Intent intent = new Intent( this, AudioCacheLoader.class );
				intent.putExtra( "com.example.app.extra.FILENAME", filename );
				intent.putExtra( "com.example.app.extra.MERGE_AND_DELETE", true );
				startService( intent );
			}
		}
	}

	/**
	 * Runs on a merge-mode LOADED and returns false, leaving state unchanged, unless a map is
	 * registered under fileName and that name is not the current one. The current map's entries
	 * are merged into the loaded map, as AudioCacheMap.merge decides, and the loaded map becomes
	 * current and is registered under currentFileName. The merged-from file is then deleted in the
	 * background, flagged not found, and dropped from the registry, so later loadAndMerge calls
	 * for it do nothing.
	 */
	private boolean mergeAndDelete( String fileName )
	{
		boolean success = false;
		if( fileName != null && fileName.length() > 0 && !fileName.equals( currentFileName ) )
		{
			AudioCacheMap cacheToMerge = getCache( fileName );
			if( cacheToMerge != null )
			{
				// switch to cache we're merging, but don't overwrite caches
				if( cacheToMerge != null )
				{
					cacheToMerge.deleteListener = deleteCallback;
					cacheToMerge.statusListener = statusCallback;
					if( cacheToMerge != currentCache )
					{
						if( currentCache != null )
						{
							cacheToMerge.merge( currentCache );
						}
					}
					currentCache = cacheToMerge;
					// also put current cache on temporary storage
					putCache( currentFileName, currentCache );
				}
				// delete file - async
				File dbFile = getFileStreamPath( fileName );
				String dbPath = dbFile.getAbsolutePath();
				// The listener ignores the result, and markNotFound below runs whether or not this
				// file exists or its deletion succeeds.
				if( dbFile.exists() )
				{
					FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
					{
						@Override
						public void onDeleted( boolean deleted )
						{
						}
					} );
					task.execute( dbPath );
				}
				// cleanup
				markNotFound( this, fileName );
				if( fileName != null && fileName.length() > 0 && cacheByFileName != null )
				{
					cacheByFileName.remove( fileName );
				}
				success = true;
			}
		}
		// return result
		return success;
	}

	/**
	 * If no map is registered under filename, a new empty one (with mergeCurrent, the current one)
	 * becomes current at once and a load starts. On LOADED, AudioCacheLoaderReceiver calls this
	 * again with mergeCurrent true, making whatever map is then registered current. Otherwise the
	 * registered map is reused and its listeners are rebound to this service. currentFileName is
	 * set last in both cases.
	 */
	private void switchCurrent( String filename, boolean mergeCurrent )
	{
		AudioCacheMap cache = getCache( filename );
		if( cache == null )
		{
			// With mergeCurrent the current map is taken over under filename, so its entries stay.
			if( !mergeCurrent || currentCache == null )
			{
				currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );
			}
			currentCache.statusListener = statusCallback;
			putCache( filename, currentCache );
			startLoader( filename );
		}
		else // cached in memory
		{
			// Listeners are rebound because a registered map may have had them cleared by an
			// earlier onDestroy.
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusCallback;
			if( mergeCurrent && currentCache != null )
			{
				if( cache != currentCache )
				{
					cache.merge( currentCache );
				}
			}
			currentCache = cache;
		}
		currentFileName = filename;
	}

	final void startLoader( String filename )
	{
		// One load per name at a time: loadingFileName holds the name until a LOADED for the
		// current file, CANCELLED, FILE_NOT_FOUND or ERROR clears it. Clearing a matching
		// nextFileName keeps a load queued behind a save from starting twice.
		if( filename != null && filename.length() > 0 && !filename.equals( loadingFileName ) )
		{
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.example.app.extra.FILENAME", filename );
			loadingFileName = filename;
			startService( intent );
			if( filename.equals( nextFileName ) )
			{
				nextFileName = "";
			}
		}
	}

	private void startSaver( String filename, AudioCacheMap cache )
	{
		// A second save of the same name while one runs is dropped, not queued.
		if( filename != null && filename.length() > 0 && cache != null && !filename.equals( savingFileName ) )
		{
			Intent intent = new Intent( this, AudioCacheSaver.class );
			// Registering the map by name keeps it reachable through getCache while the save runs,
			// even if currentCache changes meanwhile.
			putCache( filename, cache );
			intent.putExtra( "com.example.app.extra.FILENAME", filename );
			savingFileName = filename;
			// The start time, not the finish time, becomes lastSavedTime on SAVED, so changes made
			// during the save still count as unsaved.
			savingTime = System.currentTimeMillis();
			// On Android O and later this uses startForegroundService, so the started service has
			// to call startForeground soon after it starts.
			ContextCompat.startForegroundService( this, intent );
		}
	}

	private void saveIfChanged()
	{
		// Called from onDestroy and whenever releaseForeground brings the count to zero.
		if( hasChanges() )
		{
			startSaver( currentFileName, currentCache );
		}
	}

	private void saveCurrent( String filename )
	{
		startSaver( filename, currentCache );
	}

	/**
	 * Returns "" when there is no current map, as after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		String path = "";
		if( currentCache != null )
		{
			path = currentCache.getDirectory();
		}
		return path;
	}

	/**
	 * These item setters forward to the current map and do nothing while it is null.
	 */
	public final void setItemStatus( String key, CacheItem.Status status )
	{
		if( currentCache != null )
		{
			currentCache.setStatus( key, status );
		}
	}

	public final void setItemProgress( String key, int progress )
	{
		if( currentCache != null )
		{
			currentCache.setProgress( key, progress );
		}
	}

	public final void setItemState( String key, int progress, CacheItem.Status status )
	{
		if( currentCache != null )
		{
			currentCache.setState( key, progress, status );
		}
	}

	public final void setItemComplete( String key, boolean complete )
	{
		if( currentCache != null )
		{
			currentCache.setDownloaded( key, complete );
		}
	}

	public final boolean download( String fromUri )
	{
		// A plain download: no overwrite, no autoplay, no PendingIntent.
		return enqueueDownload( fromUri, false, false, null );
	}

	public final boolean enqueueDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
	{
		// Returns true when the URI is already pending, when its file already exists on disk
		// (unless overwrite), or when the downloader was started; false with no map, an empty URI
		// or no network. A repeat request for a pending URI returns before the foreground count is
		// raised, so it is not counted twice.
		if( isPending( fromUri ) )
		{
			return true;
		}
		// The foreground starts here, before the cache, URI and network checks below, and is
		// released again when they end without a download.
		Notification notification = getNotificationBuilder()
				.setContentText( "" )
				.build();
		startForegroundNotification( notification );
		if( currentCache != null )
		{
			if( fromUri != null && fromUri.length() > 0 )
			{
				String savePath;
				// Example: hasFile is true and the path exists: status READY, ALREADY_IN_CACHE is
				// broadcast and the count is released. With overwrite true this check is skipped
				// and the file is fetched again.
				if( !overwrite && currentCache.hasFile( fromUri ) )
				{
					savePath = currentCache.getFilePath( fromUri );
					File dbFile = new File( savePath );
					if( dbFile.exists() )
					{
						currentCache.setStatus( fromUri, CacheItem.Status.READY );
						broadcastAlreadyCached( fromUri, savePath );
						releaseForeground();
						return true;
					}
				}
				if( NetworkUtils.isConnected() )
				{
					currentCache.setStatus( fromUri, CacheItem.Status.QUEUED );
					File dbFile = new File( currentCache.getDirectory() );
					// The directory is created before the target path is handed over; the result
					// of mkdirs is not checked.
					dbFile.mkdirs();
					// The new file name is stored first, so getFilePath below returns the path
					// sent as TO_PATH.
					String downloadedFilename = currentCache.createFileName( fromUri );
					currentCache.setFileName( fromUri, downloadedFilename );
					Intent intent = new Intent( this, FileDownloader.class );
					intent.putExtra( "com.example.app.extra.FROM_URI", fromUri );
					intent.putExtra( "com.example.app.extra.TO_PATH", currentCache.getFilePath( fromUri ) );
					intent.putExtra( "com.example.app.extra.ACCEPT_HEADER", "audio/*" );
					intent.putExtra( "com.example.app.extra.AUTOPLAY", autoplay );
					// FileDownloaderReceiver compares this with currentFileName when replies
					// arrive, since the current file may have changed by then.
					intent.putExtra( "com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName );
					intent.putExtra( "com.example.app.extra.TIMESTAMP", System.currentTimeMillis() );
					if( autoplayIntent != null )
					{
						intent.putExtra( "com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent );
					}
					intent.putExtra( "com.example.app.extra.OVERWRITE", overwrite );
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add( "text/html" );
					intent.putStringArrayListExtra( "com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
					startService( intent );
					// Tracked after the start, so isPending holds for later requests and for the
					// end replies that release the count.
					trackDownload( fromUri );
					return true;
				}
			}
		}
		// Gives back the count taken above in the no-map, empty-URI and offline cases.
		releaseForeground();
		return false;
	}

	/**
	 * The lookups below read only the current map; with none they return "" or false.
	 */
	public final String getFilePath( String fromUri )
	{
		if( currentCache != null )
		{
			return currentCache.getFilePath( fromUri );
		}
		return "";
	}

	public final String getFileName( String fromUri )
	{
		if( currentCache != null )
		{
			return currentCache.getFileName( fromUri );
		}
		return "";
	}

	public final boolean hasFile( String fromUri )
	{
		if( currentCache != null )
		{
			return currentCache.hasFile( fromUri );
		}
		return false;
	}

	/**
	 * containsKey asks only whether the map has an entry for the URI, which enqueueDownload adds
	 * on the way to a download; hasFile is a separate map query.
	 */
	public final boolean isCached( String fromUri )
	{
		if( currentCache != null )
		{
			return currentCache.containsKey( fromUri );
		}
		return false;
	}

	/**
	 * Stamping lastChangeTime makes hasChanges true until a save that started after this moment is
	 * confirmed. The STATUS_CHANGE broadcast carries the enum name, and externalListener, if set,
	 * hears of the change after the broadcast.
	 */
	private CacheOperations.StatusListener statusCallback = new CacheOperations.StatusListener()
	{
		@Override
		public void onStatusChanged( String fromUri, CacheItem.Status status )
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction( "com.example.app.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.example.app.extra.STATUS", status.name() );
			intent.putExtra( "com.example.app.extra.FILE", fromUri );
			localBroadcastManager.sendBroadcast( intent );
			if( externalListener != null )
			{
				externalListener.onStatusChanged( fromUri, status );
			}
		}
	};

	public final CacheItem getItem( String fromUri )
	{
		// With no current map this returns CacheItem.empty() instead of null.
		CacheItem item;
		if( currentCache != null )
		{
			item = currentCache.getItem( fromUri );
		}
		else
		{
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean deleteFromCache( String fromUri )
	{
		// Returns true once the device is online and the map reports a file for the URI. An
		// existing file is deleted in the background and the outcome is broadcast; a file already
		// gone from disk is reset to not downloaded and READY at once, without a broadcast.
		boolean success = false;
		if( currentCache != null )
		{
			if( fromUri != null && fromUri.length() > 0 )
			{
				if( NetworkUtils.isConnected() && currentCache.hasFile( fromUri ) )
				{
					success = true;
					final String path = currentCache.getFilePath( fromUri );
					// The task's result goes to this map, which stays reachable after onDestroy.
					final AudioCacheMap cache = currentCache;
					if( path != null && path.length() > 0 )
					{
						File dbFile = new File( path );
						if( dbFile.exists() )
						{
							FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
							{
								@Override
								public void onDeleted( boolean deleted )
								{
									if( deleted )
									{
										cache.setDownloaded( fromUri, false );
										cache.setStatus( fromUri, CacheItem.Status.READY );
										broadcastDeleted( fromUri, path );
									}
									else
									{
										String msg = getString( R.string.unable_to_delete_file, path );
										broadcastErrorMessage( fromUri, msg );
									}
								}
							} );
							task.execute( path );
						}
						else
						{
							currentCache.setDownloaded( fromUri, false );
							currentCache.setStatus( fromUri, CacheItem.Status.READY );
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Given to the maps this service creates or adopts; turns deletes done inside a map into
	 * DELETED or localized ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted( final String fromUri, final String path, boolean deleted )
		{
			if( deleted )
			{
				broadcastDeleted( fromUri, path );
			}
			else
			{
				String msg = getString( R.string.unable_to_delete_file, path );
				broadcastErrorMessage( fromUri, msg );
			}
		}
	};

	public final void cancelDownload( String fromUri )
	{
		// Only QUEUED or DOWNLOADING items get a CANCEL; the CANCELLED status and the release of
		// the foreground count come back through FileDownloaderReceiver.
		if( currentCache != null )
		{
			if( fromUri != null && fromUri.length() > 0 )
			{
				CacheItem.Status itemStatus = currentCache.getStatus( fromUri );
				if( itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING )
				{
					Intent intent = new Intent( "com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
					intent.putExtra( "com.example.app.extra.FROM_URI", fromUri );
					intent.putExtra( "com.example.app.extra.TIMESTAMP", System.currentTimeMillis() );
					intent.putExtra( "com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName );
					startService( intent );
				}
			}
		}
	}

	/**
	 * Raised by each enqueueDownload call that passes the pending check, lowered by
	 * releaseForeground and clamped at 0 there.
	 */
	private int foregroundCount;
	/**
	 * URIs with a download started or reported DOWNLOADING; null while empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Every call re-posts the same notification id, so one foreground notification stands for all
	 * running downloads.
	 */
	private void startForegroundNotification( Notification notification )
	{
		foregroundCount++;
		this.startForeground( R.id.audio_download_notification, notification );
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused. PROGRESS updates change it in place, and enqueueDownload resets
		// only the text, so the last progress bar carries over into the next build.
		if( notificationBuilder == null )
		{
			String channelID = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), channelID )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}
		return notificationBuilder;
	}

	private void trackDownload( String fromUri )
	{
		if( pendingDownloads == null )
		{
			// A set, so tracking a URI at enqueue and again on DOWNLOADING leaves one entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add( fromUri );
	}

	private void removePendingDownload( String fromUri )
	{
		if( pendingDownloads != null )
		{
			pendingDownloads.remove( fromUri );
			if( pendingDownloads.isEmpty() )
			{
				// Reset to null when empty, matching the null checks in isPending and
				// trackDownload.
				pendingDownloads = null;
			}
		}
	}

	private void releaseForeground()
	{
		// Example: two downloads enqueued give a count of 2; the first end reply lowers it to 1
		// and the notification stays; the second lowers it to 0, starts a save if anything
		// changed, and stopForeground(true) removes the notification.
		foregroundCount--;
		if( foregroundCount <= 0 )
		{
			foregroundCount = 0;
			saveIfChanged();
			stopForeground( true );
		}
	}

	final void broadcastDownloaded( String fromUri, String path )
	{
		// Outgoing broadcasts carry CATEGORY_DEFAULT; a listener's IntentFilter must list that
		// category, or IntentFilter.match rejects the intent.
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.app.extra.TO_PATH", path );
		localBroadcastManager.sendBroadcast( intent );
	}

	final void broadcastErrorMessage( String fromUri, String msg )
	{
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.ERROR_MESSAGE", msg );
		intent.putExtra( "com.example.app.extra.FILE", fromUri );
		localBroadcastManager.sendBroadcast( intent );
	}

	private void broadcastAlreadyCached( String fromUri, String path )
	{
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.app.extra.TO_PATH", path );
		localBroadcastManager.sendBroadcast( intent );
	}

	final void broadcastDeleted( String fromUri, String path )
	{
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.app.extra.TO_PATH", path );
		localBroadcastManager.sendBroadcast( intent );
	}

	final void broadcastGenericError()
	{
		// Carries no ERROR_MESSAGE and an empty FILE extra, so listeners cannot link it to a URI
		// or file.
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		String msg = "";
		intent.putExtra( "com.example.app.extra.FILE", msg );
		localBroadcastManager.sendBroadcast( intent );
	}

	final void broadcastLoaded( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.FILENAME", filename );
		localBroadcastManager.sendBroadcast( intent );
	}

	final void broadcastCancelled( String filename )
	{
		// Used for both cancelled saves and cancelled loads, so the name is the only hint of
		// which.
		Intent intent = new Intent();
		intent.setAction( "com.example.app.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.app.extra.FILENAME", filename );
		localBroadcastManager.sendBroadcast( intent );
	}

	private boolean hasChanges()
	{
		// Both times start at 0, so nothing counts as changed until a status callback or a load
		// sets lastChangeTime. lastSavedTime is the start of the last save the saver confirmed, so
		// a change stamped while that save ran still counts as unsaved.
		return lastChangeTime > lastSavedTime;
	}

	private static String baseName( String path )
	{
		// Example: "/data/x/song.mp3" gives "song.mp3"; "dir\song.mp3" gives "song.mp3"; a name
		// with no separator is returned unchanged and null gives "". The backslash is searched
		// only when no slash is present.
		String name = path;
		if( name == null )
		{
			name = "";
		}
		else
		{
			int i = name.lastIndexOf( '/' );
			if( i < 0 )
			{
				i = name.lastIndexOf( '\\' );
			}
			if( i >= 0 )
			{
				name = name.substring( i + 1 );
			}
		}
		return name;
	}

	final boolean isPending( String fromUri )
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains( fromUri );
	}

	/**
	 * Handles replies from the updater that FileDownloaderReceiver starts for downloads belonging
	 * to another cache file. It does not touch currentCache. SAVED sends any autoplay intent and
	 * broadcasts DOWNLOADED; all three outcomes release one foreground count only if the URI is
	 * still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.example.app.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.KEY" );
				if( fromUri != null )
				{
					if( fromUri.length() > 0 )
					{
						String path = intent.getStringExtra( "com.example.app.extra.PATH" );
						boolean autoplay = intent.getBooleanExtra( "com.example.app.extra.AUTOPLAY", false );
						if( autoplay )
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.app.extra.AUTOPLAY_INTENT" );
							if( autoplayIntent != null )
							{
								try
								{
									autoplayIntent.send();
								}
								catch( PendingIntent.CanceledException e )
								{
									// do nothing
								}
							}
						}
						if( isPending( fromUri ) )
						{
							removePendingDownload( fromUri );
							broadcastDownloaded( fromUri, path );
							releaseForeground();
						}
						else
						{
							broadcastDownloaded( fromUri, path );
						}
					}
				}
			}
			else if( "com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.KEY" );
				if( fromUri != null )
				{
					if( fromUri.length() > 0 )
					{
						if( isPending( fromUri ) )
						{
							removePendingDownload( fromUri );
							releaseForeground();
						}
					}
				}
			}
			else if( "com.example.app.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.KEY" );
				if( fromUri != null )
				{
					if( fromUri.length() > 0 )
					{
						if( isPending( fromUri ) )
						{
							removePendingDownload( fromUri );
							releaseForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * Replies count only for the name in savingFileName, so a stale reply for an earlier save is
	 * ignored. Each accepted outcome clears savingFileName and starts the load waiting in
	 * nextFileName, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.example.app.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName ) )
				{
					// The save's start time, not now, so a change stamped while the save ran keeps
					// hasChanges true.
					lastSavedTime = savingTime;
					Intent bi = new Intent();
					bi.setAction( "com.example.app.AudioCache.broadcast.SAVED" );
					bi.addCategory( Intent.CATEGORY_DEFAULT );
					bi.putExtra( "com.example.app.extra.FILENAME", filename );
					localBroadcastManager.sendBroadcast( bi );
					savingFileName = "";
					if( nextFileName != null && nextFileName.length() > 0 )
					{
						startLoader( nextFileName );
						nextFileName = "";
					}
				}
			}
			else if( "com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName ) )
				{
					broadcastCancelled( filename );
					savingFileName = "";
					if( nextFileName != null && nextFileName.length() > 0 )
					{
						startLoader( nextFileName );
						nextFileName = "";
					}
				}
			}
			else if( "com.example.app.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName ) )
				{
					broadcastGenericError();
					savingFileName = "";
					if( nextFileName != null && nextFileName.length() > 0 )
					{
						startLoader( nextFileName );
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Merge-mode replies come from loadAndMerge and leave loadingFileName alone, since those loads
	 * never set it. A normal LOADED is applied only for the current file; a reply for a name that
	 * is no longer current is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.example.app.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				if( filename != null && filename.length() > 0 )
				{
					boolean mergeAndDelete = intent.getBooleanExtra( "com.example.app.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						if( mergeAndDelete( filename ) )
						{
							// The merged map is stamped as changed so the next saveIfChanged
							// writes it under currentFileName.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					}
					else if( filename.equals( currentFileName ) )
					{
						// Example: setCurrentFile("b") made an empty map current under "b" and
						// started the load; downloads queued meanwhile sit in that map, and merge
						// true folds them into whichever map is registered under "b" now.
						switchCurrent( filename, true );
						if( filename.equals( nextFileName ) )
						{
							nextFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded( filename );
						loadingFileName = "";
					}
				}
			}
			else if( "com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				if( filename != null )
				{
					if( filename.equals( loadingFileName ) )
					{
						broadcastCancelled( filename );
						loadingFileName = "";
					}
				}
			}
			else if( "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.app.extra.MERGE_AND_DELETE", false );
				if( mergeAndDelete )
				{
					// Flags the name so loadAndMerge will not ask for it again; markNotFound
					// ignores a null or empty name.
					markNotFound( AudioCacheService.this, filename );
				}
				else if( filename != null )
				{
					if( filename.equals( loadingFileName ) )
					{
						broadcastGenericError();
						loadingFileName = "";
					}
				}
			}
			else if( "com.example.app.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.app.extra.MERGE_AND_DELETE", false );
				// A merge load error is neither broadcast nor flagged, so a later loadAndMerge for
				// the same name tries again.
				if( mergeAndDelete )
				{ // ignore error
				}
				else if( filename != null )
				{
					if( filename.equals( loadingFileName ) )
					{
						broadcastGenericError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A reply counts when its AUDIO_CACHE_FILENAME equals currentFileName, or when the current map
	 * holds the URI. A missing file name never matches, so such replies count only through the
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra( "com.example.app.extra.AUDIO_CACHE_FILENAME" );
			boolean downloadingCurrent = filename != null && filename.equals( currentFileName );
			if( "com.example.app.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( downloadingCurrent || currentCache.containsKey( fromUri ) )
					{
						String path = intent.getStringExtra( "com.example.app.extra.TO_PATH" );
						currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
						// Tracking here makes the URI pending even when enqueueDownload did not
						// add it, so its end reply will release a count.
						trackDownload( fromUri );
						Intent bi = new Intent();
						bi.setAction( "com.example.app.AudioCache.broadcast.DOWNLOADING" );
						bi.addCategory( Intent.CATEGORY_DEFAULT );
						bi.putExtra( "com.example.app.extra.FROM_URI", fromUri );
						bi.putExtra( "com.example.app.extra.TO_PATH", path );
						localBroadcastManager.sendBroadcast( bi );
					}
				}
			}
			if( "com.example.app.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( downloadingCurrent || currentCache.containsKey( fromUri ) )
					{
						String filepath = intent.getStringExtra( "com.example.app.extra.TO_PATH" );
						currentCache.setDownloaded( fromUri, true );
						currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );
						boolean autoplay = intent.getBooleanExtra( "com.example.app.extra.AUTOPLAY", false );
						if( autoplay )
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.app.extra.AUTOPLAY_INTENT" );
							if( autoplayIntent != null )
							{
								try
								{
									autoplayIntent.send();
								}
								catch( PendingIntent.CanceledException e )
								{
									// do nothing
								}
							}
						}
						// Decided before removePendingDownload, because isPending is false once
						// the entry is removed and the count would never be released.
						boolean releaseForeground = downloadingCurrent || isPending( fromUri );
						removePendingDownload( fromUri );
						broadcastDownloaded( fromUri, filepath );
						if( releaseForeground )
						{
							releaseForeground();
						}
					}
					if( !downloadingCurrent )
					{
						// downloaded for another cache file: let the updater record it there
						String filepath = intent.getStringExtra( "com.example.app.extra.TO_PATH" );
						// This runs even when the current map also holds the URI, so both maps
						// record it. Example: a null file name leaves downloadingCurrent false and
						// failed true, so no update starts; an empty URI or path also skips it.
						boolean failed = filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || filepath == null || filepath.isEmpty();
						if( !failed )
						{
							Intent updateIntent = new Intent( "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							if( intent != null )
							{
								// The updater gets all of the downloader's extras, with file name,
								// key and path set on top; its reply arrives at
								// AudioCacheUpdaterReceiver.
								updateIntent.putExtras( intent.getExtras() );
							}
							updateIntent.putExtra( "com.example.app.extra.AUDIO_CACHE_FILENAME", filename );
							updateIntent.putExtra( "com.example.app.extra.KEY", fromUri );
							updateIntent.putExtra( "com.example.app.extra.PATH", filepath );
							ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
						}
					}
				}
			}
			else if( "com.example.app.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( downloadingCurrent || currentCache.containsKey( fromUri ) )
					{
						currentCache.setStatus( fromUri, CacheItem.Status.ERROR );
						String msg = intent.getStringExtra( "com.example.app.extra.ERROR_MESSAGE" );
						if( msg != null && msg.length() > 0 )
						{
							broadcastErrorMessage( fromUri, msg );
						}
						else
						{
							broadcastGenericError();
						}
					}
					// Decided before removePendingDownload, for the same reason as in the
					// DOWNLOADED branch. A download for another cache file whose URI is not
					// here is released too.
					boolean releaseForeground = downloadingCurrent || isPending( fromUri );
					if( releaseForeground )
					{
						removePendingDownload( fromUri );
						releaseForeground();
					}
				}
			}
			else if( "com.example.app.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( downloadingCurrent || currentCache.containsKey( fromUri ) )
					{
						// Example: TO_PATH "/cache/track.mp3" with 2048 of 4096 bytes shows text
						// "track.mp3" and a half-full bar. The byte counts are narrowed to int,
						// which wraps for values above 2147483647.
						long progressBytes = intent.getLongExtra( "com.example.app.extra.PROGRESS_BYTES", 0 );
						long totalBytes = intent.getLongExtra( "com.example.app.extra.TOTAL_BYTES", 0 );
						String targetPath = intent.getStringExtra( "com.example.app.extra.TO_PATH" );
						String baseName = targetPath != null ? baseName( targetPath ) : "";
						Notification notification = getNotificationBuilder()
								.setContentText( baseName )
								.setProgress( (int)totalBytes, (int)progressBytes, false )
								.build();
						// Posting under the same id as startForeground updates the foreground
						// notification in place.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else if( "com.example.app.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( downloadingCurrent || currentCache.containsKey( fromUri ) )
					{
						// The status changes only when the URI belongs here; the count is released
						// only for current-file or pending downloads.
						currentCache.setStatus( fromUri, CacheItem.Status.CANCELLED );
					}
					if( downloadingCurrent || isPending( fromUri ) )
					{
						removePendingDownload( fromUri );
						releaseForeground();
					}
				}
			}
		}
	}

	private String currentFileName = "";   // loaded (merged) cache target
	private String nextFileName = "";      // loads once current file is saved
	private String loadingFileName;   // to discard incorrect loads
	private String savingFileName;    // to discard incorrect saves
	private long lastChangeTime;  // tracks latest cache modification time (when listener is set)
	private long lastSavedTime;   // tracks latest cache save time
	/**
	 * Copied into lastSavedTime only when the saver confirms SAVED for the same name.
	 */
	private long savingTime;      // start of the save in progress
	private CacheOperations.StatusListener externalListener;
	/**
	 * One listener at a time: each call replaces the last, and null removes it. It hears every
	 * status change after the STATUS_CHANGE broadcast.
	 */
	public final void setStatusListener( CacheOperations.StatusListener listener ) { externalListener = listener; }
	/**
	 * deleteCallback is declared earlier, so it is already set when this initializer runs and the
	 * map gets a non-null delete listener; the status listener is attached in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );

	private AudioCacheUpdaterReceiver updaterReceiver;      // listens to AudioCacheUpdater broadcasts
	private FileDownloaderReceiver downloaderReceiver;      // listens to FileDownloader broadcasts
	private AudioCacheLoaderReceiver loaderReceiver;        // listens to AudioCacheLoader broadcasts
	private AudioCacheSaverReceiver saverReceiver;          // listens to AudioCacheSaver broadcasts
}
