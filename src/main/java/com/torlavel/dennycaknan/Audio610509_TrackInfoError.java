/*
 * Failure path on Audio610509: it removes dialog 3 and shows a long toast, leaving pendingItem and
 * the trackInfo fields untouched.
 */
package com.torlavel.dennycaknan;

import android.widget.Toast;

final class Audio610509_TrackInfoError implements Runnable {
    final Audio610509 audio;

    Audio610509_TrackInfoError(Audio610509 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
