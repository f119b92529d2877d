package com.torlavel.dennycaknan;

/**
 * Shows track info with only the url and duration taken from the item. clearTrackFields runs
 * before refreshTrackViews here, which is the reverse of Audio610505$17.
 */
final class Audio610505$18 implements Runnable {
	final Audio610505 outer;
	final AudioItem item;

	Audio610505$18(Audio610505 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove dialog 3, fill in the track fields without extra details and show dialog 2
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.clearTrackFields();
		outer.currentTrackUrl = item.url;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackYear = "";
		outer.trackDuration = item.duration;
		outer.refreshTrackViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
