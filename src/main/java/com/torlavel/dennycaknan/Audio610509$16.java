package com.torlavel.dennycaknan;

/**
 * Callback for the metadata fetch; successful metadata is passed on to fetch the track info for
 * the same item.
 */
final class Audio610509$16 implements MetadataFetchTask.Callback {
    final Audio610509 audio;
    final AudioItem item;

    Audio610509$16(Audio610509 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata metadata) {
        audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFetchError(String html, int message) {
        // Only error codes -3 and -1 record the stream's uri, so isNewHtml skips the next fetch;
        // other errors are ignored.
        if (message == -3 || message == -1) {
            audio.lastBadHtml = item.uri;
        }
    }
}
