/*
 * Each request runs on the IntentService worker thread, one at a time: the named file is checked,
 * read and parsed into an AudioCacheMap, the map goes to AudioCacheService, and the outcome goes
 * out as a local broadcast. Receivers tell requests apart by the echoed filename. The merge flag
 * is only passed through; the loader never acts on it.
 */
package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files directory, registers the map it
 * holds under that name (AudioCacheService.registerCacheMap), and answers with the local broadcast
 * LOADED, FILE_NOT_FOUND or ERROR. Each answer carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.torlavel.dennycaknan.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.torlavel.dennycaknan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.torlavel.dennycaknan.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.torlavel.dennycaknan.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.torlavel.dennycaknan.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing file is its own outcome rather than an error, so a first run with no saved
        // cache gets FILE_NOT_FOUND.
        if (!getFileStreamPath(filename).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                // The map is handed to the service before the broadcast is built, so it is already
                // registered by the time LOADED goes out.
                AudioCacheService.registerCacheMap(filename, readCacheFile(this, filename));
                action = BROADCAST_LOADED;
            }
            catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        // Every category of a broadcast must appear in a receiver's filter, so receivers of these
        // answers must list CATEGORY_DEFAULT as well as the action.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The map saved in the named file of the app's private files directory.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file is gathered as bytes in 8 KB chunks and decoded as UTF-8 in one go, so a
        // multi-byte character split across two chunks still decodes correctly.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                data.write(buffer, 0, count);
        }
        finally {
            in.close();
        }
        return AudioCacheMap.fromJson(data.toString("UTF-8"));
    }
}
