/*
 * Robolectric tests of the download cache, run against a StubServer on localhost. They drive
 * downloads in two ways: through the Audio610509 launcher screen's context menu, and through
 * DOWNLOAD and DELETE intents sent straight to AudioCacheService. newProcess stands in for a
 * process restart by clearing the static map registry and creating a new Host. settleUntil lets
 * the host run in 100 ms steps until a condition holds, so each test waits on state rather than on
 * fixed delays. The server must be started before the first Host, which is why setUp does it in
 * that order.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.torlavel.dennycaknan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The download cache (job 9): AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * A file on the stub server; its downloaded length is compared with stubs/media/remote1.wav.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote1.wav";
    /**
     * The name under which the cache map is saved in the app's private files, checked through
     * getFileStreamPath.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the statics before the server stops, so the next test begins with no maps left
        // registered.
        dropProcessStatics();
        if (server != null) {
            server.stop();
        }
    }

    /** A process starts with an empty map registry, a plain static that Robolectric keeps from test to test. */
    private static void dropProcessStatics() throws Exception {
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap("Audio610509_cache.dat", null);
    }

    private void newProcess() throws Exception {
        dropProcessStatics();
        // A new Host is created after the statics are cleared, so services reached through it
        // begin with an empty registry.
        host = new Host();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class, null);
    }

    private void settleUntil(String what, BooleanSupplier done) throws Exception {
        // A 20-second limit; if the condition is still false after it, the assertion below fails
        // with a message naming the condition.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            host.settle(100);
        }
    }

    private ActivityController<Activity> startScreen() throws Exception {
        // setup() takes the launcher activity through create, start and resume, and the 1 s settle
        // gives the list time to fill.
        ActivityController<Activity> controller = Robolectric.buildActivity(Launch.launcherClass("Audio610509"),
                Launch.launcherIntent("Audio610509")).setup();
        host.settle(1000);
        return controller;
    }

    /** Selects a context item of the group on the row showing the title, as the context menu would. */
    private void select(Activity activity, int group, String title) throws Exception {
        RecyclerView list = Launch.find(activity.getWindow().getDecorView(), RecyclerView.class);
        RoboMenuItem item = new RoboMenuItem();
        // Rows appear asynchronously, so the search for the row is retried. The menu item id is
        // set to that row's adapter position, which the activity reads to find the track.
        settleUntil("row " + title, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Launch.rowText(list.getChildAt(i)).contains(title)) {
                    item.setItemId(list.getChildAdapterPosition(list.getChildAt(i)));
                    return true;
                }
            }
            return false;
        });
        // The group id chooses which context action the activity runs; 12 is followed here by a
        // wait for DOWNLOADED, and 19 by a wait for the entry to be unpinned.
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void downloadRemoteFromScreen(Activity activity) throws Exception {
        select(activity, 12, "Remote file");
        // The test waits for both the DOWNLOADED status and the saved map file, because the map is
        // written separately from the download finishing.
        settleUntil("download saved", () -> cache().getCacheItem(REMOTE).status == CacheItem.Status.DOWNLOADED
                && app.getFileStreamPath(CACHE_FILE).exists());
    }

    @Test
    public void screenDownloadsIntoCacheSavesTheMapAndRemovesTheFile() throws Exception {
        Activity activity = startScreen().get();
        downloadRemoteFromScreen(activity);

        // Checks that the file sits in the app's external cache folder under "audio", holds the
        // whole source, and that a fresh read of the saved map also lists it.
        File file = new File(cache().getCachePath(REMOTE));
        assertTrue(cache().isCached(REMOTE));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/cache/audio"),
                file.getParentFile());
        assertEquals(new File("stubs/media/remote1.wav").length(), file.length());
        assertTrue(AudioCacheLoader.readCacheFile(app, CACHE_FILE).isCached(REMOTE));

        // "Download then play" on the cached track queues nothing and leaves no notification up.
        select(activity, 11, "Remote file");
        // Gives any queued work time to run before checking that no download notification
        // appeared.
        host.settle(200);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));

        // Unpinning deletes the file and puts the entry back to READY, not to a removed state.
        select(activity, 19, "Remote file");
        settleUntil("entry unpinned", () -> !cache().isCached(REMOTE));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache().getCacheItem(REMOTE).status);
    }

    @Test
    public void savedMapLoadsOnNextStartAndSyncFollowsTheDisk() throws Exception {
        ActivityController<Activity> first = startScreen();
        downloadRemoteFromScreen(first.get());
        String path = cache().getCachePath(REMOTE);
        // Both the activity and the service are destroyed, and the settle lets any pending save
        // finish before the restart.
        first.pause().stop().destroy();
        cache().onDestroy();
        host.settle(200);

        // After the restart nothing is in memory, so isCached can only become true once the saved
        // map has been loaded.
        newProcess();
        ActivityController<Activity> second = startScreen();
        settleUntil("saved map loaded", () -> cache().isCached(REMOTE));
        assertEquals(path, cache().getCachePath(REMOTE));

        // The file goes behind the cache's back; the screen's next start brings the entry in line.
        assertTrue(new File(path).delete());
        // The restart and start cycle triggers the sync, which finds the file missing and unpins
        // the entry.
        second.pause().stop().restart().start().resume();
        settleUntil("entry unpinned", () -> !cache().isCached(REMOTE));
    }

    @Test
    public void downloadAndDeleteIntentsWorkWithoutScreen() throws Exception {
        // The action and extra names are the service's intent contract; no activity is started.
        app.startService(new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra("com.torlavel.dennycaknan.extra.FROM_URI", REMOTE));
        settleUntil("downloaded", () -> cache().getCacheItem(REMOTE).status == CacheItem.Status.DOWNLOADED);
        File file = new File(cache().getCachePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(cache().isCached(REMOTE));

        app.startService(new Intent("com.torlavel.dennycaknan.AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra("com.torlavel.dennycaknan.extra.FROM_URI", REMOTE));
        settleUntil("entry unpinned", () -> !cache().isCached(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsADownloadAndRefusedTypeEndsInError() throws Exception {
        // The stub stream never ends, so the download stays in DOWNLOADING until it is cancelled.
        String stream = "http://localhost:8765/stream";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.startService(new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra("com.torlavel.dennycaknan.extra.FROM_URI", stream));
        // The test waits until the notification text matches the cache file's name, so it is the
        // progress for this download that is showing.
        settleUntil("progress shown", () -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && cache().getCacheItem(stream).status == CacheItem.Status.DOWNLOADING
                    && new File(cache().getCachePath(stream)).getName().equals(shown.extras.getString(Notification.EXTRA_TEXT));
        });
        // The path is read before cancelling, so the test can check afterwards that the file is
        // gone.
        String path = cache().getCachePath(stream);

        cache().cancelDownload(stream);
        settleUntil("cancelled", () -> cache().getCacheItem(stream).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(path).exists());
        // The ".part" file is waited for separately, because it may be removed after the status
        // has already become CANCELLED.
        settleUntil("part file dropped", () -> !new File(path + ".part").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        String page = "http://localhost:8765/7.html";
        // requestDownload accepts the page (true), but the download then fails. The entry ends in
        // ERROR, with no file and not cached.
        assertTrue(cache().requestDownload(page));
        settleUntil("refused", () -> cache().getCacheItem(page).status == CacheItem.Status.ERROR);
        assertFalse(new File(cache().getCachePath(page)).exists());
        assertFalse(cache().isCached(page));
    }
}
