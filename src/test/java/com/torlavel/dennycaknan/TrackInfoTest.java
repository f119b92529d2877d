/*
 * Drives the screen Audio610509 (and once Audio610515) in Robolectric through the context menu's
 * "track info" action, then checks the TextViews of the alert dialog that results. Each test first
 * sets up its data: retriever tags or errors keyed by asset offset, or a local status server. It
 * then calls start(), picks the row with a hand-built RoboMenuItem in group 6, and polls the main
 * looper against a deadline until a dialog or toast appears, because the fetch finishes on another
 * thread. The fields server, statusServer and host are filled lazily and kept for the rest of one
 * test, so a second start() reuses them. JUnit makes a new instance for each test, so every test
 * begins with them null, and stopServers releases them along with the retriever's descriptor
 * transform.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlavel.dennycaknan.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's "track info" on Audio610509: progress dialog 3, the fetch, then dialog 2 with a
 * live stream's server status or an asset's tags; an unreadable status page, a cancelled fetch,
 * tags that cannot be read and a fetch restored before the playlist has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * List position of the live-stream row; start() waits until the adapter holds more than LIVE
     * items (at least 4), so positions 0 to 3 exist.
     */
    private static final int LIVE = 3;
    /**
     * Set by the first start() of a test and reused by later calls in the same test; it stays null
     * in a test that never calls start().
     */
    private StubServer server;
    /**
     * Set only by startBadStatusServer, so it is null in the tests that use the shared stream
     * server.
     */
    private HttpServer statusServer;
    private Host host;

    @After
    public void stopServers() {
        // Both checks are needed because each test fills only one of the two servers, and a test
        // may fail before filling either.
        if (server != null) {
            server.stop();
        }
        if (statusServer != null) {
            // A delay of 0 closes the server without waiting for exchanges still in progress.
            statusServer.stop(0);
        }
        // Clears the file descriptor transform, so the blocking transform from the restore test
        // cannot stall the retriever in a later test.
        DataSource.reset();
    }

    /**
     * Creates the server and host only when this test has none yet, builds and sets up the
     * activity, and then settles until the playlist arrives. It returns even if the 20 s deadline
     * passes, so a slow load shows up later as a failed assertion or a bad position.
     */
    private ActivityController<Activity> start() throws Exception {
        server = server != null ? server : Host.startServer();
        host = host != null ? host : new Host();
        ActivityController<Activity> controller = Robolectric.buildActivity(Launch.launcherClass("Audio610509"),
                Launch.launcherIntent("Audio610509")).setup();
        RecyclerView list = Launch.find(controller.get().getWindow().getDecorView(), RecyclerView.class);
        long deadline = System.currentTimeMillis() + 20000;
        do {
            // The loop stops when the adapter exists and holds more than LIVE rows: with 4 items,
            // 4 <= 3 is false and the wait ends.
            host.settle(100); // until the manager's broadcast has filled the list
        } while ((list.getAdapter() == null || list.getAdapter().getItemCount() <= LIVE)
                && System.currentTimeMillis() < deadline);
        return controller;
    }

    private static AudioItem item(Activity activity, int position) {
        RecyclerView list = Launch.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The position must be below the adapter's item count; the cast assumes the list is backed
        // by a PlaylistAdapter.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Chooses "track info" (group 6, item id = position) and waits for dialog 2 or the deadline. */
    private static Dialog trackInfo(Activity activity, int position) throws Exception {
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        // The item is built by hand and never shown in a menu, so only its id (the position) and
        // its group id reach the activity.
        activity.onContextItemSelected(info);
        return waitForInfoDialog();
    }

    /**
     * Returns the first showing dialog that is a support AlertDialog, or null after 10 s, in which
     * case the caller's text() throws. ProgressDialog extends the framework AlertDialog, not the
     * support one, so progress dialog 3 never matches here.
     */
    private static Dialog waitForInfoDialog() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // Runs main-thread tasks that have been posted, such as the delivery of the fetch
            // result; the sleep below lets the background thread move forward between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The isShowing check skips a dialog that is still the latest one but has already been
            // dismissed.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null for a GONE or INVISIBLE field, so assertEquals(null, ...) asserts that the
        // dialog hides it; an id missing from the layout throws instead.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole body one token; an empty body makes next() throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void liveStreamShowsTheServersStatusAndKeepsItOnRotation() throws Exception {
        ActivityController<Activity> controller = start();
        // Two listeners on the stream, so the current and unique counts differ.
        HttpURLConnection one = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        HttpURLConnection two = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        // Reading one byte waits until the handler has sent its headers. The handler counts the
        // listener before sending, so both connections are counted before the status page is read;
        // both come from loopback, hence 1 unique.
        one.getInputStream().read();
        two.getInputStream().read();
        try {
            Activity activity = controller.get();
            Dialog dialog = trackInfo(activity, LIVE);
            // Tags are stripped, and the limit of 7 keeps any commas inside SONG. With the
            // defaults, "2,1,2,32,1,128,Stub Radio - Sine Tone" gives CUR=2, PEAK=2, MAX=32,
            // UNIQUE=1, BITRATE=128 and SONG at index 6.
            String[] status = get("http://localhost:8765/7.html").replaceAll("<[^>]*>", "").split(",", 7);

            // The app joins lines with the platform separator, so the expected strings are built
            // with it too.
            String nl = System.getProperty("line.separator");
            assertEquals("Live stream" + nl + nl + status[6], text(dialog, R.id.title_text));
            String shoutcast = "The stream is online" + nl
                    + "Listeners: " + status[0] + " (" + status[4] + " unique)" + nl
                    + "Peak listeners: " + status[2] + nl
                    + "Maximum listeners: " + status[3] + nl
                    + "Bitrate: " + status[5] + " kbps";
            assertEquals(shoutcast, text(dialog, R.id.shoutcast_text));
            // Checks the counts themselves, not only the format: two connections from one address
            // give 2 current and 1 unique.
            assertTrue(shoutcast.contains("Listeners: 2 (1 unique)") || server == null);
            assertEquals("A live radio stream from the server.", text(dialog, R.id.description_text));
            // A live item hides the artist row.
            assertEquals(null, text(dialog, R.id.artist_text));

            // Rotation: the new activity gets the fields from the bundle; Robolectric does not
            // restore managed dialogs, so this does the framework's part (create and prepare).
            controller.recreate();
            // Nothing is idled or awaited after this call, so the restored dialog has to be filled
            // from the saved fields alone, without a new fetch.
            controller.get().showDialog(2);
            Dialog restored = ShadowDialog.getLatestDialog();
            // A new dialog object, so the text checked below cannot come from the old activity's
            // dialog.
            assertTrue(restored != dialog);
            assertEquals("Live stream" + nl + nl + status[6], text(restored, R.id.title_text));
            assertEquals(shoutcast, text(restored, R.id.shoutcast_text));
        } finally {
            // Closing the connections makes the server's next write fail, which ends its stream
            // loop and lowers the current listener count.
            one.disconnect();
            two.disconnect();
        }
    }

    @Test
    public void assetShowsItsTagsAndAnUnreadableOneGivesTheToast() throws Exception {
        // The retriever stand-in knows an asset's descriptor by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The start offset inside the package identifies each asset to the transform above; the
        // descriptor is closed right after it is read.
        long[] offsets = new long[2];
        for (int i = 0; i < 2; i++) {
            try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                    .openFd("Audio610509/track" + (i + 1) + ".wav")) {
                offsets[i] = afd.getStartOffset();
            }
        }
        System.out.println("offsets " + offsets[0] + " " + offsets[1]);
        DataSource track2 = DataSource.toDataSource("asset@" + offsets[1]);
        // Only track 2 (row 1) gets tags; it has no year, so the year row must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Buzz");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        // Row 0's source makes the retriever throw when it is set, which the screen has to report
        // as the toast rather than dialog 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + offsets[0]),
                new IllegalArgumentException("unreadable"));

        // Tags and errors are registered before start(), so every later fetch sees them.
        Activity activity = start().get();
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Buzz (330 Hz)", text(dialog, R.id.title_text));
        assertEquals("Sox", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second square wave at 330 Hz.", text(dialog, R.id.description_text));
        // Dismissed so that the closing isShowing check shows whether the failed fetch reopened
        // it.
        dialog.dismiss();

        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after a single idle, so the latest dialog is still progress dialog 3 and not a
        // result.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for any toast, idling the looper so the failure reaches the main
        // thread.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Activity keeps one instance per managed dialog id, so if the failed fetch had called
        // showDialog(2), this same dismissed dialog would be showing again.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing()); // (Robolectric's removeDialog does not dismiss dialog 3)
    }

    /** A status server whose page is unreadable; it holds the first request until release opens. */
    private void startBadStatusServer(AtomicInteger hits, CountDownLatch release) throws Exception {
        // Port 0 picks a free loopback port. With no executor set, requests run one at a time on
        // the server's own thread, so while the first is held, every later request waits behind
        // it.
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            // Only the first request waits for release; later ones are answered at once. A latch
            // of 0 holds none at all.
            if (hits.incrementAndGet() == 1) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The body has no comma fields, so it cannot be read as a status line.
            byte[] body = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusServer.start();
    }

    @Test
    public void cancelledFetchShowsNothingAndAnUnreadablePageIsNotAskedAgain() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        startBadStatusServer(hits, release);

        // The screen saves its expanded playlist; the next start loads it, with the live entry
        // moved to this test's status server.
        start();
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio610509_playlist.json");
        long deadline = System.currentTimeMillis() + 10000;
        while (!saved.exists() && System.currentTimeMillis() < deadline) {
            host.settle(50);
        }
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        String live = "http://localhost:" + statusServer.getAddress().getPort() + "/stream";
        // The saved JSON escapes slashes as "\/", so the match uses the escaped form; the new URL
        // is written unescaped, which JSON readers also accept.
        Files.write(saved.toPath(), json.replace("http:\\/\\/localhost:8765\\/stream", live).getBytes("UTF-8"));
        // A second activity in the same test, reusing server and host, loads the edited file; the
        // next line checks that the live row now points at the bad server.
        Activity activity = start().get();
        assertEquals(live, item(activity, LIVE).uri);

        // Cancel while the server holds the first request.
        RoboMenuItem info = new RoboMenuItem(LIVE);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        deadline = System.currentTimeMillis() + 10000;
        // Waits until the bad server has the first request, so the fetch is really in flight, and
        // held, when the dialog is cancelled.
        while (hits.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // Released only after the cancel, so the first fetch completes after it was cancelled; its
        // result must not open dialog 2.
        release.countDown();

        // The next fetch runs after the cancelled one (serial executor); its unreadable page
        // shows the item without stream status, and only its result opens dialog 2.
        Dialog dialog = trackInfo(activity, LIVE);
        // One hit from the cancelled fetch and one from the new fetch.
        assertEquals(2, hits.get());
        // Only support AlertDialogs are counted, so the progress dialogs are left out; a count of
        // 1 means the cancelled fetch's result opened nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        // With an unreadable page, the stream status row is hidden, but the item's own fields are
        // still shown.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream from the server.", text(dialog, R.id.description_text));

        // The stream whose page could not be read is shown at once, without asking again.
        dialog.dismiss();
        // The same menu item again. Only one idle follows, so the dialog has to appear without a
        // new fetch.
        activity.onContextItemSelected(info);
        shadowOf(Looper.getMainLooper()).idle();
        // The same object as before, reshown under managed dialog id 2.
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(2, hits.get());
    }

    @Test
    public void assetFetchRestoredBeforeThePlaylistLoadedStartsWhenItComes() throws Exception {
        // The retriever holds the first fetch, so it is still running when the screen is recreated.
        CountDownLatch hold = new CountDownLatch(1);
        // Each retriever call waits on hold before it gets its key, so the fetch started below
        // stalls on its background thread.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        ActivityController<Activity> controller = start();
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        // Starts the fetch for row 1, which blocks in the transform.
        controller.get().onContextItemSelected(info);

        // The manager is still expanding, so the new screen has no playlist yet.
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the recreated screen already reads EXPANDING.
        app.getSharedPreferences("com.torlavel.dennycaknan.Audio610509.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        // Released only after recreate, so the fetch started by the old screen cannot finish
        // before that screen is gone.
        hold.countDown();
        // The framework's restore of the progress dialog, which Robolectric leaves out.
        Audio610509 screen = (Audio610509) controller.get();
        Dialog progress = screen.onCreateDialog(3);
        screen.onPrepareDialog(3, progress);
        progress.show();

        // The manager hands the playlist over, and the fetch runs then.
        screen.startService(new Intent("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.LOAD",
                null, app, Audio610509_PlaylistManager.class)
                .putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610509_playlist.json"));
        host.settle(500);
        Dialog dialog = waitForInfoDialog();
        assertEquals("A one-second square wave at 330 Hz.", text(dialog, R.id.description_text));
    }

    @Test
    public void audio610515DoesNotAskAgainForAnUnreadablePage() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // A latch of 0 means no request is held.
        startBadStatusServer(hits, new CountDownLatch(0));
        // Set explicitly because this test never calls start(); server stays null, so stopServers
        // only stops the status server.
        host = new Host();
        Audio610515 screen = (Audio610515) Robolectric.buildActivity(Launch.launcherClass("Audio610515"),
                Launch.launcherIntent("Audio610515")).setup().get();
        // This screen lists assets only: a live item on the bad server goes where the context
        // menu's "track info" puts the chosen row, and dialog 3 opens as it does there.
        AudioItem live = new AudioItem("http://localhost:" + statusServer.getAddress().getPort() + "/stream",
                "Live stream", "", AudioItem.Type.LIVE);
        for (int i = 0; i < 2; i++) {
            screen.gettingTrackItem = live;
            // Each round sets the item first and then opens dialog 3; waitForInfoDialog returns
            // null after 10 s, so a missing dialog fails with a NullPointerException on dismiss.
            screen.showDialog(3);
            waitForInfoDialog().dismiss();
        }
        // A single request over two rounds means the second round used the result of the first
        // instead of asking the server again.
        assertEquals(1, hits.get());
    }
}
