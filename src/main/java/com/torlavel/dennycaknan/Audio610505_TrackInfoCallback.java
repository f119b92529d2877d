/*
 * Writes the lookup's result into the Audio610505 screen's shared trackInfo fields and
 * showingTrackInfo flag, which the dialog then reads when it is opened.
 */
package com.torlavel.dennycaknan;

/**
 * Handles the track info lookup result for one item.
 */
final class Audio610505_TrackInfoCallback implements TrackInfoCallback {
	final Audio610505 outer;
	final AudioItem item;

	Audio610505_TrackInfoCallback(Audio610505 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Remove dialog 3, fill in the track fields and show dialog 2
		outer.removeDialog(3);
		// A null result leaves artist and album empty. The year is always blanked, even
		// when trackInfo is present.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoYear = "";
		outer.showingTrackInfo = true;
		// Opened last, after every field it reads has been written for this lookup.
		outer.showDialog(2);
	}
}
