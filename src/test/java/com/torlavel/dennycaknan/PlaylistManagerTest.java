/*
 * Checks each screen's playlist manager through the broadcasts it sends. listen records each
 * action's last segment, plus ":STATUS" when the extra is present, into seen. await settles the
 * Host until seen holds a given total, because the manager works off the main thread. The
 * expandable screen goes through first start, stop, restart, Refresh and a corrupt saved file,
 * while the plain screens are driven by sending LOAD intents directly. Cancellation is checked on
 * a bare builder against a socket that withholds its reply, and then on a manager. Whole lists are
 * compared, so both the order and the count of broadcasts matter.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.torlavel.dennycaknan.stub.StubServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens' playlist flow through their Audio6105xx_PlaylistManager: LOAD, the fall-back to
 * EXPAND, SAVE, the reload on restart and the Refresh spinner; and a cancelled expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix shared by the managers' actions and extra keys.
     */
    private static final String PACKAGE = "com.torlavel.dennycaknan.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Cleared only explicitly, so the totals passed to await count from the last clear.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Only the expandable test starts the server; elsewhere it stays null and no stop is
     * attempted.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Records the manager's broadcasts as NAME or NAME:STATUS. */
    private void listen(String screen) {
        // The receiver is never unregistered; the next Host's reset of the broadcast manager drops
        // it.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS");
                // For example, a ".broadcast.PLAYLIST_NOT_LOADED" action with STATUS NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                seen.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    /** Lets the host run until n broadcasts came (the manager works on its own thread). */
    private void await(Host host, int n) throws Exception {
        // There is no assertion on the 20 s timeout; a shortfall shows up in the next list
        // comparison.
        long deadline = System.currentTimeMillis() + 20000;
        while (seen.size() < n && System.currentTimeMillis() < deadline) {
            host.settle(100);
        }
        // One more settle after the count is reached, so work queued behind the last broadcast
        // also runs.
        host.settle(100);
    }

    /** The text of every row the list's adapter gives, shown or scrolled off. */
    @SuppressWarnings("unchecked")
    private List<String> rows(Activity activity) {
        RecyclerView list = Launch.find(activity.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder from the adapter itself, so rows that are scrolled
            // off or not yet laid out are counted too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(Launch.rowText(holder.itemView));
        }
        return rows;
    }

    private static List<String> list(String... items) {
        // List.equals compares elements in order, so this fixed-size list equals an ArrayList with
        // the same items.
        return Arrays.asList(items);
    }

    @Test
    public void expandableScreenExpandsSavesReloadsAndRefreshes() throws Exception {
        // Only this screen needs the server, because its expansion fetches remote.m3u.
        server = Host.startServer();
        Host host = new Host();
        listen("Audio610509");
        ActivityController<Activity> screen = Robolectric.buildActivity(
                Launch.launcherClass("Audio610509"), Launch.launcherIntent("Audio610509")).setup();
        await(host, 3);
        // No saved file: LOAD falls back to EXPAND, which fetches remote.m3u and saves the result.
        assertEquals(list("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        List<String> rows = rows(screen.get());
        assertEquals(6, rows.size());
        // rowText joins the row's parts with " | ", so a row begins with its file name followed by
        // that separator.
        assertTrue(rows.get(4).startsWith("remote1.wav | "));
        assertTrue(rows.get(5).startsWith("remote2.wav | "));

        seen.clear();
        // Stopping the screen saves the playlist.
        screen.pause().stop();
        await(host, 1);
        assertEquals(list("PLAYLIST_SAVED"), seen);
        File file = new File(app.getFilesDir(), "Audio610509_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved file holds the expanded entries, not the m3u entry they came from.
        assertTrue(json.contains("remote2.wav") && !json.contains("remote.m3u"));

        // Within 24 hours the restart loads the file (FRESH) and expands nothing.
        seen.clear();
        screen.restart().resume();
        await(host, 2);
        assertEquals(list("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals(rows, rows(screen.get()));

        // Refresh expands again; its action view (the progress bar) shows until PLAYLIST_EXPANDED.
        seen.clear();
        Toolbar toolbar = Launch.find(screen.get().getWindow().getDecorView(), Toolbar.class);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Calls the handler directly, as a tap on the item would.
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(View.VISIBLE, refresh.getActionView().getVisibility());
        await(host, 2);
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, rows(screen.get()));

        // A saved file that is not a playlist: ERROR_LOADING, and the screen expands again.
        screen.pause().stop();
        // Three in total: the two left over from Refresh plus the SAVED sent on this stop.
        await(host, 3);
        // Overwrites the saved file with text that is not JSON.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        seen.clear();
        screen.restart().resume();
        await(host, 3);
        assertEquals(list("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(rows, rows(screen.get()));
    }

    /** 610505 and 610515 hold no remote playlist: no load at start, but their flow still works. */
    @Test
    public void plainScreensLoadExpandAndSaveThroughTheirManagers() throws Exception {
        for (String name : new String[] {"Audio610505", "Audio610515"}) {
            seen.clear();
            // A fresh Host per screen resets the broadcast manager and the service instances.
            Host host = new Host();
            listen(name);
            ActivityController<Activity> screen = Robolectric.buildActivity(
                    Launch.launcherClass(name), Launch.launcherIntent(name)).setup();
            // These screens send no broadcast while starting, as the next assertion on seen
            // checks.
            host.settle(500);
            List<String> rows = rows(screen.get());
            assertEquals(name, list(), seen);
            assertEquals(name, 2, rows.size());
            Toolbar toolbar = Launch.find(screen.get().getWindow().getDecorView(), Toolbar.class);
            assertNull(name, toolbar.getMenu().findItem(R.id.refresh));

            // The load AudioService sends for a playlist it doesn't hold: not found, so the screen
            // expands from its arrays and the manager saves; a second load then finds the file.
            Class<?> manager = Class.forName(PACKAGE + name + "_PlaylistManager");
            Intent load = new Intent(PACKAGE + name + ".PlaylistManager.action.LOAD", null, app, manager)
                    .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
            // startService only queues the intent; Host.settle hands it to the manager's
            // onStartCommand.
            screen.get().startService(load);
            await(host, 3);
            assertTrue(name, new File(app.getFilesDir(), name + "_playlist.json").isFile());
            screen.get().startService(load);
            // Cumulative counts: three for the first load, then two more, then three more make
            // eight.
            await(host, 5);
            // A file that is not a playlist ends in ERROR_LOADING, and the screen expands again.
            Files.write(new File(app.getFilesDir(), name + "_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
            screen.get().startService(load);
            await(host, 8);
            assertEquals(name, list("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "PLAYLIST_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
            assertEquals(name, rows, rows(screen.get()));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // The builder, cancelled from this (main) thread while its fetch waits for the server.
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 takes any free port. The thread accepts one connection and withholds the reply
        // until released, so the builder's fetch is still in progress when cancel is called.
        final ServerSocket held = new ServerSocket(0);
        final CountDownLatch accepted = new CountDownLatch(1);
        Thread serverThread = new Thread() {
            @Override
            public void run() {
                try (Socket socket = held.accept()) {
                    accepted.countDown();
                    release.await(20, TimeUnit.SECONDS);
                    OutputStream out = socket.getOutputStream();
                    // A minimal HTTP/1.0 reply whose body is a single URL.
                    out.write("HTTP/1.0 200 OK\r\n\r\nhttp://localhost/a.wav\n".getBytes("UTF-8"));
                } catch (Exception ignored) {
                    // The client may have gone already.
                }
            }
        };
        serverThread.start();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio610509/x", "X");
        builder.setEntries(new String[] {"http://localhost:" + held.getLocalPort() + "/list.m3u"},
                new String[] {"List"}, new String[0], new String[] {"playlist"});
        // Starts non-null, so the null assertion shows that build() itself returned null.
        final Playlist[] built = {new Playlist()};
        Thread worker = new Thread() {
            @Override
            public void run() {
                built[0] = builder.build();
            }
        };
        worker.start();
        // Cancels only once the fetch has connected.
        assertTrue(accepted.await(10, TimeUnit.SECONDS));
        builder.cancel();
        // Released after the cancel, so the reply can arrive only after the builder was cancelled.
        release.countDown();
        worker.join(20000);
        serverThread.join(20000);
        held.close();
        assertNull(built[0]);
        assertTrue(builder.isCancelled());
        assertFalse(builder.isBuilt());

        // The manager: a CANCEL (handled at once on the main thread) makes the queued EXPAND
        // report CANCELLED_EXPANDING and keep the playlist it had, unexpanded.
        listen("Audio610509");
        Audio610509_PlaylistManager manager =
                Robolectric.buildIntentService(Audio610509_PlaylistManager.class).create().get();
        Playlist before = new Playlist.PlaylistBuilder("Audio610509/p", "P").build();
        // The manager's playlist is set through a static setter, and the final identity check
        // reads it back the same way.
        Audio610509_PlaylistManager.setPlaylist(before);
        manager.onStartCommand(new Intent(PACKAGE + "Audio610509.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PACKAGE + "Audio610509.PlaylistManager.action.EXPAND")
                .putExtra(PACKAGE + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio610509_track_files));
        // Idling the main looper delivers the local broadcasts to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel is reported once, with no expansion failure after it.
        assertEquals(list("ERROR:CANCELLED_EXPANDING"), seen);
        // Identity, not equality: EXPAND must leave the very same object in place.
        assertTrue(before == Audio610509_PlaylistManager.getPlaylist());
    }
}
