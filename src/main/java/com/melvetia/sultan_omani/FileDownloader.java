/*
 * Each request carries FROM_URI, TO_PATH and a TIMESTAMP; onStartCommand records cancels on the
 * main thread while onHandleIntent works through requests one by one on the IntentService worker,
 * and the two share cancelTimes. A request is skipped or stopped when its URI has a cancel whose
 * timestamp is at least its own, so a request made after the cancel still runs.
 */
package com.melvetia.sultan_omani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry all the extras of the
 * request. A CANCEL stops the downloads of its URI that were requested before it.
 */
public class FileDownloader extends IntentService
{
	/**
	 * The TIMESTAMP of the latest CANCEL by URI. Written on the main thread, read by the worker.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * A CANCEL takes effect here at once, so a download already running sees it. It is then queued
	 * like any request: when its turn comes, every download it was meant for is done and it is
	 * cleared, unless a later CANCEL replaced it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Putting the timestamp replaces any earlier cancel of the same URI, so only the latest
		// one is kept.
		if( "com.example.app.FileDownloader.action.CANCEL".equals( intent.getAction() ) )
		{
			cancelTimes.put( intent.getStringExtra( "com.example.app.extra.FROM_URI" ), intent.getLongExtra( "com.example.app.extra.TIMESTAMP", 0 ) );
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fromUri = intent.getStringExtra( "com.example.app.extra.FROM_URI" );
		if( "com.example.app.FileDownloader.action.CANCEL".equals( intent.getAction() ) )
		{
			// remove(key, value) is atomic on ConcurrentHashMap, so it never removes a newer
			// timestamp that onStartCommand put meanwhile.
			cancelTimes.remove( fromUri, intent.getLongExtra( "com.example.app.extra.TIMESTAMP", 0 ) );
		}
		else if( isCancelled( intent ) )
		{
			send( result( "com.example.app.FileDownloader.broadcast.CANCELLED", intent ) );
		}
		else
		{
			// DOWNLOADING goes out before the connection opens; download then sends exactly one of
			// ERROR, CANCELLED or DOWNLOADED.
			send( result( "com.example.app.FileDownloader.broadcast.DOWNLOADING", intent ) );
			download( intent, fromUri );
		}
	}

	/**
	 * An existing file is only replaced with OVERWRITE, and a response that is not 2xx or has one
	 * of the UNACCEPTABLE_MIME_TYPES is refused; each of these is an ERROR.
	 */
	private void download( Intent request, String fromUri )
	{
		File file = new File( request.getStringExtra( "com.example.app.extra.TO_PATH" ) );
		String error = null;
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try
		{
			// Checked before any connection is made, so a refused overwrite costs no network
			// request.
			if( file.exists() && !request.getBooleanExtra( "com.example.app.extra.OVERWRITE", false ) )
			{
				error = "File exists: " + file.getPath();
			}
			else
			{
				connection = (HttpURLConnection)new URL( fromUri ).openConnection();
				String accept = request.getStringExtra( "com.example.app.extra.ACCEPT_HEADER" );
				if( accept != null )
				{
					connection.setRequestProperty( "Accept", accept );
				}
				// getResponseCode sends the request, so the Accept header has to be set before
				// this line.
				int code = connection.getResponseCode();
				String contentType = connection.getContentType();
				// Only the media type is compared: "text/html; charset=utf-8" becomes "text/html",
				// and a missing Content-Type gives an empty string.
				String mimeType = contentType != null ? contentType.split( ";" )[0].trim().toLowerCase( Locale.ROOT ) : "";
				ArrayList<String> unacceptable = request.getStringArrayListExtra( "com.example.app.extra.UNACCEPTABLE_MIME_TYPES" );
				// Integer division accepts any 2xx code: 206 / 100 is 2, while 404 / 100 is 4.
				if( code / 100 != 2 )
				{
					error = "HTTP " + code + " " + connection.getResponseMessage();
				}
				else if( unacceptable != null && unacceptable.contains( mimeType ) )
				{
					error = "Unacceptable content type " + mimeType;
				}
				else
				{
					// copy returns false only when cancelled; its IOExceptions reach the catch
					// below and become an ERROR.
					cancelled = !copy( connection, file, request );
				}
			}
		}
		catch( IOException e )
		{
			error = e.toString();
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}
		// An error takes priority over cancellation when deciding which result is sent.
		if( error != null )
		{
			send( result( "com.example.app.FileDownloader.broadcast.ERROR", request ).putExtra( "com.example.app.extra.ERROR_MESSAGE", error ) );
		}
		else if( cancelled )
		{
			send( result( "com.example.app.FileDownloader.broadcast.CANCELLED", request ) );
		}
		else
		{
			send( result( "com.example.app.FileDownloader.broadcast.DOWNLOADED", request ) );
		}
	}

	/**
	 * Writes the response body to file with a PROGRESS at each whole percent (at each read when
	 * the length is unknown). Returns false when cancelled; a cancelled or failed copy deletes the
	 * file.
	 */
	private boolean copy( HttpURLConnection connection, File file, Intent request ) throws IOException
	{
		// getContentLength is -1 when the length is unknown, and the total <= 0 checks treat that
		// as unknown.
		long total = connection.getContentLength();
		long bytes = 0;
		// Starts at -1 so the first read always sends a PROGRESS.
		long percent = -1;
		boolean cancelled = false;
		try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) )
		{
			byte[] buffer = new byte[8192];
			int n;
			while( !cancelled && ( n = in.read( buffer ) ) != -1 )
			{
				// Checked after each read, so a cancel that arrives while the server stalls is
				// noticed only when the next chunk arrives, and that chunk is not written.
				cancelled = isCancelled( request );
				if( !cancelled )
				{
					out.write( buffer, 0, n );
					bytes += n;
					// Example: with total 50000, after 8192 bytes 819200 / 50000 is 16, so
					// PROGRESS is sent; later reads send again only when the whole percent
					// changes. bytes * 100 is computed in long, so large files do not overflow.
					if( total <= 0 || bytes * 100 / total != percent )
					{
						percent = total > 0 ? bytes * 100 / total : -1;
						send( result( "com.example.app.FileDownloader.broadcast.PROGRESS", request )
								.putExtra( "com.example.app.extra.PROGRESS_BYTES", bytes )
								.putExtra( "com.example.app.extra.TOTAL_BYTES", total ) );
					}
				}
			}
		}
		catch( IOException e )
		{
			// A partly written file is removed before the exception propagates, so an ERROR from
			// the copy leaves no partial file.
			file.delete();
			throw e;
		}
		if( cancelled )
		{
			file.delete();
		}
		return !cancelled;
	}

	private boolean isCancelled( Intent request )
	{
		Long cancelTime = cancelTimes.get( request.getStringExtra( "com.example.app.extra.FROM_URI" ) );
		return cancelTime != null && cancelTime >= request.getLongExtra( "com.example.app.extra.TIMESTAMP", 0 );
	}

	private static Intent result( String action, Intent request )
	{
		Intent intent = new Intent( action );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Copies every extra of the request, so receivers can match a result to its request by
		// FROM_URI or TO_PATH.
		intent.putExtras( request );
		return intent;
	}

	private void send( Intent intent )
	{
		localBroadcastManager.sendBroadcast( intent );
	}
}
