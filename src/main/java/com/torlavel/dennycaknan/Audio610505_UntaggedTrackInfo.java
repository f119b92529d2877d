/*
 * Same steps as Audio610505_TrackInfoCallback with a null result: the dialog swap and the flag,
 * with every detail blank so no earlier track's values remain.
 */
package com.torlavel.dennycaknan;

/**
 * Shows track info without the artist, album and year.
 */
final class Audio610505_UntaggedTrackInfo implements Runnable {
	final Audio610505 outer;
	final AudioItem item;

	Audio610505_UntaggedTrackInfo(Audio610505 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove dialog 3, fill in the track fields without extra details and show dialog 2
		outer.removeDialog(3);
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
