package com.cydevia.laguran;

/**
 * Status of the playlist manager's last job, stored by name in its shared preferences and sent
 * in its broadcasts.
 */
public enum PlaylistState {
    /** Nothing stored yet. */
    UNKNOWN,
    /**
     * Stored by name, so renaming a constant makes stored values unreadable by valueOf.
     */
    LOADING,
    /** Loaded a file younger than the maximum age. */
    FRESH,
    /** The file is older than the maximum age (or dated in the future), so it is not used. */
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
