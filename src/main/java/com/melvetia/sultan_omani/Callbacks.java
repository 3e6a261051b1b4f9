/*
 * Holds the listener interfaces of background work; it has no instances.
 */
package com.melvetia.sultan_omani;

/**
 * Callbacks of the player's background work.
 */
public final class Callbacks {
    private Callbacks() {
    }

    /**
     * Hears from a FetchTask: onStatus with a message and a code (negative on failure), then
     * onResult once.
     */
    public interface ProgressListener {
        void onResult(FetchResult result);

        /**
         * FetchTask calls it on its background thread, before onResult.
         */
        void onStatus(String message, int code);
    }
}
