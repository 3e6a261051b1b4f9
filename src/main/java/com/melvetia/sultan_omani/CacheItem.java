/*
 * A mutable record of one cached URI, with public fields that the cache and its clients set
 * directly.
 */
package com.melvetia.sultan_omani;

/**
 * One entry of an AudioCacheMap: the local file name a URI downloads to, its status, a progress
 * value set by clients, and whether the file is complete on disk.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED
	}

	/**
	 * Empty rather than null until a file name is assigned.
	 */
	public String fileName = "";
	public Status status = Status.READY;
	public int progress;
	public boolean downloaded;

	/**
	 * A new entry with no file: READY, progress 0, not downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
