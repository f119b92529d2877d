/*
 * Names the phases of a playlist manager's work: reading a saved file, building the playlist and
 * writing it to its file. Each phase has an in-progress constant, outcome constants, a cancelled
 * constant and an error constant.
 */
package com.torlavel.dennycaknan;

/**
 * Status of a playlist manager (Audio6105xx_PlaylistManager). It is stored by name in shared
 * preferences and sent by name in the manager's broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
    /** Nothing has been done yet. */
    UNKNOWN,
    /** A saved playlist file is being read. */
    LOADING,
    /** The saved file was read and is young enough. */
    FRESH,
    /** The saved file was read but is older than the allowed age. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    /** The playlist is being built from the arrays, with remote playlists fetched. */
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    SAVED,
    ERROR_SAVING
}
