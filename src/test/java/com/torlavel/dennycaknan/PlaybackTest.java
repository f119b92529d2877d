/*
 * Drives the three launcher screens against the real AudioService through Host. open destroys the
 * previous activity and builds the next with an AutoPlayTrack extra. For an expandable playlist it
 * waits until the manager's broadcast has arrived. The tests then tap rows, buttons and menus, and
 * check both the service's state and what the screen shows. One Host, and so one AudioService,
 * serves every screen opened in a test, so playback started on one screen is still running when
 * the next opens; assigning a new Host gives a fresh service.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlavel.dennycaknan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


/** Playback, the player controls, shuffle and repeat, through the screens as they are launched. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Each name needs a launcher entry ending in it and the arrays <screen>_track_types and
     * <screen>_track_files.
     */
    private static final String[] SCREENS = {"Audio610505", "Audio610509", "Audio610515"};

    /**
     * Null when another run holds the port; tearDown then leaves that server running.
     */
    private StubServer server;
    private Host host;
    /**
     * The only live activity: open destroys it before building the next, and tearDown destroys the
     * last one.
     */
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy, in the order the lifecycle requires.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The tests pass -1 when they mean to start playback themselves; passing 1 makes the screen
     * play row 1 by itself, as the restart case asserts.
     */
    private Activity open(String screen, int autoPlayTrack) throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // An expandable playlist comes from the screen's playlist manager, on its own thread: wait
        // until the manager has handed it over (loaded or expanded).
        Context app = RuntimeEnvironment.getApplication();
        boolean expandable = Playlist.isExpandable(app,
                app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()),
                app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
        String prefix = "com.torlavel.dennycaknan." + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A one-element array so the anonymous receiver can set it. It starts true for screens
        // that are not expandable, which skips the wait. An ERROR broadcast also ends the wait, so
        // a failed load does not run into the timeout.
        final boolean[] handedOver = {!expandable};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handedOver[0] = true;
            }
        };
        // Registered before the activity is built, so a broadcast sent during setup is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildActivity(Launch.launcherClass(screen),
                Launch.launcherIntent(screen).putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        host.settle(2000);
        // Bounded by 30 s of wall clock. Each round adds 100 ms of looper time, and the assertion
        // names the screen that never got its playlist.
        for (long deadline = System.currentTimeMillis() + 30000; !handedOver[0]; ) {
            assertTrue(screen + ": no playlist from the manager", System.currentTimeMillis() < deadline);
            host.settle(100);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A further 300 ms of looper time after the hand-over, before the activity is returned.
        host.settle(300);
        return controller.get();
    }

    /**
     * Passes a null intent and relies on the Host constructor having already created the
     * AudioService.
     */
    private AudioService service() {
        return host.service(AudioService.class, null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads an attached child, so the row must be laid out on screen.
     */
    private static String rowTitle(Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.audio_item_title)).getText().toString();
    }

    /**
     * Invalidating and then idling the looper rebuilds the toolbar menu, so its checked items
     * reflect the current modes when they are read.
     */
    private static Menu menu(Activity a) {
        a.invalidateOptionsMenu();
        shadowOf(a.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * performClick returns true only if the view has a click listener; the 100 ms settle then runs
     * three 50 ms steps.
     */
    private void click(Activity a, int id) throws Exception {
        assertTrue(a.findViewById(id).performClick());
        host.settle(100);
    }

    /**
     * Checks the service state, that the title bar matches the row's title, and that pause has
     * replaced play.
     */
    private void assertPlaying(Activity a, int row) {
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(rowTitle(a, row), text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tapPlaysAndTheControlsFollowOnEachScreen() throws Exception {
        for (String screen : SCREENS) {
            Activity a = open(screen, -1);
            RecyclerView list = a.findViewById(R.id.recycler);
            SeekBar bar = a.findViewById(R.id.seekbar);
            assertTrue(screen, list.getChildAt(0).performClick());
            host.settle(1000);
            assertPlaying(a, 0);
            assertTrue(list.getChildAt(0).isActivated());
            // The bar's maximum equals the provider's duration of 30000 ms, which the screen
            // labels "0:30".
            assertEquals(Host.TRACK_MILLIS, bar.getMax());
            assertEquals("0:30", text(a, R.id.time_total));
            int before = bar.getProgress();
            // A settle of 1000 advances the looper by 1050 ms, so the bar must gain at least 1000.
            host.settle(1000);
            assertTrue(screen + " seek bar moves", bar.getProgress() >= before + 1000);
            Notification notification = shadowOf(service()).getLastForegroundNotification();
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(rowTitle(a, 0), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            // Pause: play shows, the position holds and the time label blinks; play resumes there.
            click(a, R.id.pause);
            assertEquals(AudioService.State.Paused, service().getState());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            // The position is taken right after the pause; resuming must continue within one
            // second of it rather than from the start.
            int paused = service().getCurrentPosition();
            host.settle(500);
            // The half-second settle lands on the blink's hidden phase.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
            click(a, R.id.play);
            assertPlaying(a, 0);
            assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
            assertTrue(service().getCurrentPosition() >= paused && service().getCurrentPosition() < paused + 1000);

            click(a, R.id.next);
            // Together with click's own settle, this makes 300 ms in all before the new row is
            // checked.
            host.settle(200);
            assertPlaying(a, 1);
            assertTrue(list.getChildAt(1).isActivated());
            click(a, R.id.prev);
            host.settle(200);
            assertPlaying(a, 0);

            // Dragging the seek bar seeks the track.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
            host.settle(1000);
            assertTrue(bar.getProgress() >= 20000 && bar.getProgress() < 22000);
            assertTrue(text(a, R.id.time_current).startsWith("0:2"));

            Menu menu = menu(a);
            assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            assertTrue(menu.performIdentifierAction(R.id.stop, 0));
            host.settle(200);
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            // Stopping also takes the service out of the foreground.
            assertTrue(shadowOf(service()).isForegroundStopped());
        }
    }

    /** While the service plays another screen's playlist, prev and next move only this screen's selection. */
    @Test
    public void prevAndNextMoveTheLocalSelectionWhileAnotherPlaylistPlays() throws Exception {
        // Playback starts on this screen's row 0, and the loop then opens every screen, including
        // this one again.
        Activity a = open("Audio610515", -1);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle(500);
        for (String screen : SCREENS) {
            // Captured before the screen is opened, so prev and next must leave the service's
            // now-playing text untouched.
            String playing = service().getNowPlayingText();
            a = open(screen, -1);
            click(a, R.id.prev); // no selection yet: the first track
            click(a, R.id.next);
            assertEquals(screen, playing, service().getNowPlayingText());
            assertEquals(AudioService.State.Playing, service().getState());
            // Play starts the locally selected row 1 on this screen, replacing whatever the
            // service was playing.
            click(a, R.id.play);
            host.settle(500);
            assertEquals(screen, rowTitle(a, 1), text(a, R.id.track_title));
            assertPlaying(a, 1);
        }
    }

    /** A screen stopped before the player service connects unbinds it, and binds again on restart. */
    @Test
    public void aScreenStoppedWhileBindingUnbindsAndBindsAgain() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The player's START bind never connects, so the screen is stopped while it is still
        // waiting for that service.
        app.declareActionUnbindable("com.torlavel.dennycaknan.audio.action.START");
        for (String screen : SCREENS) {
            ActivityController<Activity> c = Robolectric.buildActivity(Launch.launcherClass(screen),
                    Launch.launcherIntent(screen)).setup();
            assertEquals(screen, 2, app.getBoundServiceConnections().size()); // the player and the cache
            // Stopping with a connection still pending must release both connections.
            c.pause().stop();
            assertEquals(screen, 0, app.getBoundServiceConnections().size());
            c.restart();
            assertEquals(screen, 2, app.getBoundServiceConnections().size());
            c.stop().destroy();
        }
    }

    @Test
    public void shuffleAndRepeatAreSetByButtonsAndMenusAndKeptAcrossARestart() throws Exception {
        for (String screen : SCREENS) {
            Activity a = open(screen, -1);
            ImageView repeat = a.findViewById(R.id.indicator_repeat);
            ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
            // The tint of an indicator that is off, read before any change; both indicators must
            // start with it.
            ColorFilter off = repeat.getColorFilter();
            assertEquals(screen, off, shuffle.getColorFilter());

            // Three taps cycle repeat through ONE_TRACK, all tracks and off, each with its own
            // toast.
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
            assertNotEquals(off, repeat.getColorFilter());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(off, repeat.getColorFilter());
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            assertNotEquals(off, shuffle.getColorFilter());

            Menu menu = menu(a);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            // Sets the mode through the options menu rather than the indicator.
            menu.performIdentifierAction(R.id.repeat_mode_all, 0);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

            // A restart, with a new service, takes the modes from the preferences and plays the
            // AutoPlayTrack extra's track by itself.
            host = new Host();
            a = open(screen, 1);
            assertPlaying(a, 1);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            menu = menu(a);
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertNotEquals(off, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
            // Turning both modes off and stopping leaves the next screen in the loop starting from
            // the off tint with nothing playing.
            menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
            menu.performIdentifierAction(R.id.repeat_mode_off, 0);
            menu.performIdentifierAction(R.id.stop, 0);
            host.settle(100);
        }
    }

    /** Completion at the end of the list follows the repeat mode; a decoder error stops with ERROR. */
    @Test
    public void endOfTrackFollowsRepeatAndADecoderErrorIsShown() throws Exception {
        // Tracks of 1000 ms for this test, replacing the Host's 30000 ms tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity a = open("Audio610505", -1);
        RecyclerView list = a.findViewById(R.id.recycler);
        Menu menu = menu(a);
        // The index of the last attached row, not necessarily the last adapter item.
        int last = list.getChildCount() - 1;

        list.getChildAt(last).performClick();
        // 1550 ms of looper time passes the 1000 ms end of the track, and with repeat off playback
        // stops.
        host.settle(1500);
        assertEquals(AudioService.State.Stopped, service().getState()); // repeat off: the end stops
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        list.getChildAt(last).performClick();
        // 1350 ms of looper time: the last track ends at 1000 ms and playback wraps to row 0,
        // which has played about 350 ms of its 1000 ms.
        host.settle(1300);
        assertPlaying(a, 0); // wrapped to the first

        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        // Row 0 has about 650 ms left; after 1050 ms it has ended and restarted, and has played
        // about 400 ms again, below the 500 checked next.
        host.settle(1000);
        assertPlaying(a, 0); // played again
        assertTrue(service().getCurrentPosition() < 500);

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 300 ms into the track; the 650 ms settle that follows passes it.
        failing.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Every data source now gets this same MediaInfo instance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        list.getChildAt(last).performClick();
        host.settle(600);
        assertEquals(AudioService.State.Stopped, service().getState());
        // The title bar shows the error string formatted with the failed row's title.
        assertEquals(a.getString(R.string.error_unable_to_play_track, rowTitle(a, last)), text(a, R.id.track_title));
    }
}
