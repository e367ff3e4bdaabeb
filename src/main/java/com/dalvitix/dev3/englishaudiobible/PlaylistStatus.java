/*
 * Names the stages of loading, expanding and saving; Podcast18297 turns the status extra back into
 * one with valueOf.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Where a PlaylistManager stands with its playlist; stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
