/*
 * Reads the external storage state and maps it to read and write availability: a read-only mount
 * counts as readable but not writable, and any other unmounted state as neither.
 */
package com.torlavel.dennycaknan;

import android.os.Environment;

/**
 * Tells whether the shared external storage, which holds the audio cache folder, can be read or
 * written now.
 */
public class ExternalStorage {
    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
