/*
 * Values group by operation: each in-progress state (LOADING, EXPANDING, SAVING) is followed by
 * its outcomes, and UNKNOWN stands apart.
 */
package com.miletia.trainsound.trainhorn;

/**
 * The last state of the playlist manager's load, expand or save.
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
