/*
 * Fits TrackTagsTask to packaged assets: open points the retriever at the asset's bytes, and close
 * releases the descriptor, ignoring a failed close.
 */
package com.torlavel.dennycaknan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track with MediaMetadataRetriever.
 * Run it with the asset's descriptor: {@code execute(getAssets().openFd(path))}; the task closes
 * it. The result goes to the TrackInfoCallback on the main thread; an asset that cannot be read
 * goes to onError with a null url.
 */
public class AssetDescriptorTask extends TrackTagsTask<AssetFileDescriptor> {

    public AssetDescriptorTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // The start offset and length select the asset's part of the file behind the descriptor;
        // without them the retriever would read that file from its beginning.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
    }

    @Override
    void close(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // Nothing more to do with it.
        }
    }
}
