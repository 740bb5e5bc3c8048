package com.valvaLin;

/**
 * The state of a PlaylistManager's last job. Managers store it by name() and read it back with
 * valueOf, so a renamed constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
