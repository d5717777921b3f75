package com.gardelio.kendang.dangdutkoplo;

/**
 * Where a playlist manager is with its playlist. The names are stored in preferences and sent in
 * the managers' broadcasts, so renaming a constant breaks statuses saved earlier.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
