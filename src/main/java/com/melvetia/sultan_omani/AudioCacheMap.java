/*
 * Keeps download state per URI in insertion order, caps it at a fixed count, and deletes the
 * downloaded file of an evicted entry. The whole map is turned to and from a JSON array in the
 * app's private files. Setters create entries on demand through item(), and status changes reach
 * statusListener while the map's lock is held. AudioCacheLoader uses read, AudioCacheSaver and
 * AudioCacheUpdater use write, and merge folds one map into another.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by URI, eldest first. Past size entries the eldest goes and its file is deleted.
 * The methods are synchronized because the cache file services read and write a map on their
 * worker threads while the service uses it on the main thread. A cache file is a JSON array of
 * the entries in order.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted( String fromUri, String path, boolean deleted );
	}

	/**
	 * Stands for "no map"; nothing is put into it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

	public CacheOperations.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int size;
	/**
	 * The map is insertion-ordered, so putting an existing URI again keeps its place, and
	 * removeEldestEntry runs only after a new key is added. Example with size 3: after entries A,
	 * B and C, putting D makes size() 4, so A is removed and its file deleted.
	 */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry( Map.Entry<String,CacheItem> eldest )
		{
			boolean remove = size() > size;
			if( remove )
			{
				deleteFile( eldest.getKey(), eldest.getValue() );
			}
			return remove;
		}
	};

	public AudioCacheMap( int size, DeleteListener deleteListener )
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * The entries of other replace the entries here under the same URIs.
	 */
	public synchronized void merge( AudioCacheMap other )
	{
		// Iterates a copy taken under other's lock, so other's map is not walked while its thread
		// changes it. New URIs go to the end here and may evict the eldest.
		for( Map.Entry<String,CacheItem> entry : other.entries().entrySet() )
		{
			items.put( entry.getKey(), entry.getValue() );
		}
	}

	public synchronized boolean containsKey( String fromUri )
	{
		return items.containsKey( fromUri );
	}

	/**
	 * The entry of fromUri, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem( String fromUri )
	{
		CacheItem item = items.get( fromUri );
		// Never returns null. The empty item for an unknown URI is not added to the map, so
		// setting its fields creates no entry.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus( String fromUri )
	{
		return getItem( fromUri ).status;
	}

	/**
	 * The setters add an entry for a URI that has none.
	 */
	public synchronized void setStatus( String fromUri, CacheItem.Status status )
	{
		item( fromUri ).status = status;
		statusChanged( fromUri, status );
	}

	public synchronized void setProgress( String fromUri, int progress )
	{
		item( fromUri ).progress = progress;
	}

	public synchronized void setState( String fromUri, int progress, CacheItem.Status status )
	{
		CacheItem item = item( fromUri );
		item.progress = progress;
		item.status = status;
		statusChanged( fromUri, status );
	}

	public synchronized void setDownloaded( String fromUri, boolean downloaded )
	{
		item( fromUri ).downloaded = downloaded;
	}

	/**
	 * True when the entry has a file name and its download completed; the file itself may be gone.
	 */
	public synchronized boolean hasFile( String fromUri )
	{
		CacheItem item = getItem( fromUri );
		return item.downloaded && item.fileName.length() > 0;
	}

	public synchronized String getFileName( String fromUri )
	{
		return getItem( fromUri ).fileName;
	}

	public synchronized void setFileName( String fromUri, String fileName )
	{
		item( fromUri ).fileName = fileName;
	}

	/**
	 * The same name for the same URI: a UUID made from the URI, plus the extension of its path.
	 */
	public String createFileName( String fromUri )
	{
		// A name-based UUID, so the same URI always yields the same name. For a URI ending in
		// "/a.mp3" the result is that UUID plus ".mp3"; a URI with no extension gives the bare
		// UUID.
		String name = UUID.nameUUIDFromBytes( fromUri.getBytes( StandardCharsets.UTF_8 ) ).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl( fromUri );
		return extension.length() > 0 ? name + "." + extension : name;
	}

	/**
	 * The file's path in getDirectory(), or "" for an entry without a file name.
	 */
	public synchronized String getFilePath( String fromUri )
	{
		String fileName = getFileName( fromUri );
		return fileName.length() > 0 ? new File( getDirectory(), fileName ).getPath() : "";
	}

	/**
	 * The "audio" folder in java.io.tmpdir, which Android sets to the app's cache directory.
	 */
	public String getDirectory()
	{
		return new File( System.getProperty( "java.io.tmpdir" ), "audio" ).getPath();
	}

	/**
	 * Reads the map saved under filename in the app's files; throws FileNotFoundException when
	 * there is none.
	 */
	static AudioCacheMap read( Context context, String filename ) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( InputStream in = context.openFileInput( filename ) )
		{
			byte[] buffer = new byte[8192];
			int n;
			while( ( n = in.read( buffer ) ) != -1 )
			{
				bytes.write( buffer, 0, n );
			}
		}
		// The whole file is buffered first and decoded as UTF-8, matching write. A missing field
		// makes a getter throw JSONException.
		JSONArray array = new JSONArray( bytes.toString( "UTF-8" ) );
		// Built with the default size and no listeners. A file holding more entries than that size
		// evicts the earlier ones as they are put, deleting their downloaded files with no one
		// told.
		AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
		for( int i = 0; i < array.length(); i++ )
		{
			JSONObject o = array.getJSONObject( i );
			CacheItem item = CacheItem.empty();
			item.fileName = o.getString( "file" );
			item.status = CacheItem.Status.valueOf( o.getString( "status" ) );
			item.progress = o.getInt( "progress" );
			item.downloaded = o.getBoolean( "downloaded" );
			// Entries go straight into items in file order, so the saved eldest-first order is
			// kept. A URI repeated in the file keeps its first place but takes the later values.
			map.items.put( o.getString( "uri" ), item );
		}
		return map;
	}

	/**
	 * Saves the map under filename in the app's files, replacing what was there.
	 */
	synchronized void write( Context context, String filename ) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		for( Map.Entry<String,CacheItem> entry : items.entrySet() )
		{
			CacheItem item = entry.getValue();
			array.put( new JSONObject()
					.put( "uri", entry.getKey() )
					.put( "file", item.fileName )
					.put( "status", item.status.name() )
					.put( "progress", item.progress )
					.put( "downloaded", item.downloaded ) );
		}
		try( OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
		{
			out.write( array.toString().getBytes( "UTF-8" ) );
		}
	}

	private synchronized Map<String,CacheItem> entries()
	{
		return new LinkedHashMap<>( items );
	}

	/**
	 * Not synchronized itself; it is called only from synchronized methods, which already hold the
	 * lock. A new URI is appended and may evict the eldest.
	 */
	private CacheItem item( String fromUri )
	{
		CacheItem item = items.get( fromUri );
		if( item == null )
		{
			item = CacheItem.empty();
			items.put( fromUri, item );
		}
		return item;
	}

	private void statusChanged( String fromUri, CacheItem.Status status )
	{
		if( statusListener != null )
		{
			statusListener.onStatusChanged( fromUri, status );
		}
	}

	/**
	 * An evicted entry's downloaded file is deleted in the background and the outcome goes to
	 * deleteListener, if one is set then.
	 */
	private void deleteFile( final String fromUri, CacheItem item )
	{
		// Only a completed download with a name has a file to delete; the path is rebuilt from
		// getDirectory() the same way getFilePath does it.
		if( item.downloaded && item.fileName.length() > 0 )
		{
			final String path = new File( getDirectory(), item.fileName ).getPath();
			new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
			{
				@Override
				public void onDeleted( boolean deleted )
				{
					// deleteListener is read when the deletion finishes, not when it starts.
					if( deleteListener != null )
					{
						deleteListener.onDeleted( fromUri, path, deleted );
					}
				}
			} ).execute( path );
		}
	}
}
