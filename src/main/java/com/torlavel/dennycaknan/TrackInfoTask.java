/*
 * The URL flavour of TrackTagsTask: open points the retriever at the URL, and the base class does
 * the reading, releasing and reporting.
 */
package com.torlavel.dennycaknan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track at a URL with MediaMetadataRetriever.
 * Run it with the URL: {@code execute(url)}. The result goes to the TrackInfoCallback on the main
 * thread; a source that cannot be read goes to onError.
 */
public class TrackInfoTask extends TrackTagsTask<String> {

    public TrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String source) {
        // url is set before setDataSource, so if setDataSource throws, onError still receives the
        // URL that failed.
        url = source;
        // An empty header map, so the request carries no extra HTTP headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
