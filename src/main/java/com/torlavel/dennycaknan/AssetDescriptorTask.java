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
public class AssetDescriptorTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetDescriptorTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors != null && descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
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
            callback.onError(null);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
