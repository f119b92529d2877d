/*
 * Answers whether downloads and use of cached files are possible right now by combining the
 * external storage state with the active network state. The application context stored by init is
 * shared across threads through a volatile field.
 */
package com.torlavel.dennycaknan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks made before downloading into, or using, the audio cache. The connectivity check
 * needs a context, which AudioCacheService hands over in onCreate through init.
 */
public class NetworkChecker {
    private static volatile Context appContext;

    public static void init(Context context) {
        // The application context is stored rather than the caller's, so this static field does
        // not hold on to a service or activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True if a network connection is up. Before init has been called nothing is known, and the
     * network is taken as available; a failed download then reports its own error.
     */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * A download needs a network connection and a writable cache folder.
     */
    public static boolean canDownload() {
        // Storage is checked first, so the connectivity lookup is skipped when the cache folder
        // cannot be written.
        return ExternalStorage.isWritable() && isAvailable();
    }

    /**
     * Cached files can be used while the storage holding the cache folder is readable.
     */
    public static boolean canCacheFiles() {
        return ExternalStorage.isReadable();
    }
}
