/*
 * Launches each of the three Audio screens through its launcher intent. For each screen it checks
 * that the toolbar title matches the launcher label, that every asset track from the screen's
 * resource arrays appears as a row, and that the music controls bar with its play, seek and time
 * views is shown. A StubServer from Host runs around each test so screens that fetch remote
 * playlists can load. Rows are awaited with host.settle in 200 ms steps until the list fills or 20
 * seconds pass.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.torlavel.dennycaknan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 1: each screen opens through its launcher intent with its title, its rows and the music controls bar. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set in startServer and null-checked in stopServer, so a failed start does not throw a second
     * exception during teardown.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eachScreenOpensWithTitleRowsAndControls() throws Exception {
        Host host = new Host();
        for (String screen : new String[] {"Audio610505", "Audio610509", "Audio610515"}) {
            Intent launcher = Launch.launcherIntent(screen);
            Activity activity = Robolectric.buildActivity(Launch.launcherClass(screen), launcher).setup().get();

            PackageManager pm = activity.getPackageManager();
            CharSequence label = pm.getActivityInfo(launcher.getComponent(), 0).loadLabel(pm);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The screen name is the assertion message, so a failure tells which screen's title
            // differs.
            assertEquals(screen, label.toString(), String.valueOf(toolbar.getTitle()));

            Resources res = activity.getResources();
            // The three arrays are looked up by name (screen plus _track_titles, _track_types,
            // _track_descriptions) and are read in parallel: index i of each describes one track.
            String[] titles = res.getStringArray(res.getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
            String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", activity.getPackageName()));
            String[] descriptions = res.getStringArray(res.getIdentifier(screen + "_track_descriptions", "array", activity.getPackageName()));
            RecyclerView list = Launch.find(activity.getWindow().getDecorView(), RecyclerView.class);
            // The rows come with the playlist manager's broadcast (for 610509 after the remote playlist is fetched).
            for (long end = System.currentTimeMillis() + 20000; list.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
                host.settle(200);
            }
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(Launch.rowText(list.getChildAt(i)));
            }
            for (int i = 0; i < titles.length; i++) {
                // Only asset tracks are checked. Each is expected as a row whose text is the
                // title, " | ", then the description; a title A with description B must appear as
                // the row "A | B".
                if ("asset".equals(types[i])) {
                    String row = titles[i] + " | " + descriptions[i];
                    assertTrue(screen + " rows " + rows + " lack " + row, rows.contains(row));
                }
            }

            // Each control must exist and be shown; isShown also needs every ancestor visible, so
            // a hidden controls bar fails all five.
            for (int id : new int[] {R.id.music_controls, R.id.play, R.id.seekbar, R.id.time_current, R.id.time_total}) {
                View view = activity.findViewById(id);
                assertTrue(screen + " control " + res.getResourceEntryName(id), view != null && view.isShown());
            }
        }
    }
}
