/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Progress is held in a volatile status
 * field that is mirrored to private shared preferences, so other components can query it through
 * the static helpers without binding. A static shared playlist links the steps: a successful load
 * stores it, expand builds a new playlist from it plus resource arrays and stores the result, and
 * save writes whatever is stored. CANCEL requests are caught on the main thread in onStartCommand,
 * which flags the file or builder that the worker is using so the running operation can stop.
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

/** Performs background, cancelable loading, expanding and saving for {@link com.torlavel.dennycaknan.Playlist}.
 * Results are broadcast locally.
 */
public class Audio610505_PlaylistManager extends IntentService {
	/** The current status of the manager (thread safe). Also stored in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** If true, any active load/expand/save operation will be stopped mid-flight, with work completed thus far discarded. Thread safe. */
	private volatile boolean cancelled;
	/** The file used by the current load or save operation. Thread safe. */
	private volatile Playlist.PlaylistFile playlistFile;
	/** The builder used by the current expand operation. Thread safe. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
    /** Shared runtime instance of the playlist the service is using. Set after a successful load/expand. Shared: Statically visible to all instances. */
    private static Playlist sharedPlaylist;
    /** The broadcast manager we use to send helpful status messages to clients. */
    private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super is the name of the worker thread that runs onHandleIntent.
	 */
	public Audio610505_PlaylistManager() { super("Audio610505_PlaylistManager"); }

    /**
     * Static and unsynchronized: the worker thread writes it, and any caller in the process can
     * read it.
     */
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set by the time
        // onHandleIntent or broadcastError use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// A file load or save still in progress is marked cancelled, but not while the status
		// reads SAVING, so a save under way at shutdown is not flagged.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// A builder that is building or already built is cancelled, so a later isCancelled check
		// reports the expand as cancelled.
		if ((playlistExpander != null) && (playlistExpander.isBuilding() || playlistExpander.isBuilt())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    // Cancel requests are handled here, before they are queued for onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so cancellation reaches the
        // running operation through the volatile fields instead of waiting in the queue.
        if ((intent != null) && "com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again anything still active.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to super and queued; the CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The main entry point for the service. Intents received here are handled sequentially,
     * in the background, on a queue. Results are broadcast locally. */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours; createLoadIntent passes 0
				// instead, which turns off the age check in loadPlaylist.
				final long maxFileAge = intent.getLongExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty filename never reaches the file code. The error broadcast omits
				// FILENAME when it is null.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxFileAge);
					// The cancel check runs after loadPlaylist returns and replaces any status it
					// set with CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent message = new Intent();
						message.setAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS", status.name());
						message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(message);
					} else {
						if (playlist != null) {
							final Intent message = new Intent();
							message.setAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast is sent, so
                            // receivers can read it through getSharedPlaylist right away.
                            Audio610505_PlaylistManager.setSharedPlaylist(playlist);
							message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
							message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(message);
						}
					}
				}
			} else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String partialId = null;
                // The static reference is read once into a local, so the rest of this branch works
                // on the same playlist even after setSharedPlaylist replaces it.
                final Playlist sharedPlaylist = Audio610505_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					partialId = sharedPlaylist.id;
					// Resource ids default to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before this request started stops it before any
					// resource work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					} else if (sharedPlaylist == null) {
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it while build runs.
							playlistExpander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.name);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = playlistExpander;
								// The builder starts from the shared playlist's descriptions,
								// tracks, titles and track types; setEntries then gets the four
								// resource arrays.
								builder.descriptions = sharedPlaylist.descriptions;
								builder.tracks = sharedPlaylist.tracks;
								builder.titles = sharedPlaylist.titles;
								builder.trackTypes = sharedPlaylist.trackTypes;
								playlist = builder.setEntries(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, because the
                        // local still holds the old reference when this runs.
                        AudioService.onPlaylistExpanded(sharedPlaylist);
						if (playlist != null) {
							final Intent message = new Intent();
							message.setAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio610505_PlaylistManager.setSharedPlaylist(playlist);
							message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(message);
						}
						// The save runs in this same request, after the EXPANDED broadcast, and
						// sets its own SAVING, SAVED or ERROR_SAVING status.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final Playlist sharedPlaylist = Audio610505_PlaylistManager.getSharedPlaylist();
                final String filename = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME");
				// A missing shared playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough.
	 * Otherwise it returns null and leaves the matching status, except on cancel, where the caller
	 * sets it.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMs) {
		Playlist playlist = null;
		// The new file is stored in the field so a CANCEL can mark it while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load leaves the status to the caller, and a file that is not a
				// playlist ends in ERROR_LOADING. Both return null.
				if ((playlistFile.isCancelled()) || (playlistFile.isFailed())) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileAge = now - playlistFile.timestamp;
					// With max 86400000 and a timestamp 90000000 ms before now, fileAge exceeds
					// the limit and the result is STALE. A max of 0 or less accepts any age, and a
					// future timestamp gives a negative age, which is rejected.
					if ((maxFileAgeMs <= 0) || ((fileAge >= 0) && (fileAge <= maxFileAgeMs))) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller stores
                        // it or sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. Bad input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The file is stored in the field, so onStartCommand can reach it during the save.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent message = new Intent();
				message.setAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_SAVED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(message);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The volatile field serves this instance. commit writes the preferences synchronously on the
	 * worker thread, so getStatus callers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.torlavel.dennycaknan.Audio610505.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.torlavel.dennycaknan.Audio610505.PlaylistManager", Context.MODE_PRIVATE);
		// Without a stored STATUS key the result stays UNKNOWN.
		if ((prefs != null) && (prefs.contains("STATUS"))) { status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 disables the staleness check, so any file that reads without error loads as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.LOAD", null, context, Audio610505_PlaylistManager.class);
		intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Actions and broadcasts start with this prefix. Extras use a prefix without the Audio610505
	 * segment, so this one does not match them.
	 */
	public static String getActionPrefix() { return "com.torlavel.dennycaknan.Audio610505.PlaylistManager."; }

	private void broadcastError(String filename, String partialId) {
		final Intent message = new Intent();
		message.setAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the field at send time, so callers set the status before calling
		// this. FILENAME and PLAYLIST_ID are omitted when null.
		message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", filename); }
		if (partialId != null) { message.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.PLAYLIST_ID", partialId); }
		broadcastManager.sendBroadcast(message);
    }

}
