/*
 * Listener for the outcome of a tag-reading task, with defaults so that an implementer may
 * override only onTrackInfoLoaded.
 */
package com.torlavel.dennycaknan;

/**
 * Receives the result of a TrackInfoTask or AssetDescriptorTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** The tags of the track. A task never passes null; a listener may still be handed one. */
    void onTrackInfoLoaded(TrackInfo trackInfo);

    /**
     * The track could not be read; url is the source that failed (null for an asset). Unless
     * overridden this reports a result without tags.
     */
    default void onError(String url) {
        // An all-null TrackInfo, so a callback that overrides only onTrackInfoLoaded shows a track
        // without tags instead of hanging.
        onTrackInfoLoaded(new TrackInfo(null, null, null, null));
    }

    /** The task was cancelled before it finished; no other method is called. */
    default void onCancelled() {
    }
}
