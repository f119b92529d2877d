/*
 * Ends a track-info lookup for one item on Audio610515: it clears gettingTrackItem, writes every
 * trackInfo field from the result and the item, and opens dialog 2 in place of dialog 3.
 */
package com.torlavel.dennycaknan;

final class Audio610515_TrackInfoCallback implements TrackInfoCallback {
    final Audio610515 audio;
    final AudioItem item;

    Audio610515_TrackInfoCallback(Audio610515 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Cleared on both this path and the untagged path, but not by Audio610515_TrackInfoError.
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than left
        // over from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, and the description comes from the item, not from the
        // lookup result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.showingTrackInfo = true;
        // The dialog is prepared from these fields by showDialog(2), after every field is set.
        audio.showDialog(2);
    }
}
