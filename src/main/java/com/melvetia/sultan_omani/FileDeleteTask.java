/*
 * Used as execute(paths); the result is false if any path failed to delete, and true when no paths
 * are given.
 */
package com.melvetia.sultan_omani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the listener on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleted( boolean deleted );
	}

	private final FileDeleteListener listener;

	public FileDeleteTask( FileDeleteListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		boolean deleted = true;
		for( String path : paths )
		{
			// Because &= always evaluates its right side, the remaining paths are still deleted
			// after a failure.
			deleted &= new File( path ).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute( Boolean deleted )
	{
		// Runs on the main thread, so the listener may update views.
		listener.onDeleted( deleted );
	}
}
