/*
 * Lists the audio sources the player can use; STREAM is its only value.
 */
package com.torlavel.dennycaknan;

/** Where the player takes the audio from. */
public enum PlaybackSource {
    STREAM
}
