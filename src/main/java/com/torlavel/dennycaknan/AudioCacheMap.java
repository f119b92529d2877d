/*
 * Keeps one CacheItem per uri in first-insertion order and round-trips through toJson and
 * fromJson. Setters change an entry while holding the map's lock, then delete files and call the
 * status and delete listeners after releasing it, so listeners never run under the lock. A setter
 * on an unknown uri creates its entry through obtain. merge folds another map into this one, with
 * a downloaded file winning over one that is not downloaded.
 */
package com.torlavel.dennycaknan;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache table: one CacheItem per uri. It is shared between the UI thread, the cache
 * service and the loader, saver and updater threads, so every method locks the map. Items are
 * handed out as copies.
 */
public class AudioCacheMap {
    /**
     * Told when the map has tried to delete a cached file that an entry no longer uses.
     */
    public interface DeleteListener {
        /**
         * deleted is File.delete's result, so false means the file existed but was not removed; a
         * file already gone produces no call.
         */
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Shared empty placeholder. It is never written into: AudioCacheService replaces it with a
     * map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Told about every change to an entry
    volatile StatusListener statusListener;
    // Told about files the map deletes
    volatile DeleteListener deleteListener;

    /**
     * LinkedHashMap keeps first-insertion order, so toJson writes entries in the order they were
     * first tracked; putting a uri again keeps its place. Guarded by this.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * May be null, as fromJson passes; deleteFile checks it before each use.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder on external storage, the app's own folder there.
     */
    public String getFolder() {
        // Rebuilt on every call from the current external storage root.
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torlavel.dennycaknan/cache/audio");
        return folder.getPath();
    }

    /**
     * A file name for a new download of the uri: a hash of the uri, then the last segment of its
     * path (letters, digits, '.', '-' and '_' only). A number is added while a file of that name
     * already exists in the cache folder.
     */
    public String createFileName(String uri) {
        String last = uri;
        int query = last.indexOf('?');
        if (query >= 0)
            last = last.substring(0, query);
        int slash = last.lastIndexOf('/');
        if (slash >= 0)
            last = last.substring(slash + 1);
        last = last.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is of the full uri, query included; %08x prints an int's two's-complement bits,
        // so negative hashes also give exactly eight hex digits.
        String base = String.format(Locale.US, "%08x", uri.hashCode());
        // A uri ending in '/' leaves an empty segment, and the name is then the hash alone.
        String name = last.length() > 0 ? base + "_" + last : base;
        File folder = new File(getFolder());
        String fileName = name;
        // Only files already in the folder count as taken; the loop returns the first numbered
        // name that is free.
        for (int i = 1; new File(folder, fileName).exists(); i++)
            fileName = i + "_" + name;
        return fileName;
    }

    public synchronized boolean isTracked(String uri) {
        // A null uri answers false without a lookup.
        return uri != null && items.containsKey(uri);
    }

    /**
     * True if the uri's file has been downloaded.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // pinned is the downloaded flag, so an entry with any status but no completed file is not
        // cached.
        return item != null && item.pinned;
    }

    /**
     * A copy of the uri's entry, or an empty item for an untracked uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // A copy, so callers can change it without touching the table; an unknown or null uri gets
        // a fresh empty item, never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Untracked or null uris read as NONE without creating an entry.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The full path of the uri's cache file, or "" when it has none.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        // Joined with the current folder, so stored names stay relative and paths follow
        // getFolder.
        return new File(getFolder(), item.fileName).getPath();
    }

    public void setStatus(String uri, CacheItem.Status status) {
        if (uri == null || status == null)
            return;
        synchronized (this) {
            // Unlike setDownloaded and setProgress, the listener is told even when the status is
            // unchanged.
            obtain(uri).status = status;
        }
        notifyChanged(uri, status);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (uri == null)
            return;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // An unchanged value returns before notifying; an entry that obtain has just created
            // stays in the table.
            if (item.pinned == downloaded)
                return;
            item.pinned = downloaded;
            // Read under the lock, so the listener gets the status as it was at this change.
            status = item.status;
        }
        notifyChanged(uri, status);
    }

    /**
     * Stores the playback position of the uri.
     */
    public void setProgress(String uri, int progress) {
        if (uri == null)
            return;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Equal progress returns early with no notification.
            if (item.progress == progress)
                return;
            item.progress = progress;
            status = item.status;
        }
        notifyChanged(uri, status);
    }

    /**
     * Gives the uri a new cache file name. A file left under the old name is deleted, and the entry
     * counts as not downloaded until the new file arrives.
     */
    public void setFileName(String uri, String fileName) {
        if (uri == null)
            return;
        String oldPath = null;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // A null name is stored as "", so the other methods only need a length check.
            String newName = fileName != null ? fileName : "";
            // Example: renaming "a.mp3" to "b.mp3" queues the old path for deletion and clears
            // pinned; setting the same name, or naming an entry that had none, deletes nothing.
            if (item.fileName != null && item.fileName.length() > 0 && !item.fileName.equals(newName)) {
                oldPath = new File(getFolder(), item.fileName).getPath();
                item.pinned = false;
            }
            item.fileName = newName;
            status = item.status;
        }
        // The file is deleted after the lock is released, and the listener is told even when the
        // name did not change.
        if (oldPath != null)
            deleteFile(uri, oldPath);
        notifyChanged(uri, status);
    }

    /**
     * Folds the other map's entries into this one. An entry of the other map replaces this map's
     * entry for the same uri unless only this map's entry has a downloaded file. When both have
     * downloaded files under different names, the replaced file is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself would only swap entries for copies of themselves, so it
        // returns at once.
        if (other == null || other == this)
            return;
        // The other map's entries are copied under its own lock first, and only then is this lock
        // taken, so the two locks are never held at once.
        List<CacheItem> incoming = other.copyItems();
        List<String[]> replacedFiles = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem own = items.get(item.uri);
                if (own == null) {
                    items.put(item.uri, item);
                }
                else if (item.pinned || !own.pinned) {
                    // A replaced download is deleted only when its name differs from the incoming
                    // one; the same name refers to the same file, which stays.
                    if (own.pinned && own.fileName.length() > 0 && !own.fileName.equals(item.fileName))
                        replacedFiles.add(new String[] { item.uri, new File(getFolder(), own.fileName).getPath() });
                    // The incoming items are copies, so the two maps share no CacheItem objects.
                    // merge sends no status notifications.
                    items.put(item.uri, item);
                }
            }
        }
        // Deletions run after the lock is released, like setFileName's.
        for (String[] replaced : replacedFiles)
            deleteFile(replaced[0], replaced[1]);
    }

    /**
     * Copies are made under the lock so callers can iterate them without holding it.
     */
    synchronized List<CacheItem> copyItems() {
        List<CacheItem> list = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
            list.add(item.copy());
        return list;
    }

    /**
     * The table as JSON text: {"items": [ {uri, fileName, downloaded, status, progress}, ... ]}.
     */
    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Built from a snapshot, so the JSON is written without the lock; changes made after the
        // copy appear in the next save.
        for (CacheItem item : copyItems())
            array.put(item.toJson());
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json.toString();
    }

    /**
     * A map read from the text toJson writes. Its listeners are unset; the service sets them when
     * it takes the map over.
     */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // A missing "items" array gives an empty map, and entries that are not objects are
        // skipped.
        JSONArray array = json.optJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    CacheItem item = CacheItem.fromJson(entry);
                    // Entries with an empty uri are dropped; a repeated uri replaces the earlier
                    // entry but keeps its position.
                    if (item.uri.length() > 0)
                        map.items.put(item.uri, item);
                }
            }
        }
        return map;
    }

    // Called with the lock held
    private CacheItem obtain(String uri) {
        // The live entry is returned, not a copy, so callers change the table through it.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyChanged(String uri, CacheItem.Status status) {
        // The volatile field is read once, so a listener cleared by another thread is not called
        // as null.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    private void deleteFile(String uri, String path) {
        File file = new File(path);
        // Missing files skip both the delete and the listener.
        if (!file.exists())
            return;
        boolean deleted = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null)
            listener.onDeleted(uri, path, deleted);
    }
}
