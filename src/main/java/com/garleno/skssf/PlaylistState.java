/*
 * Lists the stages of the playlist manager's last request: loading, expanding and saving, each
 * with its outcomes.
 */
package com.garleno.skssf;

/**
 * Where the playlist manager's last request stands. Stored by name in the manager's preferences,
 * so a constant must not be renamed.
 */
public enum PlaylistState {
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
