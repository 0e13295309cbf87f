/*
 * Lists the states of loading, expanding and saving a playlist, plus UNKNOWN; renaming a constant
 * changes the name that is stored and broadcast.
 */
package com.velsatro.laguminang.andrarespatimp3;

/**
 * The playlist manager's status, stored by name in its preferences and broadcast by name.
 */
public enum PlaylistManagerStatus {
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
