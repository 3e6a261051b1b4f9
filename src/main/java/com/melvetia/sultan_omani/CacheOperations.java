/*
 * The calls a bound client makes on the audio cache: choosing and merging cache files, changing an
 * item's state by key, starting, queueing or cancelling downloads, and finding or deleting a URI's
 * file.
 */
package com.melvetia.sultan_omani;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through its ServiceBinder) can call.
 */
public interface CacheOperations
{
	interface StatusListener
	{
		void onStatusChanged( String fromUri, CacheItem.Status status );
	}

	/**
	 * The listener is told of every status change of the current cache; null removes it.
	 */
	void setStatusListener( StatusListener listener );

	void setCurrentFile( String filename );

	void loadAndMerge( String filename );

	String getCacheDirectory();

	void setItemStatus( String key, CacheItem.Status status );

	void setItemProgress( String key, int progress );

	void setItemState( String key, int progress, CacheItem.Status status );

	void setItemComplete( String key, boolean complete );

	/**
	 * Returns false when no network is active.
	 */
	boolean download( String fromUri );

	/**
	 * With overwrite, a URI that is already cached is downloaded again; with autoplay,
	 * autoplayIntent is sent after the download completes.
	 */
	boolean enqueueDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

	String getFilePath( String fromUri );

	String getFileName( String fromUri );

	boolean hasFile( String fromUri );

	boolean isCached( String fromUri );

	CacheItem getItem( String fromUri );

	boolean deleteFromCache( String fromUri );

	void cancelDownload( String fromUri );
}
