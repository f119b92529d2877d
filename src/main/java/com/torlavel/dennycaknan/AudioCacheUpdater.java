/*
 * Runs on the IntentService worker thread to mark one cache entry as downloaded and write the
 * cache file back to the app's private storage. onStartCommand puts the service in the foreground
 * on the main thread before each intent is queued. onHandleIntent then finds or builds the
 * AudioCacheMap, updates the entry, writes the file and sends a single local broadcast with the
 * outcome. IntentService stops itself once its queue is empty, and onDestroy then removes the
 * notification.
 */
package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY = uri and PATH = downloaded file), then saves
 * that file. It works on the map registered under the name, or else on the map in the file, or a
 * new one. Answers with the local broadcast SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR
 * (KEY). Started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String BROADCAST_SAVED = "com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.torlavel.dennycaknan.extra.KEY";
    static final String EXTRA_PATH = "com.torlavel.dennycaknan.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.torlavel.dennycaknan.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 0x0ac5d7e;

    public AudioCacheUpdater() {
        // The name given here is used for the IntentService worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued, so each start refreshes the
        // notification with its own file name even while earlier intents are still waiting.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this, filename));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the work notification together with the foreground status once the queue is
        // drained.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved;
        try {
            // A map found under this name is updated first, so the entries it holds in memory are
            // written along with this one. The file is read only when no map is found, and a
            // missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                if (getFileStreamPath(filename).exists())
                    map = AudioCacheLoader.readCacheFile(this, filename);
                else
                    map = new AudioCacheMap(null);
            }
            // Only the last path segment is stored: a path ending in /files/track.mp3 records
            // track.mp3 for the key.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, filename, map);
            saved = true;
        }
        catch (IOException | JSONException e) {
            // A read or write failure leaves saved false, so only ERROR with the key is sent.
            saved = false;
        }

        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        // The category is added so that receivers whose filters list CATEGORY_DEFAULT match this
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        if (saved) {
            // PATH and the autoplay extras are copied only on success, so a receiver can start the
            // saved file. The autoplay intent is passed on unchanged and is null when the starter
            // gave none.
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
