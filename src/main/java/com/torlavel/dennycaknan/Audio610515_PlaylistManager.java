package com.torlavel.dennycaknan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService to load, expand and save Playlists.</p>
 * <p>Handles actions in {@link Intent}s:
 * <ul>
 * <ul>{@link Audio610515_PlaylistManager#ACTION_LOAD LOAD} - loads a Playlist from a specified file,</ul>
 * <ul>{@link Audio610515_PlaylistManager#ACTION_EXPAND EXPAND} - expands the current Playlist
 * with the Files listed in String Resource Arrays,</ul>
 * <ul>{@link Audio610515_PlaylistManager#ACTION_SAVE SAVE} - saves the current Playlist to a
 * specified file,</ul>
 * <ul>{@link Audio610515_PlaylistManager#ACTION_CANCEL CANCEL} - cancels an attempt to load,
 * expand or save the current Playlist.</ul>
 * </p>
 * <p>These Intent Actions are broadcast when the service completes, or cannot complete, an Action:
 * <ul>
 * <ul>{@link Audio610515_PlaylistManager#BROADCAST_PLAYLIST_LOADED BROADCAST_PLAYLIST_LOADED}</ul>
 * <ul>{@link Audio610515_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED BROADCAST_PLAYLIST_EXPANDED}</ul>
 * <ul>{@link Audio610515_PlaylistManager#BROADCAST_PLAYLIST_SAVED BROADCAST_PLAYLIST_SAVED}</ul>
 * <ul>{@link Audio610515_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED BROADCAST_PLAYLIST_NOT_LOADED}</ul>
 * <ul>{@link Audio610515_PlaylistManager#BROADCAST_ERROR BROADCAST_ERROR}</ul>
 * </p>
 * <p>The file to be loaded or saved, or the resource IDs of String Resource Arrays containing
 * the paths, titles, descriptions and track types of the Files for the Playlist to be expanded,
 * are sent as Intent extras.</p>
 */
public class Audio610515_PlaylistManager extends IntentService {

    /**
     * Static, so the loaded or expanded Playlist outlives this service instance and stays
     * reachable through getCurrentPlaylist after the service stops.
     */
    private static          Playlist                 currentPlaylist;
    /**
     * Volatile because these are set on the worker thread in onHandleIntent but read and cancelled
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile        Playlist.PlaylistFile    playlistFile;
    private volatile        Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Sends the result broadcasts locally
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Intent Action to load the specified Playlist's PlaylistFile.
    public static final String ACTION_LOAD =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.LOAD";
    // Intent Action to expand the current Playlist with the Files listed in String Resource Arrays.
    public static final String ACTION_EXPAND =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.EXPAND";
    // Intent Action to save the current Playlist.
    public static final String ACTION_SAVE =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.SAVE";
    // Intent Action to cancel the processing of a Playlist load, expand or save.
    public static final String ACTION_CANCEL =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.CANCEL";

    // Intent Action broadcast whenever a playlist is successfully loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast after a successful expand, with EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast after a successful save, with EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast when a load finishes without a Playlist, with EXTRA_STATUS (for example STALE or
     * NOT_FOUND) and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Intent Action broadcast whenever loading, expanding or saving fails or is cancelled.
    public static final String BROADCAST_ERROR =
            "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.ERROR";

    // Intent Extras for ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and the broadcasts.
    // Specify the filename to load from or save to as an extra in the Intent, with this Extra
    // Parameter.
    public static final String EXTRA_FILENAME =
            "com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME";
    // A Playlist file older than this is not loaded, and the status becomes STALE.
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000; // 24 hours
    // Name of the current status, sent with BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR.
    public static final String EXTRA_STATUS =
            "com.torlavel.dennycaknan.PlaylistManager.extra.STATUS";
    // Use FILES_RES_ID to specify a String Resource Array containing paths to source
    // Files to be expanded.
    public static final String EXTRA_FILES_RES_ID =
            "com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID";
    // Use TITLES to specify a String Resource Array containing titles for these source
    // Files.
    public static final String EXTRA_TITLES_RES_ID =
            "com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID";
    // Use DESCRIPTIONS to specify a String Resource Array containing short
    // descriptions for these source Files.
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Use TRACK_TYPES to specify a String Resource Array containing track types for these source
     * Files.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // PLAYLIST_ID holds the unique identifier of the Playlist sent in
    // BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR.
    public static final String EXTRA_PLAYLIST_ID =
            "com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID";
    // At the end of processing ACTION_EXPAND, the result is saved to file if SAVE_AFTER_EXPANDING
    // ==  true.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different
     * prefix.
     */
    public static String getActionPrefix() { return "com.torlavel.dennycaknan.Audio610515.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio610515_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio610515_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a Playlist file is not cut short when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isBuilding() || playlistBuilder.isBuilt()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it because it matches no
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcastIntent;
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a Playlist came back.
                    if (cancelled
                            || ((playlistFile != null && playlistFile.isCancelled()))
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts can carry the id after playlist is set to null.
                final String playlistId = playlist.id;
                // Get resource IDs of the String Arrays used to expand the Playlist
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test and then
                // makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !("".equals(filename))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistBuilder =
                                new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The builder is seeded with the current Playlist's entries before the
                            // resource arrays replace them.
                            playlistBuilder.tracks = playlist.tracks;
                            playlistBuilder.titles = playlist.titles;
                            playlistBuilder.descriptions = playlist.descriptions;
                            playlistBuilder.trackTypes = playlist.trackTypes;
                            playlist = playlistBuilder.setEntries(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist sets status to SAVING, so onDestroy does not cancel this
                        // save either.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null whenever no fresh Playlist was produced; the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        final long currentTimeMillis;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from before the file is read, so time spent loading does not
                // count towards it.
                currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isFailed()) {
                        final long playlistAge = currentTimeMillis - playlistFile.timestamp;
                        // A maxAgeMillis of 0 or less turns the age check off (createLoadIntent
                        // relies on this). A timestamp in the future gives a negative age and
                        // counts as stale. Example with the 24-hour default of 86400000: a file
                        // written 25 hours ago is 90000000 ms old, so the status becomes STALE and
                        // null is returned.
                        if (maxAgeMillis <= 0
                                || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                            playlist = playlistFile.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        // The file is not a playlist.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not return after a successful save ends in ERROR_SAVING: a null Playlist,
     * a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because this is also called at the end of ACTION_EXPAND, and
            // onDestroy looks for SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted so that other components can read it through getStatus without a
     * reference to this service. commit() writes synchronously, so the new value is visible before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
                "com.torlavel.dennycaknan.Audio610515.PlaylistManager",
                MODE_PRIVATE
        );
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                "com.torlavel.dennycaknan.Audio610515.PlaylistManager",
                MODE_PRIVATE
        );
        // valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
        // constant, so renaming a constant breaks previously stored values.
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(Audio610515_PlaylistManager.ACTION_LOAD, null, context, Audio610515_PlaylistManager.class);
        loadIntent.putExtra(Audio610515_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes the load accept a file of any age.
        loadIntent.putExtra(Audio610515_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure from cancellation by this status name, for example ERROR_SAVING
        // or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
