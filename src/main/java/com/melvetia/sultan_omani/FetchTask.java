/*
 * Runs one fetch on an AsyncTask worker thread: doInBackground chooses between a download and the
 * item's local file, reports any failure through onStatus first, then passes a FetchResult to
 * onResult unless the task was cancelled. Both listener calls run on that worker thread, so a
 * listener that touches views must post to the UI thread.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a track to a local file on a background thread: its file when it has a path, or its url
 * downloaded into the app's cache. A missing file reports code -1 and a failed download -3
 * through onStatus; onResult then gets the file, or a failed result.
 */
class FetchTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final AudioItem item;
    private final Callbacks.ProgressListener listener;

    FetchTask(final Context context, final AudioItem item, final Callbacks.ProgressListener listener) {
        // The application context is kept so the task does not hold an activity while it runs.
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        File file = null;
        // A non-empty url takes priority over the path; an empty url string counts as no url.
        if (item.url != null && !item.url.isEmpty()) {
            try {
                file = download(item.url);
            } catch (final IOException e) {
                listener.onStatus(e.getMessage(), -3);
            }
        } else {
            file = item.getFile(context);
            if (file == null || !file.isFile()) {
                listener.onStatus("File not found: " + item.path, -1);
                file = null;
            }
        }
        if (!isCancelled())
            listener.onResult(new FetchResult(file));
        return null;
    }

    private File download(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            // The cache file name comes from the url's hash, so fetching the same url again writes
            // the same file.
            final File file = new File(context.getCacheDir(), "fetch-" + Integer.toHexString(url.hashCode()));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream or on cancel; a cancelled copy leaves a
                // partial file, which doInBackground then does not report.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    out.write(buffer, 0, n);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
