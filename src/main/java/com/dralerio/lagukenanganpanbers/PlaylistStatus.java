/*
 * The values form loading, expanding and saving groups: each group has a running state and the
 * outcomes it can end in.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * The status of a playlist manager: what it is doing with its playlist, or how its last job ended.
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
