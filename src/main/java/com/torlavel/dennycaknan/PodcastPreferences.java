/*
 * Reads the user's chosen playback source from the app's default shared preferences. The choice is
 * stored as a PlaybackSource constant's name and read back by name.
 */
package com.torlavel.dennycaknan;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences, kept in the default shared preferences. */
public class PodcastPreferences {

    static final String KEY_PLAYBACK_SOURCE = "playback_source";

    private PodcastPreferences() {
    }

    /** The stored playback source; STREAM when none (or an unknown one) is stored. */
    public static PlaybackSource getPlaybackSource(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
        // such a value falls back to STREAM too.
        try {
            return PlaybackSource.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackSource.STREAM;
        }
    }
}
