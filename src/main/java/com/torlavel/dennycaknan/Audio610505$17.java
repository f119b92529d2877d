package com.torlavel.dennycaknan;

/**
 * Handles the track info lookup result for one item.
 */
final class Audio610505$17 implements TrackInfoCallback {
	final Audio610505 outer;
	final AudioItem item;

	Audio610505$17(Audio610505 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo stats) {
		// Remove dialog 3, fill in the track fields and show dialog 2
		outer.removeDialog(3);
		// A null result leaves artist and album empty. The year is always blanked, even
		// when stats is present.
		if (stats != null) {
			outer.trackInfoArtist = stats.artist;
			outer.trackInfoAlbum = stats.album;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoYear = "";
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
