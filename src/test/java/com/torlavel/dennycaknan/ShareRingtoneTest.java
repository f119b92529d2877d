/*
 * Exercises sharing and setting sounds on the Audio610509 screen the way a user does. Options-menu
 * items are fed to onOptionsItemSelected, and context-menu entries are picked by long-pressing a
 * list row and clicking the entry with the wanted title in the dialog that appears. Setup starts
 * the StubServer, grants storage, registers a local receiver that collects every RINGTONE_SET and
 * ERROR broadcast into results, and waits for the list rows. A successful request is checked
 * through its broadcast, RingtoneManager's default URI and the media store row. A failing one is
 * checked through the latest toast and the absence of any broadcast or default.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.torlavel.dennycaknan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Share, and set a track as ringtone, notification or alarm sound, on Audio610509 from its
 * launcher start: the options and context menus as a user picks them (long-press on a row), the
 * SetRingtoneService run by the Host, the media store being Robolectric's fake provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ShareRingtoneTest {
    /**
     * The URL of the remote file in row 2; the share text for that item must end with it.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote1.wav";

    private Application app;
    /**
     * Filled by the receiver registered in start, and drained one entry at a time by awaitResult.
     */
    private final List<Intent> results = new ArrayList<>();
    private StubServer server;
    private Host host;
    private Activity activity;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.startServer();
        host = new Host();
        // The grants: external storage mounted, storage permission given; writing settings is allowed by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches a filter only if every one of its categories is in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        activity = Robolectric.buildActivity(Launch.launcherClass("Audio610509"), Launch.launcherIntent("Audio610509")).setup().get();
        // The first settle lets launch work run. The loop then waits up to 20 seconds, in 50 ms
        // steps, for at least six rows, because the menus later address rows by position.
        host.settle(3000);
        for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline
                && Launch.find(activity.getWindow().getDecorView(), RecyclerView.class).getChildCount() < 6; ) {
            host.settle(50);
        }
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each share action is read back with sent, which consumes the next started activity, so the
     * checks must follow the share actions in the same order.
     */
    @Test
    public void shareTextFollowsTheRules() throws Exception {
        // Nothing prepared and no current item: the app name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio Player", sent());

        // The context Share describes the long-pressed item; only a remote one adds its URL.
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C (523 Hz)", sent());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote file " + REMOTE, sent());

        // While a track is prepared: the service's now-playing text plus the remote URL.
        Launch.find(activity.getWindow().getDecorView(), RecyclerView.class).getChildAt(2).performClick();
        host.settle(500);
        assertTrue(host.service(AudioService.class, null).isPrepared());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote file " + REMOTE, sent());

        // Stopped: the described current item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(200);
        assertTrue(!host.service(AudioService.class, null).isPrepared());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote file " + REMOTE, sent());
    }

    /**
     * Sets a ringtone from asset row 0, a notification sound from the remote row 2 and an alarm
     * from asset row 1. Each expected byte array is read from the source the track is copied from:
     * the bundled asset or the file the StubServer serves.
     */
    @Test
    public void setsEachSoundTypeToTheCopiedTrack() throws Exception {
        // Ringtone and alarm from asset tracks, the notification sound from the remote file.
        setsSound(0, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, bytes(app.getAssets().open("Audio610509/track1.wav")));
        setsSound(2, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, Files.readAllBytes(new File("stubs/media/remote1.wav").toPath()));
        setsSound(1, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, bytes(app.getAssets().open("Audio610509/track2.wav")));
    }

    /**
     * Picks the entry, waits for exactly one broadcast and requires RINGTONE_SET. It then checks
     * that the default sound of that type points to a media store entry with the same bytes,
     * stored under the matching public directory and flagged for that sound type.
     */
    private void setsSound(int row, int entry, int type, String directory, byte[] track) throws Exception {
        contextMenu(row, entry);
        Intent result = awaitResult();
        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        assertTrue(java.util.Arrays.equals(track, bytes(app.getContentResolver().openInputStream(sound))));
        // Maps the RingtoneManager type to its media store column; a TYPE_NOTIFICATION request,
        // for example, must leave IS_NOTIFICATION at 1. Any other type falls to IS_RINGTONE.
        String flag = type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        try (Cursor entryRow = app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(entryRow.moveToFirst());
            // The relative path is compared by prefix, and it doubles as the message, so a failure
            // shows the stored path.
            assertTrue(entryRow.getString(0), entryRow.getString(0).startsWith(directory));
            assertEquals(1, entryRow.getInt(1));
        }
    }

    /**
     * Runs five refusals in turn on the same activity, restoring each condition before the next: a
     * live stream, missing storage, a denied storage permission, refused write-settings access and
     * a device without a phone. The final checks require that none of them sent a broadcast or set
     * any default sound.
     */
    @Test
    public void errorPathsSetNothing() throws Exception {
        // A live stream.
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // No external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage is available",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A refused storage permission clears the pending request: a later grant has no track.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Robolectric records the permission request instead of asking, so the results are
        // delivered by hand under the same request code, 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // This grant follows the denial and finds nothing pending, because the denial cleared the
        // stored track.
        activity.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drains the started-activity queue, so the later getNextStartedActivity call gets the
        // write-settings screen and not an intent left from this step.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // The system's permission screen.
        }

        // Refused write-settings access: the settings screen comes back without it, and a later
        // return with it has nothing pending.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // With write settings errored, the activity shows a dialog; its positive button launches
        // ACTION_MANAGE_WRITE_SETTINGS.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The first return is cancelled without access and must drop the request. The second is OK
        // with access now allowed, but with nothing pending it must set nothing, which the final
        // checks confirm.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // A device without telephony offers no ringtone entry, and refuses a ringtone still asked for.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        longPress(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            assertTrue(!"Set as ringtone".equals(items.getAdapter().getItem(i).toString()));
        }
        // A menu item built by hand with id 0 in group 1 is sent as if the ringtone entry had been
        // picked, so the activity's own phone check is reached even though the dialog left the
        // entry out.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());

        // Settling first gives any service work started above time to broadcast before results is
        // required to be empty.
        host.settle(500);
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Polls for up to 20 seconds in 50 ms settle steps. It then requires exactly one broadcast, so
     * none or two fail, and it removes that one so the next call starts from an empty list.
     */
    private Intent awaitResult() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            host.settle(50);
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /**
     * Copies the stream to its end in 8 KB reads and closes it; used for asset streams and
     * content-resolver streams alike.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Takes the next activity the screen started, requires a plain-text ACTION_SEND and returns
     * its text; each call consumes one started intent.
     */
    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no share intent", intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * performLongClick returns true only when a long-click listener handled it, so a row without
     * one fails here.
     */
    private void longPress(int row) {
        RecyclerView list = Launch.find(activity.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(list.getChildAt(row).performLongClick());
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void contextMenu(int row, int title) {
        // Entries are matched against the resource string for title, so the lookup follows the
        // app's own texts; if no entry matches, the test fails with that text.
        longPress(row);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        fail("no context-menu entry " + activity.getString(title));
    }
}
