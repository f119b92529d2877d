/*
 * Links one metadata fetch to the Audio610509 screen; the screen and item are fixed at
 * construction, so a result that arrives late still applies to the item it was started for.
 */
package com.torlavel.dennycaknan;

/**
 * Callback for the metadata fetch; successful metadata is passed on to fetch the track info for
 * the same item.
 */
final class Audio610509_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio610509 audio;
    final AudioItem item;

    Audio610509_MetadataCallback(Audio610509 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata metadata) {
        // The stored item is passed, not whatever the screen is showing now.
        audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFetchError(String html, int code) {
        // Only error codes -3 and -1 record the stream's uri, so isNewHtml skips the next fetch;
        // other errors are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = item.uri;
        }
    }
}
