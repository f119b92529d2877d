/*
 * Ties one MetadataFetchTask to the Audio610505 screen and the item it was started for; a fetch
 * error writes the screen's lastBadHtml and nothing else.
 */
package com.torlavel.dennycaknan;

/**
 * Handles the metadata lookup for one item, passing successful results to showTrackInfo.
 */
final class Audio610505_MetadataCallback implements MetadataFetchTask.Callback {
	/**
	 * Both references are fixed at construction, so a late result still applies to the item the
	 * fetch was made for.
	 */
	final Audio610505 outer;
	final AudioItem item;

	Audio610505_MetadataCallback(Audio610505 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(ShoutcastMetadata meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
		// Keep the stream's uri for error codes -3 and -1, so isNewHtml skips the next fetch
		if ((errorCode == -3)
				|| (errorCode == -1))
		{outer.lastBadHtml = item.uri;}
	}
}
