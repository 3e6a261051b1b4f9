/*
 * Handles only the SET_DOWNLOADED action on a foreground worker thread; an intent with any other
 * action is dropped with no broadcast. The map in memory is used first, so the running service
 * sees the change at once. Otherwise it edits a map read from disk, which is saved but never
 * registered.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file that is no longer current: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the saved
 * one), and the map is saved. Broadcasts SAVED; CANCELLED when that cache exists neither in memory
 * nor on disk; ERROR when it cannot be read or written. Each broadcast carries the extras of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		AudioCacheSaver.startForeground( this );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
		{
			String filename = intent.getStringExtra( "com.example.app.extra.AUDIO_CACHE_FILENAME" );
			String key = intent.getStringExtra( "com.example.app.extra.KEY" );
			AudioCacheMap cache = AudioCacheService.getCache( filename );
			String result;
			// getFileStreamPath looks in the same private files directory that read and write use.
			if( cache == null && !getFileStreamPath( filename ).exists() )
			{
				result = "com.example.app.AudioCacheUpdater.broadcast.CANCELLED";
			}
			else
			{
				try
				{
					if( cache == null )
					{
						cache = AudioCacheMap.read( this, filename );
					}
					// Only the last path segment is stored, since getFilePath rebuilds the path
					// under getDirectory(). A PATH ending in "/audio/x.mp3" stores "x.mp3".
					cache.setFileName( key, new File( intent.getStringExtra( "com.example.app.extra.PATH" ) ).getName() );
					cache.setDownloaded( key, true );
					// Status is set last, after the name and the flag, so a statusListener on an
					// in-memory map sees a complete entry. A KEY not yet in the map is appended
					// and may evict the eldest.
					cache.setStatus( key, CacheItem.Status.DOWNLOADED );
					cache.write( this, filename );
					result = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
				}
				catch( IOException | JSONException | IllegalArgumentException e )
				{
					result = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
				}
			}
			Intent bi = new Intent( result );
			bi.addCategory( Intent.CATEGORY_DEFAULT );
			bi.putExtras( intent );
			LocalBroadcastManager.getInstance( this ).sendBroadcast( bi );
		}
	}
}
