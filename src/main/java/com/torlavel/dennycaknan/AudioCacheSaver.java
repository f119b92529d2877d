/*
 * Saves a live map by filename on the IntentService worker thread. onStartCommand brings the
 * service to the foreground with a notification before each request is queued, onHandleIntent
 * snapshots the map and writes it, and onDestroy removes the notification once the queue has
 * drained and the service stops. The answer goes out as a local broadcast carrying the filename.
 */
package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCacheMap) as JSON into
 * that file in the app's private files directory, and answers with the local broadcast SAVED,
 * CANCELLED (no map is registered under the name) or ERROR, each carrying FILENAME. It is started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.torlavel.dennycaknan.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.torlavel.dennycaknan.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlavel.dennycaknan.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.torlavel.dennycaknan.extra.FILENAME";

    /**
     * One fixed id, so each startForeground call updates the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read here only for the notification text; onHandleIntent reads it again on the worker
        // thread.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        startForeground(NOTIFICATION_ID, workNotification(this, filename));
        // super hands the intent to the worker queue and returns IntentService's own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                // toJson takes a snapshot, so entries changed during the write are saved only by a
                // later request.
                writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        // As with the loader, receivers must list CATEGORY_DEFAULT in their filters.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to a temporary file first and renames it, so a failed write leaves the old
     * file as it was.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before any file is opened, so a JSONException leaves both files
        // untouched.
        byte[] data = map.toJson().getBytes("UTF-8");
        File target = context.getFileStreamPath(filename);
        // The temporary file sits beside the target in the same directory, so renameTo is a rename
        // within one file system.
        File temp = new File(target.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
            // The bytes are flushed to storage before the rename makes them the live file.
            out.getFD().sync();
        }
        finally {
            out.close();
        }
        // On failure the temporary file is removed and the old file, if any, stays as it was.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target.getPath());
        }
    }

    /**
     * The quiet notification a cache file service shows while it runs in the foreground, on the
     * cache service's "audio_cache" channel.
     */
    static Notification workNotification(Context context, String filename) {
        // Built from the application context; setOnlyAlertOnce keeps repeated posts under the same
        // id silent, and setOngoing stops the user from swiping it away while the service runs.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(filename)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
