package com.mivorio.dev102374.app327326;

/** Status of a playlist manager's last LOAD, EXPAND or SAVE, kept in its preferences and sent as the STATUS extra. */
public enum PlaylistErrorType {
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
