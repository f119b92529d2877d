/*
 * Loads, expands and saves a single playlist held in a static field on a background worker, and
 * reports each outcome through local broadcasts. onHandleIntent runs LOAD, EXPAND and SAVE
 * requests one at a time, handing file work to loadPlaylist and savePlaylist. onStartCommand
 * handles CANCEL on the main thread by setting a flag and cancelling the current file store and
 * builder. Every stage records its status both in a field and in shared preferences through
 * setStatus, so other components can check progress through getStatus and the static helpers.
 * Error broadcasts carry the status name, so setStatus must run before broadcastError.
 */
package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610509_PlaylistManager extends IntentService {
    /**
     * Shared by the service and its static callers; it is replaced only after a successful load or
     * expansion, and EXPAND and SAVE read it as their input.
     */
    private static Playlist playlist = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; onStartCommand marks it cancelled from the main thread while
     * the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Stays set after an expansion finishes, so a builder left cancelled by an earlier expansion
     * makes a later LOAD on this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Once set it is never cleared in this instance, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio610509_PlaylistManager() {
        super("Audio610509_PlaylistManager");
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown an in-progress load or save is marked cancelled, unless the status is
        // SAVING, in which case the save in flight is left untouched.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isBuilding() || playlistBuilder.isBuilt())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. CANCEL therefore takes effect while a
     * long operation is still running on the worker thread, instead of waiting in the queue behind
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still queued by the superclass; onHandleIntent later ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is 24 hours. createLoadIntent overrides
                // it with 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading entirely and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancelled service flag or a cancelled store leads to the CANCELLED_LOADING
                    // branch below. A cancelled builder is checked next and gives the same result.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())) {
                        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        } else if (loadedPlaylist == null) {
                            // The status sent here is whatever loadPlaylist last set: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        } else {
                            if (loadedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on success, so failed or stale
                                // loads keep the previous one.
                                playlist = loadedPlaylist;
                                broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of the shared playlist, so a concurrent setPlaylist call
                // does not change the input halfway through.
                Playlist unexpandedPlaylist = playlist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Missing resource IDs default to 0.
                    int filesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. If the flag is set, savePlaylist then
                    // rejects the null filename and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building starts, so
                            // onStartCommand or onDestroy can cancel it during the build.
                            playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.playlistBuilder != null) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder playlistBuilder2 = this.playlistBuilder;
                                // The existing entries are copied onto the builder before
                                // setEntries receives the four resource arrays.
                                playlistBuilder2.tracks = unexpandedPlaylist.tracks;
                                playlistBuilder2.titles = unexpandedPlaylist.titles;
                                playlistBuilder2.descriptions = unexpandedPlaylist.descriptions;
                                playlistBuilder2.trackTypes = unexpandedPlaylist.trackTypes;
                                expandedPlaylist = playlistBuilder2.setEntries(tracks, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after build returns, because a cancel can arrive on
                    // the main thread while the build is running.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist, before the shared field
                        // is replaced.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist is at this moment; a null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) {
            return null;
        }
        Playlist thePlaylist = null;
        try {
            // The time is taken before the file is read, so the time spent loading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A file that is not a playlist ends in ERROR_LOADING; for a cancelled store, status
            // is left unchanged.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, with a maximum age of 86400000 and a file stamped 3600000 ms ago, age
            // is 3600000 and the playlist is FRESH. A timestamp in the future gives a negative
            // age, which is STALE unless the age check is off.
            long age = now - playlistStore.timestamp;
            if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                thePlaylist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(thePlaylist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return thePlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist thePlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail.
        if (thePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(thePlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Success returns before the error tail. An IOException falls through to
                // ERROR_SAVING after its stack trace is printed.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field serves broadcasts and onDestroy in this instance. The preference value
     * lets other components read the status through getStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.torlavel.dennycaknan.Audio610509.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so getStatus sees the new value before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the last status
     * written, even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.torlavel.dennycaknan.Audio610509.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two helpers below, this reads the stored status once per call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.LOAD", null, context, Audio610509_PlaylistManager.class);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The filename is added only for load and save errors, and the playlist id only for expand
     * errors. Receivers use these extras to tell the error sources apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Covers the action and broadcast names only. Extras use the different prefix
     * "com.torlavel.dennycaknan.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix, for example the
        // LOAD action and the ERROR broadcast.
        return "com.torlavel.dennycaknan.Audio610509.PlaylistManager.";
    }
}
