/*
 * Failure path on Audio610515: it removes dialog 3 and shows a long toast, leaving
 * gettingTrackItem and the trackInfo fields untouched.
 */
package com.torlavel.dennycaknan;

import android.widget.Toast;

final class Audio610515_TrackInfoError implements Runnable {
    final Audio610515 audio;

    Audio610515_TrackInfoError(Audio610515 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
