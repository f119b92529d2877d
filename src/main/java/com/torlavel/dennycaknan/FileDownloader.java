/*
 * Runs file downloads as a started service. Each start intent is copied and queued on a
 * single-thread executor, so downloads run one after another in arrival order, while CANCEL
 * intents only record a cancel time per uri that the worker checks before and during the transfer.
 * Data goes into a .part file that is renamed to the target path only after the whole body
 * arrived, so an existing target means a finished download. pendingJobs and lastStartId, guarded
 * by the service's monitor, decide when stopSelf may end the service, and every result goes out as
 * a LocalBroadcastManager broadcast.
 */
package com.torlavel.dennycaknan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one uri per start request into TO_PATH, one download at a time, and reports through
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each echoing
 * AUDIO_CACHE_FILENAME. The CANCEL action stops a running or waiting download of its FROM_URI that
 * was requested before the cancel. Progress also updates the cache service's download
 * notification.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.torlavel.dennycaknan.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.torlavel.dennycaknan.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.torlavel.dennycaknan.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.torlavel.dennycaknan.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlavel.dennycaknan.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.torlavel.dennycaknan.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.torlavel.dennycaknan.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.torlavel.dennycaknan.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.torlavel.dennycaknan.extra.AUTOPLAY";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torlavel.dennycaknan.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.torlavel.dennycaknan.extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY_INTENT = "com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torlavel.dennycaknan.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.torlavel.dennycaknan.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.torlavel.dennycaknan.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.torlavel.dennycaknan.extra.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    // Time of the last cancel request for each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of queued or running downloads. It is raised in onStartCommand and lowered in the
     * job's finally block, both under this object's lock.
     */
    private int pendingJobs;
    /**
     * The newest start id. Passing it to stopSelf makes the stop do nothing if a later start
     * request has arrived, so a fresh request is not dropped.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A single thread means one download at a time; later requests wait in the executor's
        // queue.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Recorded for every intent, cancels included, so stopIfIdle never stops the service
            // past a request it has not yet seen.
            lastStartId = startId;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel time is the intent's TIMESTAMP, or now if it has none. isCancelled
            // compares it with each request's own timestamp, so a download requested after this
            // cancel still runs.
            cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // A cancel adds no job, so the service can stop right here when nothing is queued.
            stopIfIdle();
            return START_NOT_STICKY;
        }

        // The worker gets its own copy of the intent and its extras.
        final Intent request = new Intent(intent);
        synchronized (this) {
            // Raised before the job is queued, so another job finishing in the meantime cannot see
            // zero and stop the service while this one waits.
            pendingJobs++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(request);
                }
                finally {
                    synchronized (FileDownloader.this) {
                        pendingJobs--;
                    }
                    // Runs after every job, whether it finished, failed or threw, so the service
                    // stops once the queue drains.
                    stopIfIdle();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker thread, and isCancelled treats that interrupt as a
        // cancel.
        executor.shutdownNow();
        super.onDestroy();
    }

    // Stops only when no download is waiting and no start request came in since
    private synchronized void stopIfIdle() {
        if (pendingJobs == 0)
            stopSelf(lastStartId);
    }

    /**
     * A request counts as cancelled when a cancel for its uri was recorded at or after its request
     * time, or when the worker thread was interrupted. Example: a cancel time of 5000 stops
     * requests stamped 5000 or earlier, but not one stamped 5001.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null && cancelTime >= requestTime) || Thread.currentThread().isInterrupted();
    }

    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP takes the time it starts running, so only a cancel made
        // after that point can stop it.
        final long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (isCancelled(uri, requestTime)) {
            sendCancelled(request);
            return;
        }

        File target = new File(toPath);
        if (target.exists()) {
            // An existing complete file is kept: only finished downloads get the final name.
            sendDownloaded(request);
            return;
        }

        // DOWNLOADING is sent only after the cancel and existing-file checks, so a request ended
        // by those checks gets CANCELLED or DOWNLOADED without it.
        sendResult(BROADCAST_DOWNLOADING, request);

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean cancelled = false;
        try {
            File folder = target.getParentFile();
            if (folder != null)
                folder.mkdirs();

            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200-299 ends the request with an ERROR such as "HTTP 404 Not
            // Found", before anything is written.
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type is cut at the first ';', trimmed and lowercased, so "Audio/MPEG;
            // charset=x" is compared as "audio/mpeg". Entries of the refused list are normalized
            // the same way.
            String mimeType = connection.getContentType();
            // Without a Content-Type header the refused list is not checked at all.
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String type : refused) {
                        if (type != null && type.trim().toLowerCase(Locale.US).equals(mimeType)) {
                            sendError(request, "Unacceptable content type " + mimeType);
                            return;
                        }
                    }
                }
            }

            // total stays -1 when Content-Length is missing or not a number, and the progress
            // broadcast then reports 0 as the total.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                }
                catch (NumberFormatException e) {
                    total = -1;
                }
            }

            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The cancel check runs after each read and before the chunk is written, so a
                // cancelled download stops within one 16 KB buffer of data.
                if (isCancelled(uri, requestTime)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.elapsedRealtime();
                // Progress is sent at most once every PROGRESS_INTERVAL_MS. lastReport starts at
                // 0, so the first chunk is reported at once.
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    sendProgress(request, done, total);
                }
            }
            // Closed before the rename so all bytes are written out. out is set to null so the
            // finally block does not close it a second time.
            out.close();
            out = null;
            if (!cancelled) {
                // A final report uses the known total, or done when the size was unknown, so the
                // bar ends full. Example: no Content-Length and 5000 bytes read gives 5000 of
                // 5000.
                sendProgress(request, done, total > 0 ? total : done);
                if (!partFile.renameTo(target)) {
                    sendError(request, "Unable to write " + toPath);
                    return;
                }
                sendDownloaded(request);
            }
        }
        catch (IOException | RuntimeException e) {
            // An exception thrown once the request is cancelled, for instance after the executor's
            // interrupt, is reported as a cancel rather than as an ERROR.
            if (isCancelled(uri, requestTime))
                cancelled = true;
            else
                sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null)
                connection.disconnect();
            // The partial file is removed on every path. After a successful rename it no longer
            // exists, so nothing is deleted.
            if (partFile.exists())
                partFile.delete();
        }
        // CANCELLED is sent only after the stream and connection are closed and the .part cleanup
        // has run.
        if (cancelled)
            sendCancelled(request);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // nothing more to do
            }
        }
    }

    // A result broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request
    private Intent resultIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendResult(String action, Intent request) {
        broadcastManager.sendBroadcast(resultIntent(action, request));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = resultIntent(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        // An unknown total (-1) goes out as 0 in the broadcast. showProgress gets the raw value
        // and treats any total of 0 or less the same way.
        intent.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0L);
        broadcastManager.sendBroadcast(intent);
        showProgress(request.getStringExtra(EXTRA_TO_PATH), done, total);
    }

    private void sendDownloaded(Intent request) {
        Intent intent = resultIntent(BROADCAST_DOWNLOADED, request);
        // The autoplay flag and autoplay intent are passed through unchanged for the receiver to
        // act on.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, request.<Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(Intent request) {
        broadcastManager.sendBroadcast(resultIntent(BROADCAST_CANCELLED, request));
    }

    private void sendError(Intent request, String message) {
        Intent intent = resultIntent(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the file name and a progress bar in the download notification, drawn the way
     * AudioCacheService draws it from the PROGRESS broadcast (bytes, no bar while the size is
     * unknown), so the two updates agree.
     */
    private void showProgress(String path, long done, long total) {
        String name = new File(path).getName();
        Notification notification = AudioCacheService.newDownloadNotification(this)
                .setContentText(name)
                .setProgress(total > 0 ? (int) total : 0, (int) done, false)
                .build();
        // The notification id stays the same, so each update replaces the previous notification
        // rather than adding a new one.
        notificationManager.notify(R.id.audio_download_notification, notification);
    }
}
