/*
 * Shows one audio playlist with playback controls, and drives three other parts: playback through
 * AudioService, downloads and cache state through AudioCacheService, and loading, expanding and
 * saving of the playlist through Audio610505_PlaylistManager. onCreate either builds the playlist
 * directly from string-array resources or, for an expandable playlist, asks the playlist manager
 * to load its saved JSON file. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns those into the playlist field. onStart binds both services and
 * registers three receivers, onStop undoes all of it, and every callback shares the playlist,
 * audioService and audioCacheService fields. Once the audio service connects, the activity either
 * hands its playlist to an idle service or adopts the service's copy of the same playlist, and any
 * pending auto-play starts. After that, AudioServiceReceiver and a self-rescheduling progress
 * runnable keep the seek bar, times, title and play/pause buttons current.
 */
package com.torlavel.dennycaknan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own transport buttons and for row clicks and context-menu requests
 * from PlaylistAdapter. All three listener roles are passed to the adapter as this same object in
 * refreshPlaylistAdapter.
 */
public class Audio610505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppCode. The share actions use
     * it to get the app name when nothing better describes the track.
     */
    int appInfoCode = -1;

    /**
     * Set only when a real swatch colour arrives in onToolbarSwatchReady, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Overwritten by applyControlColors. Play, pause, prev, next, the title and both time labels
     * use it, and so do the shuffle and repeat indicators when their mode is on.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Starts equal to normalColor in applyControlColors and changes only when the toolbar theme
     * supplies a secondary colour. The indicators use it to show shuffle or repeat as off.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Holds the last text passed to setTrackTitle. It is saved in the instance state, and several
     * checks compare it with the no_track string to decide whether the visible title is a
     * placeholder.
     */
    private String statusText;


    private boolean ringtoneMenuEnabled =      true; // set false to disable in context menu
    private boolean notificationMenuEnabled =  true; // set false to disable in context menu
    private boolean alarmMenuEnabled =         true; // set false to disable in context menu
    private boolean shareMenuEnabled =         true; // set false to disable in context menu
    private boolean shareActionEnabled =       true; // set false to disable action menu item

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the track resources describe a playlist that the playlist manager has to expand.
     * It decides whether onStop saves the playlist, whether onRestart reloads it and whether the
     * refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. OK and cancel on that dialog
     * clear it, and it survives recreation through the "ShowingTrackInfo" key.
     */
    boolean showingTrackInfo;

    /**
     * When true and no explicit auto-play index is pending, refreshPlaylistAdapter or
     * onServiceConnected plays track 0 and then clears it.
     */
    private boolean playFirstWhenReady = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action whose action view is expanded to show progress. It stays null until
     * onCreateOptionsMenu finds it, or when that method removes the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshing call that came before the menu existed. onCreateOptionsMenu checks
     * it and starts the progress once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action is kept. It is set from
     * playlistExpandable and restored from the saved state.
     */
    private boolean needRefreshAction;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Also the base of getEventName, which lowercases it to "audio_event".
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views looked up in onCreate; in particular recycler is used
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610505_activity_title);

        // The stub is inflated once with music_controls. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout, which onToolbarSwatchReady later looks up
        // as a LinearLayout under R.id.music_controls. When the stub is not found, this step is
        // skipped.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached on fields, so checkPlayButton and checkPauseButton reuse them
        // instead of searching the view tree again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each transport button is optional; only the ones present in the inflated layout get this
        // activity as their click listener, and onClick tells them apart by id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is not null-checked, so the layout has to provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoCode == -1) {
            appInfoCode = AppInfo.getAppCode(this);
        }
        // Track-info state comes back from the saved bundle. A saved pending item counts as an
        // unfinished track-info request, just like a visible dialog, and that changes the maximum
        // age passed to loadPlaylistFile below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" has to match the one written in onSaveInstanceState, or the
            // remembered failed stream URI is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title text back on screen before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // An "AutoPlayTrack" extra gives an index to play once both the playlist and the service
        // are ready; -1 means none. refreshPlaylistAdapter or onServiceConnected uses it up.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstWhenReady = false;
        // While the playlist manager is already loading or expanding for this activity, no new
        // request is sent; its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio610505_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610505_track_types, R.array.Audio610505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a plain start the saved playlist file is accepted up to 86,400,000 ms (24
                // hours) old. While track info is showing or pending, 0 is passed instead.
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built synchronously from the four parallel
                // string arrays, using the stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio610505/" + "playlist_1051269_823661_610505";
                builder = builder.addTracks(this, R.array.Audio610505_track_files, R.array.Audio610505_track_titles,
                        R.array.Audio610505_track_descriptions, R.array.Audio610505_track_types);
                builder.playlistType = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist owner. The path is the playlist id, which the
                // download-then-play intent sends as PLAYLIST_ID.
                builder.ownerId = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a first create the flags are derived from the resources. On a recreate they were
            // already restored from the bundle above, so they are left as restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610505_track_types, R.array.Audio610505_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh progress; a plain load does not.
            if (Audio610505_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time in startRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme right away; onToolbarSwatchReady repaints them
        // if a swatch colour arrives later.
        applyControlColors(NO_SWATCH);
    }

    /**
     * Works out normalColor and accentColor and then tints every control. Passing NO_SWATCH makes
     * the colour come from the toolbar theme's primary colour. The accent is the theme's secondary
     * colour, with normalColor as its fallback, and equals normalColor when the attribute does not
     * resolve. Icons are tinted with SRC_IN, which keeps each icon's shape and alpha but replaces
     * its colour.
     */
    private void applyControlColors(int toolbarSwatchColor) {
        // NO_SWATCH means no swatch colour is available, so the toolbar theme's text colour is
        // used when the theme defines one.
        if (toolbarSwatchColor == NO_SWATCH) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeAttr));
            }
        } else {
            normalColor = toolbarSwatchColor;
        }
        // The accent starts equal to the normal colour, so with no toolbar theme the shuffle and
        // repeat indicators look the same whether on or off.
        accentColor = normalColor;
        // A theme attribute of 0 means R.attr.toolbar_theme did not resolve, and then the
        // themed-context lookups are skipped.
        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeAttr), normalColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(normalColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(normalColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The two mode indicators start with the accent (off) tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them once the real modes are known.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
        // NO_SWATCH leaves the controls' background unchanged. The text colour is still
        // applied.
        if (toolbarSwatchColor != NO_SWATCH) {
            toolbarColor = toolbarSwatchColor;
            // Works only because onCreate kept the stub layout's own id on the inflated view; when
            // the view is absent, only the colours are updated.
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour goes through applyControlColors, so a NO_SWATCH text colour falls back
        // to the toolbar theme's primary colour.
        applyControlColors(toolbarTextColor);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback source preference is re-read on every start, so a change made elsewhere
        // applies when the user comes back.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // bindRequested blocks a second bindService before onServiceConnected sets serviceBound.
        // onStop unbinds when either flag is set and clears both. The START action and PLAYER_TYPE
        // 0 travel in the binding intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.torlavel.dennycaknan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, which matches the unguarded
        // unbindService in onStop.
        bindService(new Intent("com.torlavel.dennycaknan.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // A null receiver field means it is not registered. onStop unregisters each receiver and
        // nulls its field, so every start registers a fresh one with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavel.dennycaknan.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavel.dennycaknan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // These broadcasts carry the Audio610505-specific action prefix, so other activities'
        // playlist managers do not reach this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from whatever audioService reference is held. The field is not
        // cleared in onStop, so after a restart this uses the earlier service reference until
        // onServiceConnected replaces it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio610505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips the save while the manager is saving or expanding; expansions are requested with
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio610505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background sync, and AsyncTask then skips onPostExecute,
        // so the adapter is not refreshed after the activity has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Mirrors the bindService in onStart. cacheServiceConnection keeps its audioCacheService
        // reference after this.
        unbindService(cacheServiceConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up
        // again. With seekBar null, progressUpdater also stops rescheduling itself.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress and drops a deferred start, so the progress does not
        // reappear when the menu is next created.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Stops a running track-info fetch so its callbacks do not post dialogs to a destroyed
        // activity, then releases the service and item references.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate under the same name. The dialog's scroll
        // offset is only taken from the live view while track info is showing; otherwise no offset
        // is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The manager
     * is given a playlist built without tracks, carrying the id path, the type, the stored modes
     * and the owner, and it is told to save the result to Audio610505_playlist.json. The answer
     * arrives as PLAYLIST_EXPANDED (or ERROR) in PlaylistManagerReceiver, and the refresh progress
     * is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610505_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio610505/" + "playlist_1051269_823661_610505";
        builder.playlistType = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerId = this.getClass().getName();
        // The shared playlist is stored on the manager class before startService sends the EXPAND
        // intent.
        Audio610505_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610505_track_files);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610505_track_titles);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610505_track_descriptions);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610505_track_types);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610505_playlist.json");
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Installs the current playlist in the adapter, creating the adapter the first time, and
     * scrolls back to the saved list position. It then starts a pending auto-play, but only if the
     * service is stopped, or paused on another playlist. For example, with AutoPlayTrack 2 and the
     * service paused on this same playlist, nothing plays, and the index is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610505));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's private store, the same one savePlayerState writes the
        // list index to; it is not the named file that getPrefs returns.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a bound service, the pending auto-play stays set so
        // onServiceConnected can start it later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstWhenReady = false;
        } else if (playFirstWhenReady) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
            playFirstWhenReady = false;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the activity's playlist, hands that playlist to the service
     * from position 0 and sends the play action with the index. Nothing is sent when the adapter
     * has no item at the index or the service is not bound. If it is not bound yet, the same
     * intent is also used to bind, and onServiceConnected then redraws the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is used without a null check here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }


        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.notifyPlaylistChanged(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes updatePlaybackUi treat the title as missing, so the next
            // redraw shows the service's now-playing text for the new track.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes read by getShuffleMode and
     * getRepeatMode. The list index, player state and current track go to the activity's own
     * getPreferences store instead.
     */
    private final static String PREFS_FILE_NAME = "com.torlavel.dennycaknan.AudioActivity";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the activity's playlist, the
     * indicator icon and the stored preference. commit writes synchronously, so the next
     * getRepeatMode reads the new value. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, reshuffling
     * when the mode is SHUFFLE, then updates the indicator and stores the mode with a synchronous
     * commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity playlist or
                // hasSameOrder returns false for the two lists.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF when nothing is stored. valueOf never returns
     * null and throws IllegalArgumentException on an unknown name, so the fallback chain below
     * only runs when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the stored name defaults to SEQUENTIAL and valueOf throws on an
     * unknown name, so the fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, with the playlist's state name and current index when a
     * playlist exists. When no row is fully visible, NO_POSITION (-1) is stored as 0, so an empty
     * list scrolls back to the top.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREFS_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int resId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                String text = "";
                // The share text prefers what the service is playing: "listening to" plus the
                // now-playing title, unless that is the no_track placeholder, followed by the URI
                // when the item is shareable. Without a prepared service it falls back to the
                // playlist's current item, and if that is empty too, the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps its text in the listening_to format, so it is not
                    // wrapped again here.
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appInfoText = AppInfo.getAppName(this, appInfoCode);
                    text = getString(R.string.listening_to, appInfoText);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved first; the playlist that comes back from expansion
                // replaces the adapter content, and refreshPlaylistAdapter scrolls to the saved
                // index.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and isSamePlaylist reports that
        // the service is playing this activity's playlist.
        return  (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting while a rationale dialog, a system permission prompt or the write-settings screen is
     * in front. -1 means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items carry the track index as their id and the action as their group id, as set up in
        // onCreateContextMenu. Id -1 is not one of these items.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = false;
        Intent shareIntent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs two grants. When the app can already write
                    // system settings, it goes straight to the storage-permission step; otherwise
                    // the user is first sent to the write-settings screen, and onActivityResult
                    // (request 50) continues from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares a description of the long-pressed track rather than of the one playing,
                // using the app name when describeItem returns an empty string.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                String appInfoText = AppInfo.getAppName(this, appInfoCode);
                                text = getString(R.string.listening_to, appInfoText);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            result = true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the item and shows the progress dialog 3; onPrepareDialog for that id
            // starts the background fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    result = true;
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PendingIntent that plays this track in AudioService. It carries the index,
            // the playlist id, the manager's action prefix, the title and a second PendingIntent
            // that reloads the saved playlist file. All of it is passed to the cache service along
            // with the download request, either through the bound service or through a DOWNLOAD
            // intent when unbound. Each PendingIntent gets its own request code from
            // RequestCodeGenerator so the two are kept apart.
            case 11: // download then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.torlavel.dennycaknan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_MANAGER_PREFIX", Audio610505_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torlavel.dennycaknan.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio610505_PlaylistManager.createLoadIntent(this, "Audio610505_playlist.json");
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", true);
                                intent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            result = true;
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Queues a plain download with no auto-play, through the bound cache service when
            // available and otherwise with a DOWNLOAD intent.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                            result = true;
                        } else {
                            Intent intent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", false);
                            startService(intent);
                            result = true;
                        }
                    }
                }
                break;
            case 13: // cancel download/reset
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        result = true;
                    }
                }
                break;
            // Both play variants call playTrackAt; the service chooses between the cached file and
            // the stream.
            case 14: // play cached
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case 15: // play streaming
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case 16: // pause
                // Pause and stop only act when the service is on this playlist and the
                // long-pressed row is its current track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.notifyPlaylistChanged(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    result = true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.notifyPlaylistChanged(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    result = true;
                }
                break;
            case 18: // reset progress
                // For the track that is playing, the service also seeks to 0. For any other track
                // only the stored progress is reset, which needs the cache service. Rows are
                // redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.notifyPlaylistChanged(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            result = true;
                        } else {
                            Intent intent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            result = true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, even when its preconditions failed;
        // only id -1 and unknown groups reach super.
        return true;
    }

    /**
     * Stores the pending action before anything else, because the rationale dialog and the
     * permission result read it later. Without permission, the action number itself (1–3) is used
     * as the request code, which onRequestPermissionsResult maps back to a sound type. When the
     * permission is already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int which, int index) {
        pendingPermissionRequest = which;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This which is the dialog button, which shadows the method's
                                // parameter, so the request code is taken from
                                // pendingPermissionRequest instead.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Permission has already been granted
            switch (which) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code. Dismissing with
     * back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50. On
     * the positive button the pending action is kept so onActivityResult can continue with the
     * storage step; every other way out clears it.
     */
    private void requestSettingsPermission(int which, int index) {
        pendingPermissionRequest = which;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlavel.dennycaknan"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }


    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private int startRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Drops every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String extra;
            if ("com.torlavel.dennycaknan.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.torlavel.dennycaknan.extra.STATE");
                // valueOf throws on a missing or unknown STATE extra.
                switch(AudioService.State.valueOf(extra)) {
                    case Stopped:
                        // After onStop the seek bar field is null, so a Stopped broadcast looks it
                        // up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // When stopped, a real track title is blanked while the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        // While paused, the current-time label blinks. stopBlinking stops it for
                        // every other state.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been looked up by
                // updatePlaybackUi or a Stopped broadcast.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torlavel.dennycaknan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torlavel.dennycaknan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is on screen, non-empty text blanks the title, matching the Stopped
                // case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.torlavel.dennycaknan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlavel.dennycaknan.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlavel.dennycaknan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. A load or an expansion replaces the activity's
         * playlist with the manager's shared copy, keeps the stored shuffle and repeat modes and
         * syncs the service. A failed load starts an expansion, and an expansion error stops the
         * refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            boolean play;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playlistMode;
            if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one this activity showed until now; a service with no playlist also
                // qualifies.
                play = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                playlistMode = getShuffleMode();
                Playlist savedPlaylist = Audio610505_PlaylistManager.getSharedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through savePlaylist.
                    savePlaylist();
                    if (play) {
                        // play can only be true when audioService is non-null, so no null check is
                        // needed here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources, which also
                // saves it.
                expandPlaylist();
            } else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED but without saving, since expandPlaylist already asks
                // the manager to save after expanding, and the refresh progress is hidden
                // afterwards.
                play = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                playlistMode = getShuffleMode();
                Playlist savedPlaylist = Audio610505_PlaylistManager.getSharedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavel.dennycaknan.Audio610505.PlaylistManager.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on an unknown status name; of the three error statuses, only
                    // an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Compares against the field playlist, which both callers have already set to
                // newPlaylist. When they do not match and belong to another playlist, the service
                // keeps its own list and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the item is searched in the new list, first by item and then by
                    // URI. For example, if the played item moved from index 4 to index 2, indexOf
                    // returns 2 and that becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the player's state, so the rows show it as playing,
                // paused or stopped.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from the fetch callbacks. It clears the task references at once and then posts to the
     * UI handler to close the progress dialog and open the details dialog. The stream fields are
     * filled only for real metadata, and artist, album and year are blanked because this path has
     * none.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // The platform line separator; two of them leave a blank line between the item
                // title and the stream title.
                String line = System.getProperty("line.separator");
                // A reference comparison with the value that empty() returns, the same value the
                // error paths pass.
                if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                    if (metadata.getStreamTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + line + line + metadata.getStreamTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // An online value of 0 shows offline and any other value online; the listener
                    // and bitrate figures are filled into the format strings one line each.
                    trackInfoShoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                    trackInfoShoutcast += line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Updates the seek bar and current time, then reposts itself 1000 ms later while the service
     * is playing. The chain ends when playback stops, when the seek bar is cleared in onStop or
     * when there is no service. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog toReturn;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                toReturn = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                toReturn = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only has something to stop while a fetch is running; the fetch
                        // callbacks clear metadataTask when they finish.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                toReturn = super.onCreateDialog(id);
                break;
        }
        return toReturn;
    }

    /**
     * The contents of the details dialog. They are kept on fields so onPrepareDialog can fill the
     * dialog again and onSaveInstanceState can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set when dialog 2 is created; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Set to the URI of a stream whose metadata fetch reported an error. volatile makes a write
     * from the fetch callback visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * A stream whose fetch failed last time is not fetched again; its details are shown without
     * metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description is laid
                            // out; an offset applied earlier could be clamped against the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // With no pending item there is nothing to fetch, so the progress dialog removes
                // itself. The removal is posted so it runs after the current show has finished.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams get metadata from MetadataFetchTask. A stream whose last fetch
                // failed skips the fetch and shows only its title and description.
                if (audioItem.type.isLiveStream()) {
                    boolean isNew = isNewHtml(audioItem.uri);
                    if (isNew) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public void onFetchError(String html, int code) {
                                // Only the URI is remembered here; showing the details is left to
                                // the callback's other methods.
                                lastBadHtml = audioItem.uri;
                            }

                            @Override
                            public void onMetadataFetched(ShoutcastMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url) {
                                showTrackInfo(audioItem, ShoutcastMetadata.empty());
                            }

                            @Override
                            public void onCancelled() {
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        metadataTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-stream items read tags with a TrackInfoCallback. Success copies title,
                    // artist, album and year into the dialog fields; an error closes the progress
                    // through Audio610505_TrackInfoError.
                    pendingTrackInfoItem = audioItem; // not necessarily shoutcast
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo trackInfo) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = trackInfo.title;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        @Override
                        public void onError(String url) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new Audio610505_TrackInfoError(Audio610505.this).run();
                                }
                            });
                        }

                        @Override
                        public void onCancelled() {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                        }
                    };
                    // Assets are opened through an AssetFileDescriptor. The playlist folder is put
                    // in front of the URI when it is set, so folder "music" and URI "a.mp3" give
                    // "music/a.mp3", and an empty or null folder leaves "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio610505_TrackInfoError(Audio610505.this).run();
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a stream nor an asset is read from its URI by
                        // TrackInfoTask.
                        TrackInfoTask urlTask = new TrackInfoTask(callback);
                        metadataTask = urlTask;
                        urlTask.execute(audioItem.uri);
                    }
                }
                break;
        }
    }

    /**
     * The item whose details are being fetched. It is saved as a parcelable so the fetch can start
     * again when dialog 3 is shown after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask metadataTask;

    /**
     * Each run flips the current-time label between visible and invisible. stopBlinking stops it
     * and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Without the time view nothing toggles, so blinkVisible keeps its value until the
            // view exists.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE hides
        // the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, the playlist and item exist, the item is not a live
     * stream, and a ringtone is only set on a device with telephony. It then asks
     * SetRingtoneService to set the sound, passing the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows a toast naming the kind of sound.
     */
    private void setSystemSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds share text from an item. With a title, artist, album and year follow in parentheses,
     * skipping missing parts, and a shareable item adds its URI. For example, title "Song", artist
     * "A", album "B" gives "Song (A, B)". Without a title the URI is used alone. A null item, or
     * one with neither title nor URI, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string; an empty one stays
        // empty, so the callers share the app name.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service gets the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message= getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists, the
     * request is only recorded and onCreateOptionsMenu carries it out.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * These views are looked up lazily by the setters below and cached; onStop clears seekBar and
     * titleView so they are found again.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * One toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private AudioService audioService;

    /**
     * When the service connects, the controls are redrawn and blinking starts if this playlist is
     * paused. If the service has no tracks it gets the activity's playlist; if it already holds
     * the same playlist, the activity adopts the service's instance. A pending auto-play index, or
     * playFirstWhenReady, then starts playback without the stopped-or-paused check that
     * refreshPlaylistAdapter makes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {

                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.notifyPlaylistChanged(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's own Playlist object means index and state changes
                        // made by the service show up directly in this activity's list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.notifyPlaylistChanged(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstWhenReady = false;
                } else if (playFirstWhenReady) {
                    playTrackAt(0);
                    playFirstWhenReady = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file, starts merging this activity's
            // own cache file into it, and then starts CacheSyncTask, which needs both the playlist
            // and this service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio610505_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio610505.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    private AudioCacheService audioCacheService;
    private StatusListener cacheStatusListener;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The next visibility the blinker applies to the current-time label; it flips on every blink
     * step.
     */
    private boolean blinkVisible = false;

    /**
     * Looks the seek bar up again on every call, so it also works after onStop cleared it. For
     * this playlist it enables seeking and, once the service is prepared, sets the maximum, title,
     * position and total time and starts progressUpdater if playing. Otherwise every control is
     * reset to the idle look with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the title view has
                // not been looked up or the title is missing or the placeholder.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while the service is still on this playlist; the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayButtonsVisible(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager to read Audio610505_playlist.json if it is no older than
     * maxAgeMillis. PlaylistManagerReceiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.LOAD", null, this, Audio610505_PlaylistManager.class);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610505_playlist.json");
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist to save is handed over as the manager's shared playlist before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610505.PlaylistManager.action.SAVE", null, this, Audio610505_PlaylistManager.class);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610505_playlist.json");
        Audio610505_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns the cached play button, looking it up and caching it on first use.
     */
    private ImageButton checkPlayButton() {
        ImageButton btn = playButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.play);
            playButton = btn;
        }
        return btn;
    }

    private ImageButton checkPauseButton() {
        ImageButton btn = pauseButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.pause);
            pauseButton = btn;
        }
        return btn;
    }

    /**
     * Play and pause are mutually exclusive. The pause button shows only when the caller says
     * playing and the service is on this playlist, so playback of another playlist leaves the play
     * button visible here.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        ImageButton b = checkPlayButton();
        if (b != null) {
            if (isPlaying) {
                b.setVisibility(View.GONE);
            } else {
                b.setVisibility(View.VISIBLE);
            }
        }
        b = checkPauseButton();
        if (b != null) {
            if (isPlaying) {
                b.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the normal tint. Every other mode sets the
     * shuffle icon with the accent tint that marks it as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS ends with the normal tint. OFF and
     * unknown modes show the plain repeat icon in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, which lets the menu paths pass null to
        // setRepeatMode and setShuffleMode without a toast.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String time) {
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_total);
            totalTimeView = tv;
        }
        if (tv != null) {
            tv.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
            currentTimeView = tv;
        }
        if (tv != null) {
            tv.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so the saved state and
        // the placeholder checks still see the latest text.
        statusText = text;
        TextView tv = titleView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.track_title);
            titleView = tv;
        }
        if (tv != null) {
            tv.setText(text);
        }
    }

    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up. Otherwise it stops the
        // blinker and leaves the label visible, whichever blink step it was on.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String path) {
        // Cache file names are resolved through the cache service's getFilePath; without the
        // service, or with a null or empty name, the file counts as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; the background pass reads the playlist and
         * both services through it.
         */
        Audio610505 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold. The rows are
            // redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = ExternalStorage.isReadable();
                boolean storageWritable = ExternalStorage.isWritable();
                // With the audio service known, each tracked item has its cache status checked
                // against the file on disk and against the player. Pinned and downloaded entries
                // are fixed, queued downloads resume when storage is writable, PLAYING or
                // STREAMING marks that are no longer true become STOPPED, and the current item is
                // then marked from the player.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is compared against, so no row here is
                    // treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry whose file is missing, or whose storage cannot be
                                // read, loses its downloaded mark; a pinned entry with its file
                                // present is left as it is.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is confirmed when its file
                                    // exists and reset to NONE when it does not; either way the
                                    // rows are redrawn.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads restart only on writable storage and only for
                                // downloadable items that are not live streams.
                                if (storageWritable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // A playing current item is marked STREAMING or PLAYING, depending on
                            // the service, and a paused one PAUSED. In any other player state the
                            // item is skipped and changed is not set for it.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. The continue statements
                    // skip pinned entries whose file exists and entries that are not DOWNLOADED,
                    // so only real corrections set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The loop stops early once the task is cancelled.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
