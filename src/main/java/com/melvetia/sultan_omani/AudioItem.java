/*
 * Holds one track's fields, any of which may be null, and resolves its local file.
 */
package com.melvetia.sultan_omani;

import android.content.Context;

import java.io.File;

/**
 * One track of a playlist. A track of type TYPE_URL is fetched from its url; any other type
 * plays from its path, which is taken relative to the app's private files when not absolute.
 */
public class AudioItem {
    static final String TYPE_URL = "url";

    public final String title;
    public final String path;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(final String title, final String path, final String description, final String url, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /* The local file for a path, or null for a track with no path */
    File getFile(final Context context) {
        if (path == null || path.isEmpty())
            return null;
        final File file = new File(path);
        // A relative path such as "songs/a.mp3" becomes getFilesDir()/songs/a.mp3, while an
        // absolute path is used as given. Whether the file exists is not checked.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
    }
}
