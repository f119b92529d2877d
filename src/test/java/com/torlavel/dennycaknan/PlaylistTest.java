/*
 * Drives Playlist through its public navigation calls and checks where the current index lands at
 * each end of the list under every repeat and shuffle mode. It then round-trips a playlist through
 * PlaylistFile and through the playlist manager's age check. Each test builds its list with the
 * playlist helper, which gives n asset tracks named track0.wav upward, so indices and URIs can be
 * predicted. The file tests write into the Robolectric application's files directory, and the
 * manager test edits the saved JSON timestamp between two load intents. The last test needs a
 * running StubServer to serve the M3U that the builder fetches.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.torlavel.dennycaknan.stub.StubServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist navigation rules at the ends of the list, and the playlist file with its age rule. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n asset tracks, track0.wav to track(n-1).wav, titled Track 0 onward, under the id
     * Audio610509/test; repeat and shuffle are set on the builder before build, so the playlist
     * starts out with them.
     */
    private static Playlist playlist(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio610509/test", "Test");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // The description array is empty while the other three have n entries, so every test here
        // relies on build accepting descriptions shorter than the file list.
        return builder.setEntries(files, titles, new String[0], types).build();
    }

    /**
     * A new playlist has no current track (index -1), and the first next moves to 0. With repeat
     * OFF, neither a finished track (COMPLETED) nor a user skip (MANUAL) goes past index 2, and
     * previous from 0 returns false; a refused move leaves the index unchanged.
     */
    @Test
    public void sequentialRepeatOffStopsAtBothEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    /**
     * With ALL_TRACKS, next from the last index 2 wraps to 0 and previous from 0 wraps back to 2,
     * both reporting success.
     */
    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    /**
     * ONE_TRACK repeats only on COMPLETED: index 1 stays 1 after completion, but MANUAL moves on
     * to 2. At the last index, completion still repeats, while a manual next returns false because
     * nothing wraps without ALL_TRACKS.
     */
    @Test
    public void repeatOneHoldsOnlyAFinishedTrack() {
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
    }

    /**
     * After shuffle with index 4 current, the shuffled order starts at track 4. With six tracks,
     * five manual nexts succeed, each on an unseen index, and five previous calls walk back to 4.
     * Previous at that start fails under OFF; once repeatMode is ALL_TRACKS it wraps to the end of
     * the shuffled order, the index kept in last.
     */
    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(4);
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        // The loop stops when next returns false at the end of the shuffled order; seen.add
        // returning false would mean a track came up twice.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(6, seen.size());
        int last = p.getCurrentIndex();
        for (int i = 0; i < 5; i++) {
            assertTrue(p.previous());
        }
        assertEquals(4, p.getCurrentIndex());
        assertFalse(p.previous());
        // repeatMode is a public field, so the change applies to the next navigation call, and the
        // order shuffled above is kept.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(last, p.getCurrentIndex());
    }

    /**
     * Two playlists are built from the same arguments. folder is the part of the id before the
     * slash, an item from one is found at the same index in the other, and the two count as the
     * same playlist. areEqual treats two nulls as equal but two empty items as unequal. getItem
     * past the end (index 2 of 2) gives null.
     */
    @Test
    public void itemsAndIdentity() {
        Playlist a = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist b = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("Audio610509", a.folder);
        AudioItem item = a.getItem(1);
        // Built with the type asset, the item reports isAsset and is not shareable.
        assertTrue(item.isAsset());
        assertFalse(item.isShareable());
        assertEquals(1, b.indexOf(item));
        assertEquals(1, b.indexOfUri("track1.wav"));
        assertTrue(a.isSamePlaylist(b));
        assertTrue(a.matches(b));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(AudioItem.areEqual(null, null));
        assertFalse(AudioItem.areEqual(AudioItem.empty(), AudioItem.empty()));
        assertNull(a.getItem(2));
    }

    /**
     * Saves a playlist at index 1 with ALL_TRACKS and reads it back by file name. The written
     * timestamp is taken after before is read, so it lies between before and now, and the loaded
     * value equals it exactly. The rebuilt playlist keeps its id, folder, track list, current
     * index and repeat mode.
     */
    @Test
    public void saveAndLoadKeepTheTracksAndTheTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.save(context, "test_playlist.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(context, "test_playlist.json");
        assertFalse(in.isFailed());
        assertTrue(in.timestamp >= before && in.timestamp <= System.currentTimeMillis());
        assertEquals(out.timestamp, in.timestamp);
        Playlist q = in.toPlaylist(context);
        assertEquals(p.id, q.id);
        assertEquals(p.folder, q.folder);
        // Comparing the arrays as lists makes element equality decide, not array identity.
        assertEquals(Arrays.asList(p.tracks), Arrays.asList(q.tracks));
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // A missing file is reported as FileNotFoundException.
        }
    }

    /**
     * The manager reports FRESH for a file saved just now under a one-day max age (86400000 ms).
     * It reports STALE once the timestamp is moved back 90000000 ms, which is 25 hours, and FRESH
     * again under max age 0. A name never saved gives NOT_FOUND. onHandleIntent is called
     * directly, so each load finishes before getStatus is read.
     */
    @Test
    public void managerLoadsOnlyAFileYoungerThanTheMaxAge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        new Playlist.PlaylistFile(p).save(context, "age.json");
        Audio610509_PlaylistManager manager =
                Robolectric.buildIntentService(Audio610509_PlaylistManager.class).create().get();

        manager.onHandleIntent(load(context, "age.json", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Audio610509_PlaylistManager.getStatus(manager));

        // Make the file 25 hours old.
        File file = new File(context.getFilesDir(), "age.json");
        // The JSON is rewritten over the same file in getFilesDir, where save put it, so only the
        // timestamp field differs between the two loads.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        FileOutputStream os = new FileOutputStream(file);
        os.write(json.toString().getBytes("UTF-8"));
        os.close();
        manager.onHandleIntent(load(context, "age.json", 86400000L));
        assertEquals(PlaylistStatus.STALE, Audio610509_PlaylistManager.getStatus(manager));
        // A max age of 0 accepts any age.
        manager.onHandleIntent(load(context, "age.json", 0L));
        assertEquals(PlaylistStatus.FRESH, Audio610509_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(load(context, "none.json", 0L));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio610509_PlaylistManager.getStatus(manager));
    }

    /**
     * Builds the load intent for filename and adds the max age under the extra key spelled out in
     * full; that spelling has to match the key the manager reads.
     */
    private static Intent load(Context context, String filename, long maxAge) {
        Intent intent = Audio610509_PlaylistManager.createLoadIntent(context, filename);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Of three entries, the middle one is a remote M3U of type playlist. build fetches it and
     * splices its tracks in at that position, so 3 entries become 4, with the asset tracks at 0
     * and 3. The spliced URIs come from the M3U text, and the one at index 2 becomes a
     * downloadable URL item.
     */
    @Test
    public void buildExpandsARemoteM3uInPlace() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/media"));
        try {
            // The port is read back with getPort to form the M3U URL that build fetches.
            String base = "http://localhost:" + server.getPort();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio610509/x", "X");
            builder.setEntries(new String[] {"track1.wav", base + "/files/remote.m3u", "track2.wav"},
                    new String[] {"One", "Remote", "Two"}, new String[] {"", "d", ""},
                    new String[] {"asset", "playlist", "asset"});
            Playlist p = builder.build();
            assertNotNull(p);
            assertTrue(builder.isBuilt());
            assertEquals(4, p.size());
            assertEquals("track1.wav", p.getTrackUri(0));
            assertEquals("http://localhost:8765/files/remote1.wav", p.getTrackUri(1));
            assertEquals(AudioItem.Type.URL, p.getItem(2).type);
            assertTrue(p.getItem(2).isDownloadable());
            assertEquals("track2.wav", p.getTrackUri(3));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
