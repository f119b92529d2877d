/*
 * Holds one audio cache entry as plain public fields and converts it to and from the JSON object
 * the cache table is saved as. The status is written as its enum name and read back leniently.
 */
package com.torlavel.dennycaknan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio cache table: the cache file name of a uri, whether that file has been
 * downloaded, the entry's status and the stored playback position. AudioCacheMap hands out copies,
 * so a CacheItem read by a caller does not change under it.
 */
public class CacheItem {
    /**
     * Download states (READY to ERROR) and player states (STOPPED to PAUSED) of an entry. The
     * status is broadcast and saved by its name.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    // The uri the entry belongs to
    public String uri = "";
    // Name of the cache file inside the cache folder; empty until a download is requested
    public String fileName = "";
    // True once the file has been downloaded
    public boolean pinned;
    public Status status = Status.NONE;
    // Stored playback position in milliseconds
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String uri) {
        // A null uri is stored as "", so uri is not null after this constructor.
        this.uri = uri != null ? uri : "";
    }

    /**
     * A placeholder with no uri, no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy. The fields are strings, a boolean, an enum and an int, so the copy and
     * the original can be changed independently.
     */
    public CacheItem copy() {
        CacheItem item = new CacheItem(uri);
        item.fileName = fileName;
        item.pinned = pinned;
        item.status = status;
        item.progress = progress;
        return item;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("fileName", fileName);
        // pinned is saved under the key "downloaded", and fromJson reads it back from that same
        // key, so both sides must change together.
        json.put("downloaded", pinned);
        json.put("status", status.name());
        json.put("progress", progress);
        return json;
    }

    /**
     * An interrupted download (DOWNLOADING) comes back as QUEUED, so it is requested again. An
     * unknown status name reads as NONE.
     */
    static CacheItem fromJson(JSONObject json) {
        // Each missing key falls back to the default the field starts with, so a partial object
        // still loads.
        CacheItem item = new CacheItem(json.optString("uri", ""));
        item.fileName = json.optString("fileName", "");
        item.pinned = json.optBoolean("downloaded", false);
        item.progress = json.optInt("progress", 0);
        try {
            item.status = Status.valueOf(json.optString("status", Status.NONE.name()));
        }
        catch (IllegalArgumentException e) {
            item.status = Status.NONE;
        }
        if (item.status == Status.DOWNLOADING)
            item.status = Status.QUEUED;
        return item;
    }
}
