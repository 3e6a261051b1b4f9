/*
 * Runs on the IntentService worker thread, one intent at a time: it loads the saved map named by
 * the FILENAME extra, registers it with AudioCacheService under that name, and reports the outcome
 * only by local broadcast.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME, registers it with AudioCacheService.putCache and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, CANCELLED when no FILENAME was
 * given, ERROR when the file cannot be read. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String filename = intent.getStringExtra( "com.example.app.extra.FILENAME" );
		String result;
		if( filename == null || filename.length() == 0 )
		{
			result = "com.example.app.AudioCacheLoader.broadcast.CANCELLED";
		}
		else
		{
			try
			{
				// putCache runs only after read has returned, so a missing or bad file registers
				// nothing.
				AudioCacheService.putCache( filename, AudioCacheMap.read( this, filename ) );
				result = "com.example.app.AudioCacheLoader.broadcast.LOADED";
			}
			catch( FileNotFoundException e )
			{
				// This catch comes before the multi-catch, which also holds its superclass
				// IOException. An unknown status name makes valueOf throw
				// IllegalArgumentException, which ends as ERROR.
				result = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch( IOException | JSONException | IllegalArgumentException e )
			{
				result = "com.example.app.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent bi = new Intent( result );
		bi.addCategory( Intent.CATEGORY_DEFAULT );
		bi.putExtra( "com.example.app.extra.FILENAME", filename );
		// MERGE_AND_DELETE is only echoed from the request, and is false when absent; nothing here
		// merges or deletes.
		bi.putExtra( "com.example.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra( "com.example.app.extra.MERGE_AND_DELETE", false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bi );
	}
}
