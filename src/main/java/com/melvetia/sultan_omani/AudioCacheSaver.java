/*
 * Runs as a foreground IntentService that writes the map AudioCacheService holds under the
 * FILENAME extra to the app file of that same name, then reports the outcome by local broadcast.
 * Its static startForeground is also what AudioCacheUpdater calls.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the file FILENAME and broadcasts SAVED;
 * CANCELLED when no map is registered under that name, ERROR when the file cannot be written.
 * Each broadcast carries FILENAME. Started with startForegroundService, so every start goes to
 * the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	/**
	 * The foreground notification of the cache file services: the download notification's id, on
	 * the channel AudioCacheService creates.
	 */
	static void startForeground( Service service )
	{
		// Built again on each start. setOnlyAlertOnce keeps repeated posts under the same id from
		// alerting again.
		Notification notification = new NotificationCompat.Builder( service, "audio_cache" )
				.setContentTitle( service.getString( R.string.audio_manager_notification_channel ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setOnlyAlertOnce( true )
				.setShowWhen( false )
				.build();
		service.startForeground( R.id.audio_download_notification, notification );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The service is promoted before super queues the intent, so it is in the foreground
		// before onHandleIntent can run.
		startForeground( this );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
		// Only a map already registered in memory is saved. The copy on disk is never read here,
		// so with no map registered nothing is written.
		AudioCacheMap cache = AudioCacheService.getCache( filename );
		String result;
		if( cache == null )
		{
			result = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
		}
		else
		{
			try
			{
				// write holds the map's lock while it builds the JSON, so the service cannot
				// change entries partway through.
				cache.write( this, filename );
				result = "com.example.app.AudioCacheSaver.broadcast.SAVED";
			}
			catch( IOException | JSONException e )
			{
				result = "com.example.app.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent bi = new Intent( result );
		bi.addCategory( Intent.CATEGORY_DEFAULT );
		bi.putExtra( "com.example.app.extra.FILENAME", filename );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bi );
	}
}
