/*
 * Base for tag-reading tasks. doInBackground lets the subclass's open point a
 * MediaMetadataRetriever at the source, reads four tags, then releases the retriever and calls
 * close whatever happened. A null result marks failure, and onPostExecute routes it to onError
 * with the url field, which a subclass may set in open. Cancellation goes to the callback's
 * onCancelled instead.
 */
package com.torlavel.dennycaknan;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of a track with MediaMetadataRetriever: the common
 * part of TrackInfoTask (a URL) and AssetDescriptorTask (an asset). The result goes to the
 * TrackInfoCallback on the main thread; a source that cannot be read goes to onError with url.
 */
public abstract class TrackTagsTask<Params> extends InfoTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;
    /** The source handed to onError; null unless the subclass sets it in open. */
    String url;

    TrackTagsTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Sets the retriever's data source; throws a RuntimeException for one it cannot read. */
    abstract void open(MediaMetadataRetriever retriever, Params source);

    /** Called when the tags have been read, or could not be. */
    void close(Params source) {
    }

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        // Only the first parameter is used; any further ones are ignored.
        Params source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            open(retriever, source);
            // Each extractMetadata call returns null for a tag the file lacks, which is why
            // TrackInfo fields may be null.
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or read.
            return null;
        } finally {
            try {
                // Released before close, so the retriever is done with the source before the
                // subclass tidies up after it.
                retriever.release();
            } catch (Exception e) {
                // Newer platforms declare IOException here; the retriever is done with either way.
            }
            // In finally, so close runs after a failed open as well as after a successful read.
            close(source);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // null can only come from the catch above, so it always means the source could not be
        // read.
        if (trackInfo != null) {
            callback.onTrackInfoLoaded(trackInfo);
        } else {
            callback.onError(url);
        }
    }

    @Override
    protected void onCancelled() {
        // Passes cancellation on so the caller can tidy up; it is reported instead of any result.
        callback.onCancelled();
    }
}
