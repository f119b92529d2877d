/*
 * Runs an Android service that keeps an AudioCacheMap of audio URIs and their local files, starts
 * FileDownloader downloads into the cache folder, and saves or loads that map through
 * AudioCacheSaver and AudioCacheLoader. Clients reach it through the binder's public methods or
 * through action intents in onStartCommand. Replies arrive as local broadcasts handled by four
 * inner receivers, which update the map, track in-flight URIs in downloadingFiles and
 * activeDownloads, and re-broadcast AudioCache events. Maps are shared by cache file name in a
 * static registry, and lastChangeTime against lastSaveTime decides whether saveIfChanged writes.
 * The service stays in the foreground while activeDownloads is above zero, and results for other
 * cache files are handed to AudioCacheUpdater.
 */
package com.torlavel.dennycaknan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder, so the public final methods below form the API
 * that bound clients call directly on the main thread.
 */
public class AudioCacheService extends Service implements CacheServiceBinding {
    // Cache maps registered by file name

    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Built once by getDownloadNotification and then reused, so each progress update only changes
     * the text and progress of this one builder before rebuilding.
     */
    private NotificationCompat.Builder downloadNotification;
    /**
     * Raised by each downloadFile call that starts FileDownloader, lowered by finishOne.
     * Foreground mode ends when it reaches zero.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight, added by downloadFile or by a DOWNLOADING broadcast. untrack
     * resets the set to null once it empties, so null means no downloads are tracked.
     */
    private Set<String> downloadingFiles;

    /**
     * The set is created on first use. A URI marked twice, first by downloadFile and then by its
     * DOWNLOADING broadcast, is held only once.
     */
    private void markDownloading(String uri) {
        if (downloadingFiles == null)
            downloadingFiles = new android.support.v4.util.ArraySet<>();

        downloadingFiles.add(uri);
    }

    /**
     * Returns false for a null URI or when no set exists, so callers need no null checks of their
     * own.
     */
    final boolean isDownloading(String uri) {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }

    /**
     * Plain request with no overwrite and no autoplay; the result means the same as downloadFile's
     * return value.
     */
    public final boolean requestDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Lazily creates the shared builder used by startForeground and by the PROGRESS handler.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotification == null)
            downloadNotification = newDownloadNotification(this);

        return downloadNotification;
    }

    /** A new builder of the download notification; FileDownloader's progress updates use one too. */
    static NotificationCompat.Builder newDownloadNotification(Context context) {
        // Channel id "audio_cache" must match the channel that onCreate creates on Android O and
        // later, or the notification is not shown there. setOnlyAlertOnce keeps repeated progress
        // rebuilds from alerting again.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
    }

    /**
     * Returns true when the URI is already in flight, when it is cached and its file exists
     * (ALREADY_IN_CACHE is then broadcast), or when a new download is queued. Returns false for a
     * null or empty URI, a null cacheMap, or no network when nothing was found in the cache.
     * Example: the map says cached but the file was removed and the network is down, so the result
     * is false.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so repeated requests for a running download neither start
        // a second FileDownloader nor raise activeDownloads again.
        if (isDownloading(uri))
            return true;

        boolean ok = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cache check is skipped and a fresh download starts even when
            // the file is already present.
            if (!overwrite && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                final File file = new File(path);
                // If the map says cached but the file is missing, ok stays false and control falls
                // through to a new download.
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    ok = true;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", uri);
                    resultIntent.putExtra("com.torlavel.dennycaknan.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            // The network is checked only when the cache could not serve the request.
            if (!ok && NetworkChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                ok = true;
                // Make sure the cache folder exists
                File f = new File(cacheMap.getFolder());
                // mkdirs returns false when the folder already exists; that result is ignored on
                // purpose, since only existence matters.
                f.mkdirs();
                // Create filename for downloaded file
                String filename = cacheMap.createFileName(uri);
                // setFileName runs before getPath below, so TO_PATH is read after the new name is
                // stored for this URI.
                cacheMap.setFileName(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", uri);
                intent.putExtra("com.torlavel.dennycaknan.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.torlavel.dennycaknan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFileName to decide whether
                // the reply belongs to the active map or must be passed to AudioCacheUpdater.
                intent.putExtra("com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.torlavel.dennycaknan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.torlavel.dennycaknan.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.torlavel.dennycaknan.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                // The builder is shared with progress updates, so the content text is cleared here
                // to drop a file name left by an earlier download.
                final Notification notification = getDownloadNotification().setContentText("").build();
                // Raised once per started download. Each matching DOWNLOADED, CANCELLED or ERROR
                // reply lowers it again through finishOne.
                activeDownloads++;
                // Every new download posts the notification under the same id, so several
                // downloads still show a single foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marking after the start makes the isDownloading check at the top reject repeat
                // requests for this URI.
                markDownloading(uri);
            }
        }
        return ok;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry sends CANCEL to FileDownloader. No local state changes
     * here; the CANCELLED reply later sets the status and calls finishOne.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Context context = getApplicationContext();
                Intent cancelIntent = new Intent("com.torlavel.dennycaknan.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                cancelIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.torlavel.dennycaknan.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the URI is cached and the network is available, even if the delete later
     * fails. The outcome arrives afterwards as DELETED or as an ERROR carrying the
     * unable_to_delete_file message.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean ok = false;
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(uri)) {
            ok = true;
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The listener updates the map only after FileDeleteTask reports its result,
                    // so the entry stays marked downloaded until the file is really gone.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean fileDeleted) {
                            if (fileDeleted) {
                                // A removed file makes the entry not downloaded but READY, so it
                                // can be downloaded again.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }
        return ok;
    }

    /**
     * After onDestroy clears cacheMap, this and the accessors below return defaults (empty item,
     * false, "") or do nothing instead of failing.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null)
            return cacheMap.isTracked(uri);
        else
            return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        else
            return false;
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setStatus(String uri, CacheItem.Status s) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, s);
    }

    public final String getCachePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);

        return "";
    }

    /**
     * The full path of a cache file name (CacheItem.fileName) in the cache folder, or "" once
     * onDestroy has cleared cacheMap.
     */
    public final String getFilePath(String fileName) {
        if (cacheMap != null)
            return new File(cacheMap.getFolder(), fileName).getPath();

        return "";
    }

    // Listener for the results of deleting cached files
    private AudioCacheMap.DeleteListener deleteListener;
    {
        // Instance initializers run in textual order, so this block runs before the cacheMap field
        // initializer below and the new map receives a non-null listener.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String uri, String path, boolean deleted) {
                // Deletes reported by the map are re-broadcast either as DELETED or as an ERROR
                // carrying the path in the message.
                if (deleted) {
                    broadcastDeleted(uri, path);
                }
                else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    }

    // Current cache map
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    // Status listener for Cache
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until
            // the next SAVED reply sets lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.torlavel.dennycaknan.extra.STATUS", status.name());
            resultIntent.putExtra("com.torlavel.dennycaknan.extra.FILE", uri);
            broadcastManager.sendBroadcast(resultIntent);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    // Current cache file name
    private String currentFileName = "";
    // Last file name waiting to be loaded. Empty if there is no pending update
    private String pendingLoadFileName = "";
    // Name of the file being saved. Empty if no file is currently being saved.
    private String savingFileName;
    // Name of the file being loaded. Empty if no file is currently being loaded.
    private String loadingFileName;

    /**
     * Set in onCreate. Every result the service sends and every reply it receives goes through
     * this in-process LocalBroadcastManager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Time when the last change to the cache table was made. Updated every time a change is broadcast.
    // Cache is saved if lastSaveTime is less than lastChangeTime
    private long lastChangeTime;
    // Time when the last change was saved. Set when SAVED broadcast is received.
    private long lastSaveTime;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver registration or broadcast below, since all of them use
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // NetworkChecker's static checks need a context for the connectivity service.
        NetworkChecker.init(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the low importance and disabled
        // lights and vibration keep download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map. It is replaced only when it is null or
        // AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        // Wiring the listener here routes status changes to STATUS_CHANGE broadcasts and
        // lastChangeTime.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again.
        if (downloaderReceiver == null) {
            // Register to receive messages from FileDownloader
            IntentFilter intentFilter = new IntentFilter("com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torlavel.dennycaknan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torlavel.dennycaknan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlavel.dennycaknan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // Register to receive messages from saver
            IntentFilter intentFilter = new IntentFilter("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName starts as null and becomes "" here, which startSaving reads as no
                // save running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register to receive messages from loader
            IntentFilter intentFilter = new IntentFilter("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFileName is set to "" the same way, so startLoading accepts the first
                // name it is given.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Register to receive messages from updater
            IntentFilter intentFilter = new IntentFilter("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is compared in turn; an unknown action matches nothing and only the return
        // value applies.
        final String action = intent.getAction();

        if (action.equals("com.torlavel.dennycaknan.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.torlavel.dennycaknan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaving
            // rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save always runs.
            if (!intent.getBooleanExtra("com.torlavel.dennycaknan.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.torlavel.dennycaknan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // startLoading ignores a name that is already loading, so repeated LOAD_CACHE intents
            // start one loader.
            startLoading(filename);
        }
        else if (action.equals("com.torlavel.dennycaknan.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD")) {
            // Maps the DOWNLOAD extras onto downloadFile; a missing AUTOPLAY_INTENT arrives as
            // null, and downloadFile then leaves it out.
            downloadFile(intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI"), intent.getBooleanExtra("com.torlavel.dennycaknan.extra.OVERWRITE", false), intent.getBooleanExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", false), intent.getParcelableExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.torlavel.dennycaknan.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged, so this instance never handles the
        // saver's reply to that final save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared below, because startSaving needs both
        // currentFileName and the map. startSaving registers the map under the file name, so it
        // remains reachable through the static registry.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may outlive the service in the static registry; detaching both listeners
            // stops it from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves under currentFileName only when a status change followed the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Skipped for an empty name, a null map, or a name already being saved. Example: two
     * SAVE_CACHE intents for "a" before its SAVED reply start one saver, and the second is
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver is started.
            registerCacheMap(filename, cache);
            intent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", filename);

            savingFileName = filename;
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Rejects empty names and a name that is already loading. loadingFileName is cleared by the
     * loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // Starting the pending name here also consumes the pending request, so the saver
            // receiver does not start it a second time.
            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    // Registers the cache map for a file name, or removes it when the map is null
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. The registry is created lazily, and a null map removes
        // the name instead of storing null, which ConcurrentHashMap rejects.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    // Returns the cache map registered for a file name, or null
    public static AudioCacheMap findCacheMap(String filename) {
        // Returns null for an empty name or when nothing has been registered yet.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * filename must not be null. Names recorded as not found and the current file are skipped.
     * Otherwise AudioCacheLoader runs with MERGE_AND_DELETE, and its LOADED reply leads to
     * mergeAndDelete.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Skip files already known to be missing
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", filename);
                intent.putExtra("com.torlavel.dennycaknan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Stores notfound_<name> in the service's private preferences, so startMergeAndDelete never
     * asks for that file again. apply writes the value asynchronously.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false when no map is registered for the name or the name is the current file.
     * Otherwise it adopts that map as current, registers it under currentFileName, deletes the old
     * file and drops its name. Example: current "main" and old "legacy"; afterwards "main" maps to
     * the adopted map, "legacy" is removed, and notfound_legacy is true.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap map = findCacheMap(filename);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = mapStatusListener;
                if (map != cacheMap) {
                    // map.merge receives the current map as its argument, and then the registered
                    // map becomes cacheMap.
                    if (cacheMap != null)
                        map.merge(cacheMap);
                }
                cacheMap = map;
                registerCacheMap(currentFileName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the old table file is expected to be.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new DeleteResultCallback(this, path));
                    task.execute(path);
                }
                // The name is marked not found whether or not the file existed, so a later
                // startMergeAndDelete skips it.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Only replies for savingFileName are handled. Each outcome clears savingFileName and starts
     * any pending load, so a load queued during a save runs after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping lastSaveTime here makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A saver error is reported with an empty FILE extra and no message.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is registered and a load is started
     * to fill it. Otherwise the registered map is reused, and the current map is merged into it
     * only when merge is set. currentFileName is updated in both cases.
     */
    private void selectCacheFile(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // The non-merge LOADED handler accepts only a name equal to currentFileName, which is
        // assigned here.
        currentFileName = filename;
    }

    /**
     * filename must not be null. The same name does nothing. With a current name, the old map is
     * registered and saved, then the new file is selected without merging. With no current name,
     * the new file is selected with merging, so entries gathered before a name was chosen carry
     * over.
     */
    public final void setCacheFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;

                // A file is selected
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
                else {
                    selectCacheFile(filename, true);
                    return;
                }
            }
            selectCacheFile(filename, false);
        }
    }

    /**
     * Both are millisecond stamps. Example: a change at 1000 and a save at 900 gives true; a save
     * at 1000 or later gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", fromURI);
        intent.putExtra("com.torlavel.dennycaknan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", fromURI);
        intent.putExtra("com.torlavel.dennycaknan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torlavel.dennycaknan.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Merge loads go to mergeAndDelete. Plain loads are accepted only for the current file and are
     * re-selected with merging, so the map registered under the name becomes current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.torlavel.dennycaknan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        selectCacheFile(filename, true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Stamped after the load, so the merged result counts as unsaved and
                        // saveIfChanged will write it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only the plain-load branch clears loadingFileName; merge loads started
                        // by startMergeAndDelete never set it.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torlavel.dennycaknan.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is remembered, so it is not asked for again.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torlavel.dennycaknan.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are ignored: no broadcast, no state change.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose results went through AudioCacheUpdater, meaning those for a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.torlavel.dennycaknan.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.torlavel.dennycaknan.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent is no
                                // longer valid; the catch keeps that from stopping the DOWNLOADED
                                // broadcast below.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the pending intent is no longer valid
                            }
                        }
                    }
                    // Only URIs this service is tracking lower activeDownloads; any other key just
                    // gets DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        untrack(key);
                        broadcastDownloaded(key, path);
                        finishOne();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.torlavel.dennycaknan.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    untrack(key);
                    finishOne();
                }
            }
            else if ("com.torlavel.dennycaknan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.torlavel.dennycaknan.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    untrack(key);
                    finishOne();
                }
            }
        }
    }

    /**
     * Nulling the emptied set keeps isDownloading and markDownloading consistent with the
     * null-means-none rule.
     */
    private void untrack(String filename) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(filename);
            if (downloadingFiles.isEmpty())
                downloadingFiles = null;
        }
    }

    /**
     * Clamped at zero, so extra finishes cannot push the count negative. Example: with 2 in
     * flight, the first finish leaves 1 and the service stays foreground; the second reaches 0,
     * saves if changed, and stopForeground(true) removes the notification.
     */
    private void finishOne() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save only if something changed.
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void startUpdater(String filename, String key, String path, Intent intent) {
        // Nothing happens unless the file name, key and path are all non-empty.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.torlavel.dennycaknan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The original FileDownloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
            // first, and the three puts below then override the name, key and path.
            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.torlavel.dennycaknan.extra.KEY", key);
            updaterIntent.putExtra("com.torlavel.dennycaknan.extra.PATH", path);

            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
    }

    // Returns the part of the path after the last '/' (or '\' if there is none)
    private static String fileNameOf(String path) {
        // Examples: "/data/a/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", and a path
        // with no separator is returned unchanged.
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            return path.substring(index + 1);
        return path;
    }

    /**
     * A reply whose AUDIO_CACHE_FILENAME equals currentFileName counts as both tracked and cached
     * and skips the isTracked check. Any other reply is handled only if the current map tracks its
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME");
            final boolean trackedFile, cachedFile;
            if (filename != null && filename.equals(currentFileName)) {
                trackedFile = true;
                cachedFile = true;
            }
            else
                trackedFile = cachedFile = false;

            if ("com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // A URI that belongs to neither the current file nor the current map is
                    // ignored.
                    if (!trackedFile && !cacheMap.isTracked(fromURI))
                        return;

                    String toPath = intent.getStringExtra("com.torlavel.dennycaknan.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // Marking here also covers downloads started elsewhere, so their later
                    // DOWNLOADED, CANCELLED or ERROR replies call finishOne.
                    markDownloading(fromURI);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.DOWNLOADING");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", fromURI);
                    resultIntent.putExtra("com.torlavel.dennycaknan.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            if ("com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (trackedFile || cacheMap.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra("com.torlavel.dennycaknan.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // the pending intent is no longer valid
                                }
                            }
                        }

                        // Read before untrack, because untrack removes the membership that
                        // isDownloading tests.
                        boolean mainDownload = trackedFile || isDownloading(fromURI);
                        untrack(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        if (mainDownload)
                            finishOne();
                    }

                    // Downloads that are not from current cache file: send result to Updater
                    if (!cachedFile) {
                        // For a reply from another cache file, startUpdater forwards it with that
                        // file's name; this also runs when the current map tracks the URI too.
                        final String path = intent.getStringExtra("com.torlavel.dennycaknan.extra.TO_PATH");
                        startUpdater(filename, fromURI, path, intent);
                    }
                }
            }
            else if ("com.torlavel.dennycaknan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!trackedFile && !cacheMap.isTracked(fromURI))
                        return;

                    final long p = intent.getLongExtra("com.torlavel.dennycaknan.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.torlavel.dennycaknan.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.torlavel.dennycaknan.extra.TO_PATH");
                    String downloadName = "";
                    if (path != null)
                        downloadName = fileNameOf(path);

                    // The shared builder gets the downloaded file's name and its byte progress
                    // before being rebuilt.
                    final Notification notification = getDownloadNotification()
                        .setContentText(downloadName)
                        .setProgress((int)total, (int)p, false)
                        .build();
                    // The same id as startForeground, so this replaces the foreground notification
                    // instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.torlavel.dennycaknan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!trackedFile && !cacheMap.isTracked(fromURI))
                        return;

                    // The status is set first, so STATUS_CHANGE goes out even when the URI is not
                    // counted in activeDownloads.
                    cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                    if (trackedFile || isDownloading(fromURI)) {
                        untrack(fromURI);
                        finishOne();
                    }
                }
            }
            else if ("com.torlavel.dennycaknan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.torlavel.dennycaknan.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!trackedFile && !cacheMap.isTracked(fromURI))
                        return;

                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                    // With a message, ERROR carries the message and the URI; without one, the
                    // generic broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.torlavel.dennycaknan.AudioCache.broadcast.ERROR");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE", errorMessage);
                        resultIntent.putExtra("com.torlavel.dennycaknan.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (trackedFile || isDownloading(fromURI)) {
                        untrack(fromURI);
                        finishOne();
                    }
                }
            }
        }
    }

};
