/*
 * Failure path of a track-info lookup on Audio610505; unlike the success paths it leaves the
 * trackInfo fields and showingTrackInfo as they were.
 */
package com.torlavel.dennycaknan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio610505_TrackInfoError implements Runnable {
	final Audio610505 outer;

	Audio610505_TrackInfoError(Audio610505 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
