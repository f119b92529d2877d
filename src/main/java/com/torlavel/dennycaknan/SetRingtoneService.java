/*
 * Turns a playlist track into a system sound. onHandleIntent reads the track, its asset folder and
 * the sound type from the start intent, and setSound does the work. From Android 10 on, setSound
 * writes through a pending media-store row; before that, it writes a file into the public folder
 * and then inserts a row pointing at it. copyTrack streams the bytes from the app's assets or over
 * HTTP and also decides the MIME type. Any IOException or RuntimeException along the way becomes
 * an ERROR broadcast instead of RINGTONE_SET.
 */
package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the system ringtone, notification sound or alarm sound. The track (an asset
 * under AUDIO_FOLDER, or a remote file) is copied into the public Ringtones, Notifications or
 * Alarms folder, entered in the media store and set as the default of RINGTONE_TYPE. The outcome
 * is sent as the local broadcast RINGTONE_SET or ERROR. Each start is handled
 * on a worker thread, and the service stops itself when its work is done.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra holding the AudioItem parcelable to install.
     */
    public static final String AUDIO_ITEM = "com.torlavel.dennycaknan.SetRingtoneService.AUDIO_ITEM";
    /**
     * Intent extra naming the asset folder that an asset track's uri is relative to; it may be
     * absent or empty.
     */
    public static final String AUDIO_FOLDER = "com.torlavel.dennycaknan.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Intent extra holding a RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM value.
     */
    public static final String RINGTONE_TYPE = "com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.torlavel.dennycaknan.SetRingtoneService.ERROR";

    /**
     * Used as both the connect timeout and the read timeout for a remote track, so a stalled
     * server ends in ERROR rather than blocking the worker.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // -1 when the extra is missing, which matches no case in setSound and so ends in an
        // IOException and an ERROR broadcast.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        try {
            // RINGTONE_SET is sent only after setSound has returned normally. A null item or an
            // unreadable uri throws inside setSound and is caught below.
            setSound(item, folder, type);
            sendResult(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException is for example a SecurityException when write-settings access
            // was taken back.
            sendResult(ERROR);
        }
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Picks the public folder for the sound type; the same type also sets exactly one of the
        // three IS_ flags below.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }
        // Checked before anything is written, so an unmounted or read-only card fails without
        // leaving a row or a partial file.
        if (!ExternalStorage.isWritable()) {
            throw new IOException("External storage is not writable");
        }
        String name = fileName(item);
        ContentValues values = new ContentValues();
        // The tag title when the item has a non-empty one, otherwise the file name, for example
        // "b.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store places the file itself: the row is made first,
            // pending, in the sound type's folder, and the track is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name, "audio/*"));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row stays hidden from other apps while IS_PENDING is 1. The update after the
            // copy sets it to 0, and only then is the sound made the default.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row; nothing has been written yet
            // at that point.
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(soundUri);
                try {
                    copyTrack(item, folder, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Removes the pending row so that a failed copy leaves no empty entry behind, then
                // rethrows so the caller broadcasts ERROR.
                getContentResolver().delete(soundUri, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(soundUri, done, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // Returning here keeps the file-based path below from also running on Android 10 and
            // later.
            return;
        }

        // The file-based path for older releases: the track is written straight into the public
        // folder, and the media store is told about it afterwards.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A track with the same file name as an earlier one overwrites that file.
        File file = new File(dir, name);
        String mimeType;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                mimeType = copyTrack(item, folder, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Drops the partial file so that a failed download is not left behind as a playable
            // but truncated sound.
            file.delete();
            throw e;
        }
        // These values are filled in only after the copy: the MIME type comes from copyTrack, and
        // the size is the length of the closed file.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A track set before has a row for the same file already; it is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        // The insert follows the delete above, so there is only ever one row for this path.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /** The track's own file name: the last segment of its uri, without any query. */
    private static String fileName(AudioItem item) {
        String name = item.uri;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "sound";
        }
        return name;
    }

    /** The MIME type that the file name's extension gives, or fallback. */
    private static String mimeType(String name, String fallback) {
        // When the name has no extension, or one the map does not know, the lookup gives null and
        // the fallback is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US))
                : null;
        return mimeType != null ? mimeType : fallback;
    }

    /** Copies the track into out (the caller closes it) and returns the track's MIME type. */
    private String copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        String mimeType = mimeType(fileName(item), null);
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // Assets lie under the playlist folder when one is set: "music" + "a.mp3" give
            // "music/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            // Any status other than 200, for example 206 or 404, is rejected before any bytes are
            // copied; the connection is closed first.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            if (mimeType == null && connection.getContentType() != null) {
                // Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg".
                mimeType = connection.getContentType().split(";")[0].trim();
            }
            in = connection.getInputStream();
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream. out is left
            // open for the caller to close.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Runs on success and on a failed copy alike, so neither the asset stream nor the HTTP
            // connection is left open.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    private void sendResult(String action) {
        Intent result = new Intent(action);
        // LocalBroadcastManager matches categories as intent filters do, so a receiver's filter
        // must also list CATEGORY_DEFAULT to get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
