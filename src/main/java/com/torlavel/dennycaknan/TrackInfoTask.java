package com.torlavel.dennycaknan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track at a URL with MediaMetadataRetriever.
 * Run it with the URL: {@code execute(url)}. The result goes to the TrackInfoCallback on the main
 * thread; a source that cannot be read goes to onError.
 */
public class TrackInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    private String url;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls != null && urls.length > 0 ? urls[0] : null;
        if (url == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback == null) {
            return;
        }
        if (trackInfo != null) {
            callback.onTrackInfoLoaded(trackInfo);
        } else {
            callback.onError(url);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
    }

    /** The tags of an opened retriever; shared with AssetDescriptorTask. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Newer platforms declare IOException here; the retriever is done with either way.
        }
    }
}
