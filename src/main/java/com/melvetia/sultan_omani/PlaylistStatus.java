/*
 * Names are stored as strings, so renaming or removing a constant stops an earlier saved status
 * from being read back.
 */
package com.melvetia.sultan_omani;

/**
 * The states a playlist manager passes through, persisted by name in SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
