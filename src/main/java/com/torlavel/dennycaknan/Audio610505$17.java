package com.torlavel.dennycaknan;

/**
 * Handles the track info lookup result for one item.
 */
final class Audio610505$17 implements TrackInfoListener {
	final Audio610505 outer;
	final AudioItem item;

	Audio610505$17(Audio610505 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo stats) {
		// Remove dialog 3, fill in the track fields and show dialog 2
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.currentTrackUrl = item.url;
		// A null result leaves artist, album and genre empty. The year is always blanked, even
		// when stats is present.
		if (stats != null) {
			outer.trackArtist = stats.artist;
			outer.trackAlbum = stats.album;
			outer.trackGenre = stats.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackYear = "";
		outer.trackDuration = item.duration;
		outer.refreshTrackViews();
		outer.showingTrackInfo = true;
		outer.clearTrackFields();
		outer.showDialog(2);
	}
}
