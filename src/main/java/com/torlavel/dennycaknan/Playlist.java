/*
 * Models a playlist in three parts. Playlist holds the parallel track arrays, the current index
 * and the repeat and shuffle modes, and moves through the tracks in list or shuffle order under
 * its own lock. PlaylistBuilder gathers the arrays from resources or given arrays, and build()
 * turns them into a Playlist, fetching remote m3u lists over HTTP and splicing their entries in
 * place. PlaylistFile saves a Playlist as JSON in the files directory through a temporary file and
 * loads it back. Builders and loaders can be stopped from another thread through volatile flags
 * checked between steps.
 */
package com.torlavel.dennycaknan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, a repeat mode and a shuffle mode.
 *
 * The tracks are kept as four parallel arrays, as they come from the resource arrays
 * R.array.&lt;Screen&gt;_track_files/_titles/_descriptions/_types: the file (asset file name or URL),
 * the title, the description and the track-type word ("asset", "url", "live" or "playlist", see
 * AudioItem.Type). getItem builds the AudioItem of a position from them.
 *
 * The id is the playlist path, for example "Audio610509/playlist_1051269_823661_610509". The
 * asset folder is the part of the path before the last '/' ("Audio610509").
 */
public class Playlist {

    public enum RepeatMode {
        /** Play to the end of the list and stop. */
        OFF,
        /** Play the current track again when it ends. */
        ONE_TRACK,
        /** Go back to the start after the last track. */
        ALL_TRACKS
    }

    public enum ShuffleMode {
        /** Play in list order. */
        SEQUENTIAL,
        /** Play in the shuffle order made by shuffle(). */
        SHUFFLE
    }

    /** How the playlist is kept up to date. */
    public enum Type {
        /** Built from the resource arrays, with remote playlist entries fetched and expanded. */
        AUTOMATIC
    }

    /** Why the playlist moves on to the next track. */
    public enum AdvanceReason {
        /** The user asked for the next track: repeat ONE_TRACK does not hold it back. */
        MANUAL,
        /** The current track finished playing. */
        COMPLETED
    }

    /**
     * Shared by every playlist and created lazily by validate. shuffle calls validate first, so
     * random is not read while null.
     */
    private static Random random;

    /** The playlist path; identifies the playlist across instances and saves. */
    public String id;
    public String name;
    /** The asset subfolder of the asset tracks, may be "" or null. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player state last seen for this playlist. */
    public AudioService.State state = AudioService.State.Stopped;
    public String[] tracks = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * -1 means no current track. getCurrentIndex also reports -1 for a stored index that is out of
     * range after the arrays were replaced.
     */
    private int currentIndex = -1;
    /** The shuffle order: order[p] is the track index played at position p. */
    private int[] order;

    Playlist() {
    }

    /**
     * Whether the playlist has an entry that must be fetched before it can be played: a track of
     * type "playlist" with a non-empty file entry. Such a playlist is expanded by the playlist
     * manager instead of being built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays, so a type with no matching file entry is never
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i], files[i]) == AudioItem.Type.PLAYLIST
                    && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the shared state used by all playlists (the shuffle random source) exists. */
    public static synchronized void validate() {
        // Synchronized on the class, so concurrent first calls create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    public synchronized int size() {
        return tracks == null ? 0 : tracks.length;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public synchronized int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Sets the current track; -1 clears it, another invalid index is ignored. */
    public synchronized void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == getCurrentIndex();
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** A new item for the track at index, or null for an invalid index. */
    public synchronized AudioItem getItem(int index) {
        if (!isValidIndex(index)) {
            return null;
        }
        // The type word is resolved together with the uri by AudioItem.Type.fromWord. A missing
        // title, description or type becomes "".
        String uri = tracks[index];
        return new AudioItem(uri, entry(titles, index), entry(descriptions, index),
                AudioItem.Type.fromWord(entry(trackTypes, index), uri));
    }

    public synchronized String getTrackUri(int index) {
        return isValidIndex(index) ? tracks[index] : null;
    }

    /** The index of the first track that is the same item, or -1. */
    public synchronized int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < size(); i++) {
            // Compares through isSameItem on freshly built items, so matching follows whatever
            // that method compares, not the uri alone.
            if (item.isSameItem(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public synchronized int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < size(); i++) {
            if (uri.equals(tracks[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id), possibly another instance or another expansion. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two playlists with null ids count as the same only when they are one instance.
        return other == this || (id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other)) {
            return false;
        }
        synchronized (this) {
            // Only uris and type words are compared, element by element, so titles and
            // descriptions may differ and the playlists still match.
            return Arrays.equals(tracks, other.tracks) && Arrays.equals(trackTypes, other.trackTypes);
        }
    }

    /** Both playlists play in one and the same shuffle order, so neither needs reshuffling. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other)) {
            return false;
        }
        synchronized (this) {
            // A null order on this side never matches, so a playlist that was never shuffled
            // always reports a different order.
            return order != null && Arrays.equals(order, other.order);
        }
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first, so the rest of the list
     * plays after it.
     */
    public synchronized void shuffle() {
        validate();
        int n = size();
        int[] newOrder = new int[n];
        // Starts from list order and shuffles with Fisher-Yates: each position i, from the end
        // down, swaps with a random position from 0 to i, so every order is equally likely.
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        int current = getCurrentIndex();
        // Example: order [2,0,1] with current track 1 becomes [1,0,2]; the current track trades
        // places with whatever was first.
        if (current != -1) {
            for (int i = 0; i < n; i++) {
                if (newOrder[i] == current) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = current;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the previous track in play order (list order, or the shuffle order in SHUFFLE).
     * With no current track it moves to the first. At the first track it wraps to the last with
     * ALL_TRACKS and otherwise stays. Returns whether the current track changed or was set.
     */
    public synchronized boolean previous() {
        return move(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves to the next track in play order (list order, or the shuffle order in SHUFFLE).
     * When a track finished (not MANUAL) and the mode is ONE_TRACK, the current track stays, to
     * be played again. With no current track it moves to the first. At the last track it wraps to
     * the first with ALL_TRACKS and otherwise stays. Returns false when there is no next track to
     * play (the end of the list without ALL_TRACKS, or an empty list).
     */
    public synchronized boolean next(AdvanceReason reason) {
        return move(1, reason);
    }

    /** Moves by step (-1 or 1) in play order, as previous and next describe. */
    private boolean move(int step, AdvanceReason reason) {
        int n = size();
        // An empty list also clears the current index.
        if (n == 0) {
            currentIndex = -1;
            return false;
        }
        int p = position();
        // With no current track, or one missing from the shuffle order, the first play-order
        // position is taken whatever the step, so previous also lands on the first track.
        if (p == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // A finished track under ONE_TRACK keeps currentIndex and reports true, so the player
        // replays it.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: with 4 tracks at position 1, next moves to position 2 and previous to position
        // 0.
        if (p + step >= 0 && p + step < n) {
            currentIndex = indexAt(p + step);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps around. With n = 3, next from position 2 gives (2+1+3)%3 = 0, and previous
            // from position 0 gives (0-1+3)%3 = 2.
            currentIndex = indexAt((p + step + n) % n);
            return true;
        }
        // Reaching an end without ALL_TRACKS leaves currentIndex unchanged.
        return false;
    }

    /** The play-order position of the current track, or -1. */
    private int position() {
        int current = getCurrentIndex();
        if (current == -1) {
            return -1;
        }
        // In list order the position is the track index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return current;
        }
        // Rebuilt first if missing or sized for another track list, so the search below runs over
        // an order that covers the current tracks.
        ensureOrder();
        for (int p = 0; p < order.length; p++) {
            if (order[p] == current) {
                return p;
            }
        }
        return -1;
    }

    /** The track index at play-order position p. */
    private int indexAt(int p) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return p;
        }
        ensureOrder();
        return order[p];
    }

    private void ensureOrder() {
        // A missing order, or one whose length differs from the track count, is replaced by a
        // fresh shuffle.
        if (order == null || order.length != size()) {
            shuffle();
        }
    }

    private static String entry(String[] array, int index) {
        // Returns "" for a null array, an index beyond its end or a null element, so the parallel
        // arrays may differ in length.
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a Playlist from track arrays. Entries of type "playlist" are fetched over HTTP
     * (m3u: one URL per line, '#' lines are comments) and replaced, in
     * their place, by "url" tracks. build() therefore does network work when there are such
     * entries and must then run off the main thread. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Build states: NEW before a build and after a failed or cancelled one, BUILDING while
         * build() runs, and BUILT after it succeeds.
         */
        private static final int STATE_NEW = 0;
        private static final int STATE_BUILDING = 1;
        private static final int STATE_BUILT = 2;
        private static final int TIMEOUT_MS = 15000;

        /** The playlist path, which becomes Playlist.id. */
        public String path;
        public Type playlistType = Type.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** The class name of the activity that owns the playlist. */
        public String ownerId;
        public String[] tracks;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private String name;
        /**
         * volatile so isBuilding and isBuilt on another thread see the state that build() wrote.
         */
        private volatile int buildState = STATE_NEW;
        private volatile boolean cancelled;
        /**
         * The connection fetchList is using at the moment, published so cancel() can disconnect it
         * from another thread.
         */
        private volatile HttpURLConnection connection;

        /** A builder for the playlist of a screen; the name is the screen's title. */
        public PlaylistBuilder(Context context) {
            // Only an Activity gives a title. With any other context the name stays null, and
            // build() takes the name from the path.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        /** A builder that builds again the playlist with this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Appends the tracks of the four resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] newTitles = resources.getStringArray(titlesArrayRes);
            String[] newDescriptions = resources.getStringArray(descriptionsArrayRes);
            String[] newTypes = resources.getStringArray(typesArrayRes);
            // The arrays are rebuilt with the old entries first, so repeated calls append in call
            // order. Title, description and type arrays shorter than the files array are padded
            // with "".
            int old = tracks == null ? 0 : tracks.length;
            int n = old + files.length;
            String[] t = new String[n];
            String[] ti = new String[n];
            String[] d = new String[n];
            String[] ty = new String[n];
            for (int i = 0; i < old; i++) {
                t[i] = tracks[i];
                ti[i] = entry(titles, i);
                d[i] = entry(descriptions, i);
                ty[i] = entry(trackTypes, i);
            }
            for (int i = 0; i < files.length; i++) {
                t[old + i] = files[i];
                ti[old + i] = entry(newTitles, i);
                d[old + i] = entry(newDescriptions, i);
                ty[old + i] = entry(newTypes, i);
            }
            tracks = t;
            titles = ti;
            descriptions = d;
            trackTypes = ty;
            return this;
        }

        /** Replaces the entries with these arrays (missing titles etc. become ""). */
        public PlaylistBuilder setEntries(String[] files, String[] newTitles,
                String[] newDescriptions, String[] newTypes) {
            // A null files array gives an empty builder. The other arrays are cut or padded to the
            // files count.
            int n = files == null ? 0 : files.length;
            tracks = new String[n];
            titles = new String[n];
            descriptions = new String[n];
            trackTypes = new String[n];
            for (int i = 0; i < n; i++) {
                tracks[i] = files[i];
                titles[i] = entry(newTitles, i);
                descriptions[i] = entry(newDescriptions, i);
                trackTypes[i] = entry(newTypes, i);
            }
            return this;
        }

        public boolean isBuilding() {
            return buildState == STATE_BUILDING;
        }

        public boolean isBuilt() {
            return buildState == STATE_BUILT;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running build; build() then returns null. Safe from any thread. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, so fetchList clearing the field concurrently cannot make it
            // null between the check and the call.
            HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting lets a fetch blocked on the network end before its timeout.
                // fetchList then sees cancelled and returns null.
                c.disconnect();
            }
        }

        /**
         * Builds the playlist, fetching and expanding "playlist" entries. Returns null when
         * cancelled or when a remote playlist cannot be fetched.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            buildState = STATE_BUILDING;
            List<String> t = new ArrayList<String>();
            List<String> ti = new ArrayList<String>();
            List<String> d = new ArrayList<String>();
            List<String> ty = new ArrayList<String>();
            int n = tracks == null ? 0 : tracks.length;
            for (int i = 0; i < n; i++) {
                // Checked before each entry, so a cancel takes effect at the latest once the entry
                // being fetched is done.
                if (cancelled) {
                    buildState = STATE_NEW;
                    return null;
                }
                String file = tracks[i];
                String type = entry(trackTypes, i);
                // A playlist entry is replaced in place by all entries of the fetched list. A
                // single failed fetch fails the whole build.
                if (AudioItem.Type.fromWord(type, file) == AudioItem.Type.PLAYLIST) {
                    List<String[]> entries = fetchList(file);
                    if (entries == null) {
                        buildState = STATE_NEW;
                        return null;
                    }
                    for (String[] e : entries) {
                        t.add(e[0]);
                        // An entry's own #EXTINF or file-name title wins, and the list entry's
                        // title is used only when that is empty. Every expanded track takes the
                        // list entry's description and the URL type word.
                        ti.add(e[1] != null && e[1].length() > 0 ? e[1] : entry(titles, i));
                        d.add(entry(descriptions, i));
                        ty.add(AudioItem.Type.URL.word());
                    }
                } else {
                    t.add(file);
                    ti.add(entry(titles, i));
                    d.add(entry(descriptions, i));
                    ty.add(type);
                }
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            // Without a builder name the last path segment is used. Example:
            // "Audio610509/playlist_1051269_823661_610509" is named
            // "playlist_1051269_823661_610509".
            playlist.name = name != null ? name : (path != null ? path.substring(path.lastIndexOf('/') + 1) : null);
            playlist.folder = path.substring(0, path.lastIndexOf('/'));
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.tracks = t.toArray(new String[t.size()]);
            playlist.titles = ti.toArray(new String[ti.size()]);
            playlist.descriptions = d.toArray(new String[d.size()]);
            playlist.trackTypes = ty.toArray(new String[ty.size()]);
            // A shuffled playlist gets its order here. No current index is set yet, so the order
            // is random from the first position.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancel that arrives during these last steps still discards the result.
            if (cancelled) {
                buildState = STATE_NEW;
                return null;
            }
            buildState = STATE_BUILT;
            return playlist;
        }

        /** Fetches a remote m3u list: pairs of {url, title or null}; null on failure. */
        private List<String[]> fetchList(String listUrl) {
            HttpURLConnection c = null;
            try {
                URL url = new URL(listUrl);
                c = (HttpURLConnection) url.openConnection();
                // Published before the cancelled check, so any cancel() from here on can
                // disconnect it, while a cancel that came earlier is caught by the check just
                // below.
                connection = c;
                if (cancelled) {
                    return null;
                }
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setInstanceFollowRedirects(true);
                // Any status other than 200 fails the fetch, and with it the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked for every 4 KB chunk, so a cancel stops the read early.
                        if (cancelled) {
                            return null;
                        }
                        body.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The list is decoded as UTF-8 whatever charset the server states.
                String text = new String(body.toByteArray(), "UTF-8");
                return parseList(url, text);
            } catch (IOException e) {
                // Failures caused by a cancel are expected and are not logged.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // cancel()'s disconnect from another thread can make HttpURLConnection throw one.
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                // Cleared before the disconnect, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /** Parses m3u text (with #EXTINF titles); relative entries resolve against base. */
        static List<String[]> parseList(URL base, String text) throws IOException {
            List<String[]> result = new ArrayList<String[]>();
            // Splits on CRLF, CR or LF, so line endings from any platform parse the same way.
            String[] lines = text.split("\r\n|\r|\n");
            String title = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    // Only an #EXTINF line with a comma after the tag gives a title, namely the
                    // text after its first comma. Example: "#EXTINF:123,Artist - Song" gives
                    // "Artist - Song". Other '#' lines are skipped.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    continue;
                }
                String entryUrl = new URL(base, line).toString();
                if (title == null || title.length() == 0) {
                    title = fileTitle(entryUrl);
                }
                result.add(new String[] {entryUrl, title});
                // A title belongs only to the next entry line.
                title = null;
            }
            return result;
        }

        private static String fileTitle(String entryUrl) {
            String p = entryUrl;
            int q = p.indexOf('?');
            if (q >= 0) {
                p = p.substring(0, q);
            }
            p = p.substring(p.lastIndexOf('/') + 1);
            try {
                p = URLDecoder.decode(p, "UTF-8");
            } catch (Exception e) {
                // Keep it as it is.
            }
            return p;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory (Context.getFilesDir()). The save time
     * is kept in the file, so a loader can tell its age. state may be set to CANCELLED from another
     * thread to stop a load.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile FileState state = FileState.IDLE;
        /** The save time, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** The file was there but could not be read as a playlist. */
        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        /** Moves to a new state unless the file was cancelled meanwhile. */
        private synchronized boolean moveTo(FileState next) {
            // CANCELLED is final: no later step, success or failure, replaces it.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves state FAILED; a cancel leaves state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // An already cancelled file is not read at all, and no exception is thrown.
            if (!moveTo(FileState.LOADING)) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                // Moves to FAILED before the throw, so the caller sees both the state and the
                // exception.
                moveTo(FileState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Stops between 8 KB chunks. The state stays CANCELLED and nothing is parsed.
                    if (isCancelled()) {
                        return;
                    }
                    body.write(buffer, 0, count);
                }
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(body.toByteArray(), "UTF-8"));
                Playlist p = fromJson(json);
                // The result is stored only if no cancel came in during parsing; otherwise
                // timestamp and playlist keep their old values.
                if (moveTo(FileState.LOADED)) {
                    // A file without "timestamp" throws here after the move to LOADED. The catch
                    // below then moves to FAILED, and playlist is left unset.
                    timestamp = json.getLong("timestamp");
                    playlist = p;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(FileState.FAILED);
            }
        }

        /** Writes the playlist with the current time, replacing the file in one step. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                moveTo(FileState.FAILED);
                throw new IOException("No playlist to save");
            }
            if (!moveTo(FileState.SAVING)) {
                throw new InterruptedIOException("Save cancelled");
            }
            // The same time goes into the file and into timestamp, so a later load reads back this
            // value.
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, now).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                throw new IOException("Cannot write playlist: " + e.getMessage());
            }
            File dir = context.getFilesDir();
            // Written to filename.tmp and only then renamed over the target, so a failed write
            // leaves the old file as it was.
            File tmp = new File(dir, filename + ".tmp");
            File file = new File(dir, filename);
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            } finally {
                out.close();
            }
            // On a failed rename the temporary file is removed and the old file stays in place.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                moveTo(FileState.FAILED);
                throw new IOException("Cannot replace " + file.getPath());
            }
            timestamp = now;
            // If a cancel came in during the write, the file is still replaced but the state stays
            // CANCELLED.
            moveTo(FileState.SAVED);
        }

        /** The loaded (or given) playlist, or null. */
        public Playlist toPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        private static JSONObject toJson(Playlist p, long time) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", time);
            // Locked on the playlist, so its arrays, modes, current index and order are read as
            // one set while other threads may move through or reshuffle it.
            synchronized (p) {
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("repeatMode", (p.repeatMode != null ? p.repeatMode : RepeatMode.OFF).name());
                json.put("shuffleMode", (p.shuffleMode != null ? p.shuffleMode : ShuffleMode.SEQUENTIAL).name());
                json.put("currentIndex", p.getCurrentIndex());
                // order is saved only once it exists, so a playlist that was never shuffled saves
                // no order.
                if (p.order != null) {
                    JSONArray order = new JSONArray();
                    for (int i : p.order) {
                        order.put(i);
                    }
                    json.put("order", order);
                }
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    JSONObject track = new JSONObject();
                    track.put("uri", p.tracks[i]);
                    track.put("title", entry(p.titles, i));
                    track.put("description", entry(p.descriptions, i));
                    track.put("type", entry(p.trackTypes, i));
                    tracks.put(track);
                }
                json.put("tracks", tracks);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.has("id") ? json.getString("id") : null;
            p.name = json.has("name") ? json.getString("name") : null;
            // folder is required: a file without it throws JSONException here, and the load ends
            // FAILED.
            p.folder = json.getString("folder");
            try {
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            } catch (IllegalArgumentException e) {
                // An unknown repeat or shuffle mode name fails the whole load as a JSONException.
                throw new JSONException("Bad mode: " + e.getMessage());
            }
            JSONArray tracks = json.getJSONArray("tracks");
            int n = tracks.length();
            p.tracks = new String[n];
            p.titles = new String[n];
            p.descriptions = new String[n];
            p.trackTypes = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs a uri; the other track fields default to "".
                p.tracks[i] = track.getString("uri");
                p.titles[i] = track.optString("title", "");
                p.descriptions[i] = track.optString("description", "");
                p.trackTypes[i] = track.optString("type", "");
            }
            JSONArray order = json.optJSONArray("order");
            // A saved order is kept only when its length matches the track count. Otherwise
            // ensureOrder reshuffles on first use in SHUFFLE mode.
            if (order != null && order.length() == n) {
                int[] o = new int[n];
                for (int i = 0; i < n; i++) {
                    o[i] = order.getInt(i);
                }
                p.order = o;
            }
            // setCurrentIndex ignores a saved index that is out of range, so the current index
            // stays -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
