/*
 * Untagged case on Audio610509: the same steps as the track-info callback with a null result,
 * taking title and description from the item and blanking artist, album, year and shoutcast.
 */
package com.torlavel.dennycaknan;

final class Audio610509_UntaggedTrackInfo implements Runnable {
    final Audio610509 audio;
    final AudioItem item;

    Audio610509_UntaggedTrackInfo(Audio610509 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
