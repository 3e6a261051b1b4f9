/*
 * Carries a fetched track's file; a null file is the only sign of failure, and hasFailed tests for
 * it.
 */
package com.melvetia.sultan_omani;

import java.io.File;

/**
 * The outcome of a FetchTask: the local file that holds the track, or null when it failed.
 */
public class FetchResult {
    public final File file;

    public FetchResult(final File file) {
        this.file = file;
    }

    public boolean hasFailed() {
        return file == null;
    }
}
