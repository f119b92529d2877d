/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and tracks
 * downloaded copies through a bound AudioCacheService. The playlist comes either straight from
 * array resources or, when Playlist.isExpandable says so, from the Audio610515_PlaylistManager
 * service, which loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop undoes each of those steps, so the two methods must change together. When the player
 * connects, its playlist and the activity's are reconciled and any pending auto-play starts; from
 * then on AudioServiceReceiver keeps the player bar in step with playback. A per-track context
 * menu opens track info dialogs, sets ringtones after permission checks, shares, and downloads,
 * rewinds or deletes cached copies.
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
import android.support.v7.app.AlertDialog;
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

public class Audio610515 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a real swatch color, which then also paints the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle, saved and restored under "StatusText". updatePlayerUi
     * and the broadcast handlers compare it with the no_track string to decide whether the title
     * may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Binding finishes
     * asynchronously, so each use in this class checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheServiceBound;
    /**
     * Used directly for cache actions while bound; when it is null, the context menu actions send
     * intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across restarts and applied after the dialog
     * lays out; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the track info dialog: the title always, the other five as optional
     * sections, where a null or empty value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable, and onCreate treats a restored non-null value as track info still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch behind the progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy, and cleared whenever a fetch finishes either way.
     */
    InfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not fetched again; onPrepareDialog shows empty
     * metadata for it. Marked volatile so a value written on another thread becomes visible to the
     * main thread. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources make Playlist.isExpandable report true; then the list is
     * loaded, expanded and saved through the playlist manager service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are available;
     * refreshPlaylistAdapter and onServiceConnected clear it after use.
     */
    private boolean needsAutoPlay;
    /**
     * Set while the activity hands over a retained instance for a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only while needRefreshAction is set; it stays null until the
     * options menu is built.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested while refreshItem did not exist yet, so that
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable playlists and
     * saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; the OK button and cancel clear
     * it. A restored true value makes onCreate load an expandable playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. When the service already plays the same playlist, this
     * field is replaced by the service's own object, so both sides work on one list with one
     * current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it from AppInfo, and the
     * share actions pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * A pending ringtone request: the code (1 ringtone, 2 notification sound, 3 alarm sound) and
     * the track position. -1 in either means nothing is pending; the callbacks that end a request
     * put both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * Read from PodcastPreferences again on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private Toast toast = null;
    /**
     * ARGB color ints; both start as white with alpha 0xDF until applyColorTheme replaces them.
     * textColor tints the main controls and the active mode icons, iconColor the inactive shuffle
     * and repeat icons.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once the player connection is up; serviceBinding marks a bindService
     * call still in flight. onStart skips binding while either is set, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The first four flags each gate one context menu entry and the action behind it;
     * shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once, as soon
     * as playlist and service are both ready, then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player binding requested in onStart or playTrack, reconciles the two playlists
     * and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service behind a reference whose get() can yield null, which
            // is why the steps below check audioService again.
            Audio610515.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio610515.this.serviceBound = true;
            // Refreshes the player bar first, so it reflects the service's state even when the
            // reconciliation below plays nothing.
            Audio610515.this.updatePlayerUi();
            // A paused service playing this same list makes the elapsed time blink, as the Paused
            // broadcast does.
            if (Audio610515.this.audioService != null && Audio610515.this.isPlayingPlaylist()
                    && Audio610515.this.audioService.getState() == AudioService.State.Paused) {
                Audio610515.this.startBlinking();
            }

            // Reconciliation needs both sides; without a local playlist yet,
            // PlaylistManagerReceiver hands the list to the service once it arrives.
            if (Audio610515.this.playlist != null && Audio610515.this.audioService != null) {
                Playlist servicePlaylist = Audio610515.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // An equal list already in the service wins: the activity adopts the service's
                    // object, so the service's current track and state are kept, and the adapter
                    // is pointed at it.
                    if (Audio610515.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio610515.this.playlist = servicePlaylist;
                        // Handing over or adopting a playlist resets startPosition to 0 and turns
                        // auto start off, as the other hand-overs in this class do.
                        Audio610515.this.audioService.startPosition = 0;
                        Audio610515.this.audioService.notifyPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio610515.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so it takes the activity's list instead.
                    Audio610515.this.audioService.setPlaylist(Audio610515.this.playlist);
                    Audio610515.this.audioService.startPosition = 0;
                    Audio610515.this.audioService.notifyPlaylistChanged(false);
                }

                // An explicit track from the intent wins over needsAutoPlay; both are cleared so a
                // later reconnect does not start playback again.
                if (Audio610515.this.autoPlayTrack >= 0) {
                    Audio610515.this.playTrack(Audio610515.this.autoPlayTrack);
                    Audio610515.this.autoPlayTrack = -1;
                    Audio610515.this.needsAutoPlay = false;
                } else if (Audio610515.this.needsAutoPlay) {
                    Audio610515.this.playTrack(0);
                    Audio610515.this.needsAutoPlay = false;
                }
            }

            // Shows the stored shuffle and repeat modes on the indicator buttons.
            Audio610515.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept.
            Audio610515.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache binding that onStart requests on every start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio610515.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio610515.this.cacheServiceBound = true;
            // The cache file is set and the merge-and-delete of "Audio610515_cache.dat" is started
            // before the sync task begins reading cache records.
            Audio610515.this.cacheService.setCacheFile("audio_cache.dat");
            Audio610515.this.cacheService.startMergeAndDelete("Audio610515_cache.dat");
            // A new task per connection; owner must be set before execute because doInBackground
            // and onPostExecute reach the activity only through it.
            Audio610515.this.cacheTask = new CacheSyncTask();
            Audio610515.this.cacheTask.owner = Audio610515.this;
            Audio610515.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio610515.this.cacheServiceBound = false;
            Audio610515.this.cacheBinding = null;
        }
    };
    /**
     * Each run flips the current time text between visible and invisible, so it blinks for as long
     * as the controller keeps calling it; stopBlinking makes it visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio610515.this.currentTimeView != null) {
                if (Audio610515.this.blinkVisible) {
                    Audio610515.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio610515.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio610515.this.blinkVisible = !Audio610515.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text once, then schedules itself again 1000 ms later, but only
     * while the service reports playing. Once paused or stopped the chain ends, and updatePlayerUi
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio610515.this.audioService != null) {
                if (Audio610515.this.seekBar != null) {
                    int position = Audio610515.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still receives -1 while the
                    // text shows "0:00".
                    if (position != -1) {
                        Audio610515.this.seekBar.setProgress(position);
                        Audio610515.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio610515.this.seekBar.setProgress(position);
                        Audio610515.this.setCurrentTime("0:00");
                    }

                    if (Audio610515.this.audioService.isPlaying()) {
                        Audio610515.this.seekBar.postDelayed(Audio610515.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return Audio610515.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio610515_activity_title);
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
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar and list, restores saved state, then either builds the playlist at
     * once or asks the playlist manager for it. Services are bound later in onStart, so the first
     * auto-play waits for onServiceConnected or for the playlist broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers all three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio610515_activity_title);
        // When the stub exists it is replaced by the music_controls layout; the lookups below
        // tolerate any control that is absent.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated controls' id from their own layout.
            // onToolbarSwatchReady looks the controls up by that id.
            stub.setInflatedId(View.NO_ID);
            // Hides the stub when inflating gives no view.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when no reference is cached yet; updatePlayPauseButtons uses
        // the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Each remaining control is optional; only those present get this activity as click
        // listener, and onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required: it is used without a null check here and in several
        // methods below.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once; a value already set is kept.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppCode(this);
        }

        // True when track info was shown or being fetched before the restart.
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; the keys here must stay identical to the ones
        // used there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as pending, so an expandable playlist is
            // loaded below with a maximum age of 0.
            if (this.gettingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.needsAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list to PlaylistManagerReceiver.
        if (!Audio610515_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio610515_track_types, R.array.Audio610515_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age in milliseconds: 86400000, that is 24 hours, normally, and 0 when
                // track info was showing or pending before the restart.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built here from the four track arrays and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path as in expandPlaylist; the two must agree.
                builder.path = "Audio610515/playlist_1051269_823661_610515";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio610515_track_files,
                        R.array.Audio610515_track_titles, R.array.Audio610515_track_descriptions,
                        R.array.Audio610515_track_types);
                tracks.playlistType = Playlist.Type.AUTOMATIC;
                // Modes come from the stored preferences, not from the resources.
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                // The owner id is this class's name.
                tracks.ownerId = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after a restart the restored values
            // stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610515_track_types, R.array.Audio610515_track_files);
            }

            // During an expansion the refresh animation is requested; while the menu is not built
            // yet, startRefreshAnimation only records the request for onCreateOptionsMenu.
            if (Audio610515_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // STREAM_MUSIC makes the volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is stored only when a display is returned.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // NO_SWATCH tells applyColorTheme to take its colors from the toolbar theme.
        this.applyColorTheme(NO_SWATCH);
    }

    /**
     * NO_SWATCH is taken as a marker, not a color. With NO_SWATCH, the text color becomes the
     * contrast color of the toolbar theme background; any other value is used as given. The
     * shuffle and repeat icon color is derived from the text color when the theme attribute
     * exists, and equals the text color otherwise.
     */
    private void applyColorTheme(int color) {
        if (color == NO_SWATCH) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // themeId 0 means the toolbar theme attribute is not set, so the previous textColor
            // stays.
            if (themeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.textColor = color;
        }

        this.iconColor = this.textColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.textColor);
        }

        // SRC_IN replaces each icon's color with the filter color while keeping the icon's alpha,
        // so icons of any color take the tint.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with iconColor; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to textColor.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * NO_SWATCH leaves the controls background unchanged. The title color goes to
     * applyColorTheme, where NO_SWATCH again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != NO_SWATCH) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(titleColor);
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * serviceBinding prevents a second bindService while the first is still pending.
     * BIND_AUTO_CREATE makes binding also create the service. Each receiver is registered once here
     * and removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start, so a change made elsewhere while this screen was stopped is
        // picked up.
        this.playbackSource = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The PLAYER_TYPE extra rides on the bind intent, which the service receives in onBind
            // rather than in onStartCommand.
            Intent intent = new Intent("com.torlavel.dennycaknan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag; onStop unbinds it
        // unconditionally, so these two calls stay paired.
        this.bindService(new Intent("com.torlavel.dennycaknan.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;
        // A receiver is created and registered only when none is held; onStop unregisters each one
        // and nulls it, so the next onStart registers it again.
        if (this.audioServiceReceiver == null) {
            // These five actions are the only player broadcasts AudioServiceReceiver receives.
            filter = new IntentFilter("com.torlavel.dennycaknan.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavel.dennycaknan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavel.dennycaknan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws the bar with the service reference held right now; onServiceConnected draws it
        // again once a new binding arrives.
        this.updatePlayerUi();
    }

    /**
     * Returning from the background with an expandable list: an EXPANDED status restarts the
     * expansion, a SAVED status loads the saved file with a 24 hour maximum age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio610515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Stores the scroll position, player state and current index before the screen can be
        // left.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio610515_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // cancel(true) may interrupt the background work; the loop also checks isCancelled
            // between tracks, and a cancelled task skips onPostExecute.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // player is unbound only while bound or binding.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.unbindService(this.cacheConnection);

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlayerUi look them up again, and a null
        // trackTitleView also lets it rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the refresh animation and clears any request for one still waiting on the menu.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch and forgets the pending item before the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so onCreate reads null otherwise.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the track resources, save it to
        // "Audio610515_playlist.json" afterwards and announce PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio610515_PlaylistManager.class);
        // The list handed over through the manager's static slot has no tracks, only path, type,
        // modes and owner; the resource ids sent below name the arrays for the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio610515/playlist_1051269_823661_610515";
        builder.playlistType = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerId = this.getClass().getName();
        Audio610515_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610515_track_files);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610515_track_titles);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610515_track_descriptions);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610515_track_types);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610515_playlist.json");
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh animation runs until the expanded or error broadcast stops it.
        this.startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Binds this.playlist to the list view, restores the saved scroll position and then starts
        // a pending auto-play when the service is connected. Called whenever the playlist object
        // is replaced.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click, context menu and track
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio610515));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll position stored by savePlaylistPosition in this activity's own preferences; 0
        // when nothing was stored.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist == null || this.audioService == null) {
            return;
        }

        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||: playback starts when the service is stopped, or when it is
            // paused on a different list. Paused on this list, nothing starts, so the paused track
            // is left as it is.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }

            // Cleared even when nothing was started, so the request is used only once.
            this.autoPlayTrack = -1;
        } else {
            if (!this.needsAutoPlay) {
                return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }

        this.needsAutoPlay = false;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        Audio610515.getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set before the checks below, so it changes even when nothing ends up
            // playing.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter lookup doubles as a range check: without an item there is no playback.
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (this.audioService == null) {
            return;
        }

        // Before each play request the service gets the activity's list, with its start position
        // reset to 0.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.notifyPlaylistChanged(false);
        // The play action goes out as a started-service command carrying the track index.
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Nulling the title view lets updatePlayerUi write the new track's title.
        this.trackTitleView = null;
        // Not bound yet: binds with the same intent, and onServiceConnected refreshes the UI when
        // the binding arrives.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updatePlayerUi();
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file, so every screen that opens this name reads the same stored
        // shuffle and repeat modes.
        return this.getSharedPreferences("com.torlavel.dennycaknan.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the local list, the indicator and the "REPEAT_MODE"
        // preference, in that order; commit writes the preference before returning.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Only the indicator button passes a message; the menu passes null and shows no toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switches shuffle on both the local list and the service's list, updates the indicator
        // and stores the mode under "PLAYLIST_MODE".
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports a different order; a list with the same order keeps the order just made
                // above.
                boolean needsShuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is turned back into the enum; a name that is not a RepeatMode constant
        // makes valueOf throw IllegalArgumentException. Example: nothing stored gives "OFF" and so
        // OFF. valueOf never returns null, so the fallbacks below run only when preferences are
        // null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the key "PLAYLIST_MODE", giving SEQUENTIAL when
        // nothing is stored.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (this.layoutManager == null) {
            return;
        }

        // -1 comes back when no row is fully visible, for example with an empty list; 0 is stored
        // then.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // Player state and current index are stored only when a playlist exists.
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.state.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The refresh item exists only while needRefreshAction is set. If a refresh started before the
     * menu existed, its animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked shuffle and repeat entries follow the
        // stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkedId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode not listed below check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before the list is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio610515.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a prepared player, the text is its now-playing line formatted into
                // listening_to, unless that line equals no_track, followed by the current URI when
                // that item is shareable. Example: now playing "Song" with a shareable URI u gives
                // listening_to("Song"), a space, then u.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to formatted with the app name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Reported as not handled, so the item also reaches the superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service exists and holds the same playlist as the activity; UI
        // updates from service broadcasts and the prev/next commands depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track position and its group id names the action;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry (group 6) appears only for an existing item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs a phone.
        if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored and the progress dialog (id 3) shown; onPrepareDialog
                    // reads the stored item and starts the fetch.
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1: {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. When system
                // settings cannot be written yet, the write settings step runs first and
                // onActivityResult continues with the storage permission; otherwise the storage
                // step runs now.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, position);
                    } else {
                        this.ensureWriteSettingsPermission(1, position);
                    }
                }

                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, position);
                    } else {
                        this.ensureWriteSettingsPermission(2, position);
                    }
                }

                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, position);
                    } else {
                        this.ensureWriteSettingsPermission(3, position);
                    }
                }

                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    // Shares one track: its text from getNowPlayingText, or listening_to with the
                    // app name when that is empty; an absent item or playlist gives a toast
                    // instead.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }

                break;
            }
            // Downloads the track and plays it when done. The play intent carries the track index,
            // the playlist id, the manager's action prefix and a pending intent that reloads
            // "Audio610515_playlist.json". Each pending intent gets its own request code from
            // RequestCodeGenerator.next(). Extras are not part of PendingIntent identity, so a reused
            // code would return an earlier intent with its old extras.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.torlavel.dennycaknan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_ID", this.playlist.id);
                        }

                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_MANAGER_PREFIX", Audio610515_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torlavel.dennycaknan.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio610515_PlaylistManager.createLoadIntent(this, "Audio610515_playlist.json");
                        playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same URI, the autoplay flag and the
                            // play pending intent.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            Audio610515.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Queues a download of the track without playing it afterwards.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.torlavel.dennycaknan.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancelling needs the bound service; there is no intent route for it.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case 14: {
                // Groups 14 and 15 both play the track at this position.
                this.playTrack(position);
                Audio610515.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(position);
                Audio610515.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when this list is in the service and the position is its
                // current track; the service's start position is reset first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.notifyPlaylistChanged(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.notifyPlaylistChanged(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    // Rewind: the current track seeks to 0 and its stored progress is reset; any
                    // other track only has its stored progress reset, which needs the cache
                    // service. The list is redrawn when something changed.
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.notifyPlaylistChanged(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                // Deletes the cached copy, directly when bound or through a DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.torlavel.dennycaknan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Stores the pending request so the dialog callbacks, onActivityResult and
     * onRequestPermissionsResult can finish it. Request codes 1, 2 and 3 map to the platform
     * ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same mapping used in
     * onRequestPermissionsResult. Both fields go back to -1 however the request ends.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = position;
        // When the permission is already granted, the switch below starts the ringtone at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is made only after the user
            // confirms the dialog; the stored code and position wait for
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request uses the stored code, because the method parameter is
                            // not captured here.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio610515.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio610515.this.permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio610515.this.permissionRequestCode = -1;
                                Audio610515.this.permissionRequestArg = -1;
                                break;
                            }
                            default: {
                                Audio610515.this.permissionRequestCode = -1;
                                Audio610515.this.permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio610515.this.permissionRequestCode = -1;
                        Audio610515.this.permissionRequestArg = -1;
                    }
                });
                return;
            }

            // The result arrives in onRequestPermissionsResult with the same code, 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1: {
                this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // with back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only PERMISSION_GRANTED counts as granted. The track position comes from permissionRequestArg,
     * stored before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset after every result, including denials and codes passed to the superclass.
        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
    }

    private void ensureWriteSettingsPermission(int requestCode, int position) {
        // Stores the request, then asks the user to confirm before opening the system screen for
        // this app's write settings permission. That screen returns to onActivityResult with
        // request code 50, which checks again and continues.
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torlavel.dennycaknan"));
                        Audio610515.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio610515.this.permissionRequestCode = -1;
                        Audio610515.this.permissionRequestArg = -1;
                        break;
                    }
                    default: {
                        Audio610515.this.permissionRequestCode = -1;
                        Audio610515.this.permissionRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio610515.this.permissionRequestCode = -1;
                Audio610515.this.permissionRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) this permission is granted at install, so the answer is
        // true; from then on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Called when metadata arrives, possibly off the main thread. The fetch state is cleared
        // at once, and the dialog work is posted to the handler: the progress dialog is removed
        // before the info dialog shows the freshly filled fields with the scroll reset.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio610515.this.removeDialog(3);
                    Audio610515.this.fillTrackInfo(item, metadata);
                    Audio610515.this.trackInfoScrollY = 0;
                    Audio610515.this.showingTrackInfo = true;
                    Audio610515.this.showDialog(2);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so onPrepareDialog shows empty metadata for it instead of
        // fetching.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog, while
     * onPrepareDialog fills it before every show. Id 2 is the track info dialog, id 3 the
     * indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // saved as showing.
                        Audio610515.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio610515.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task running,
                        // cancelling changes nothing here.
                        if (Audio610515.this.trackInfoTask != null) {
                            Audio610515.this.trackInfoTask.cancel(true);
                            Audio610515.this.trackInfoTask = null;
                            Audio610515.this.gettingTrackItem = null;
                            Audio610515.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 gets five optional sections after the title; each shows its heading, line and
        // text only for a non-empty value. Example: year "" hides the year heading, line and text.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll offset is posted so it applies after the dialog's layout; only
                    // the description section restores it.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio610515.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3: the fetch starts when the dialog is prepared, for the item stored by the
            // context menu or restored in onCreate.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched unless its URI equals lastBadHtml; for that URI,
                    // and for a null one, empty metadata is shown straight away.
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        // Success goes to showTrackInfo; failure is handed to
                        // Audio610515_MetadataCallback together with this item.
                        MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadataFetched(ShoutcastMetadata metadata) {
                                Audio610515.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onFetchError(String html, int code) {
                                new Audio610515_MetadataCallback(Audio610515.this, item).onFetchError(html, code);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        // Stored so cancelling the progress dialog or onDestroy can stop it.
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                this.gettingTrackItem = item;
                // For files and assets the tags are read; both the loaded and the error callbacks
                // clear the fetch state before anything else.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo info) {
                        Audio610515.this.trackInfoTask = null;
                        Audio610515.this.gettingTrackItem = null;
                        if (Audio610515.this.handler != null) {
                            Audio610515.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio610515.this.removeDialog(3);
                                    // The tag title wins when non-empty; otherwise the playlist
                                    // title is used.
                                    Audio610515.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    Audio610515.this.trackInfoAlbum = info.album;
                                    Audio610515.this.trackInfoArtist = info.artist;
                                    Audio610515.this.trackInfoYear = info.year;
                                    // An empty value hides the stream section, which only live
                                    // streams fill.
                                    Audio610515.this.trackInfoShoutcast = "";
                                    Audio610515.this.trackInfoDescription = item.description;
                                    Audio610515.this.trackInfoScrollY = 0;
                                    Audio610515.this.showingTrackInfo = true;
                                    Audio610515.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String url) {
                        // The tags could not be read: dialog 3 goes and a toast says so.
                        Audio610515.this.trackInfoTask = null;
                        Audio610515.this.gettingTrackItem = null;
                        Audio610515.this.handler.post(new Audio610515_TrackInfoError(Audio610515.this));
                    }
                };
                // Assets are opened from the app package, with the playlist folder in front.
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            // Fall back to the basic info the item itself carries.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio610515.this.removeDialog(3);
                                    Audio610515.this.fillTrackInfo(item, null);
                                    Audio610515.this.trackInfoScrollY = 0;
                                    Audio610515.this.showingTrackInfo = true;
                                    Audio610515.this.showDialog(2);
                                }
                            });
                        }
                    }

                    return;
                }

                // Other items are read by TrackInfoTask from their URI.
                TrackInfoTask infoTask = new TrackInfoTask(listener);
                this.trackInfoTask = infoTask;
                infoTask.execute(item.uri);
                return;
            }

            // No item to fetch: the progress dialog is removed in a posted runnable, after
            // preparation returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio610515.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen. Its result code is not used: the
        // permission is checked again, and if granted the stored request continues with the
        // storage step; if not, the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
                    this.ensureStoragePermission(this.permissionRequestCode, this.permissionRequestArg);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager counts as having a phone. A phone type of
     * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startSetRingtone(int position, int ringtoneType) {
        // The checks run in order and each failure shows a toast and stops: storage mounted, a
        // playlist, a valid position, not a live stream, and a phone when the ringtone itself is
        // set.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // The menu already hides the ringtone entry without a phone; this check also covers
        // requests that reach here from the permission results.
        if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the ringtone type; its outcome
        // is broadcast as RINGTONE_SET or ERROR.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Turns the platform ringtone type into its display name: TYPE_RINGTONE is ringtone,
     * TYPE_NOTIFICATION notification sound, TYPE_ALARM alarm sound. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    return this.getString(R.string.ringtone);
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    return this.getString(R.string.notification_sound);
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        }

        return this.getString(R.string.alarm_sound);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then " "
     * and the uri when it is shareable. The whole text is wrapped in the listening_to string.
     * Without a title the uri alone is used, and without either the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear only when at least one of artist, album or year is set, joined by
                // ", " in that order. Example: album "B" and year "2001" without artist give "Song
                // (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used; an empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the activity's list to the service and plays its current index, or 0 without
        // a list; the player type extra matches the bind intent in onStart.
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio610515.getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }

        if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }

            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }

        if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }

            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }

        if (id == R.id.prev) {
            // While the service plays another list, prev and next only move this list's current
            // index and redraw the list; otherwise the command goes to the service.
            if (!this.isPlayingPlaylist()) {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
        }

        if (id == R.id.next) {
            if (!this.isPlayingPlaylist()) {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }

        if (id != R.id.indicator_repeat) {
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step toasting its
        // message.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the animation; with no item yet the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // Also drops a remembered request, so a later menu creation does not start the animation.
        this.startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on each call because onStop drops it; without one in the
        // layout nothing is updated.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        // Active branch: the service plays this list. The bar's maximum is the track duration, in
        // the same units as the positions set on it.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten when the view was dropped, when there is no status, or
                // when it still says no_track; otherwise a status set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                // The progress chain starts only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list is in the service;
                    // setProgress calls from the updater and from broadcasts do not seek.
                    if (fromUser && Audio610515.this.audioService != null) {
                        if (Audio610515.this.isPlayingPlaylist()) {
                            Audio610515.this.audioService.seekTo(progress);
                        }

                        Audio610515.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        // Inactive branch: the bar, both times and the buttons reset, the title shows no_track,
        // blinking stops and the list is redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAge) {
        // Sends the maximum age with the LOAD request; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the second makes PlaylistManagerReceiver call expandPlaylist.
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.LOAD", null, this, Audio610515_PlaylistManager.class);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610515_playlist.json");
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The list is published through the manager's static slot before the SAVE request is sent;
        // PLAYLIST_SAVED or ERROR reports back.
        Intent intent = new Intent("com.torlavel.dennycaknan.Audio610515.PlaylistManager.action.SAVE", null, this, Audio610515_PlaylistManager.class);
        intent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME", "Audio610515_playlist.json");
        Audio610515_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list; when both buttons exist, exactly one of them
        // is visible.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the icon with textColor; SEQUENTIAL and any other value restore the icon
        // and use iconColor.
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses its own icon; ONE_TRACK and ALL_TRACKS end up tinted with textColor, OFF
        // and anything else with iconColor.
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Views are cached after the first lookup, here and in setCurrentTime; an absent view is
        // skipped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even without a view, so it can be saved and compared later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Leaves the time visible, whichever phase the blink stopped in.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Metadata other than the shared empty object adds the stream title under the item title
        // after two line breaks, plus a five-line summary: online status, current and unique
        // listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Tag fields are cleared so values from a previous track are not shown.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Looks the seek bar up again when onStop dropped it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping its current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When the service holds a list other than the activity's old one, it keeps its
                // own unless it is the same playlist as the new one; then its current track is
                // located in the new list.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched by equality, then by URI. Example: index 3
                    // now points elsewhere, the item is found at 5, so the new list's current
                    // index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.state = this.audioService.getState();
            }

            // Once past the checks above, the hand-over happens whether or not the service had a
            // list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavel.dennycaknan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results to this activity; registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: true when a service exists and has no
                // list or the same list as the activity's old one.
                boolean serviceUsesPlaylist = true;
                if (Audio610515.this.audioService == null
                        || Audio610515.this.audioService.getPlaylist() != null
                        && !Audio610515.this.audioService.getPlaylist().isSamePlaylist(Audio610515.this.playlist)) {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio610515.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio610515.this.getShuffleMode();
                Playlist loaded = Audio610515_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes override those saved with the loaded list.
                    Audio610515.this.playlist = loaded;
                    Audio610515.this.playlist.repeatMode = repeatMode;
                    Audio610515.this.playlist.shuffleMode = shuffleMode;
                    Audio610515.this.syncServicePlaylist(Audio610515.this.playlist);
                    Audio610515.this.refreshPlaylistAdapter();
                    Audio610515.this.updateModeIndicators();
                    Audio610515.this.savePlaylist();
                    // A service that was on the old list is switched to the new object.
                    if (serviceUsesPlaylist) {
                        Audio610515.this.audioService.setPlaylist(Audio610515.this.playlist);
                        Audio610515.this.audioService.startPosition = 0;
                    }

                    Audio610515.this.updatePlayerUi();
                    if (Audio610515.this.audioService != null && Audio610515.this.isPlayingPlaylist()
                            && Audio610515.this.audioService.getState() == AudioService.State.Paused) {
                        Audio610515.this.startBlinking();
                    }
                }

                return;
            }

            // No saved list: it is rebuilt from the resources.
            if ("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio610515.this.expandPlaylist();
                return;
            }

            // Same hand-over as after loading, without saving or refreshing the player bar; the
            // refresh animation stops either way.
            if ("com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (Audio610515.this.audioService == null
                        || Audio610515.this.audioService.getPlaylist() != null
                        && !Audio610515.this.audioService.getPlaylist().isSamePlaylist(Audio610515.this.playlist)) {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio610515.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio610515.this.getShuffleMode();
                Playlist expanded = Audio610515_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio610515.this.playlist = expanded;
                    Audio610515.this.playlist.repeatMode = repeatMode;
                    Audio610515.this.playlist.shuffleMode = shuffleMode;
                    Audio610515.this.syncServicePlaylist(Audio610515.this.playlist);
                    Audio610515.this.refreshPlaylistAdapter();
                    Audio610515.this.updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        Audio610515.this.audioService.setPlaylist(Audio610515.this.playlist);
                        Audio610515.this.audioService.startPosition = 0;
                    }
                }

                Audio610515.this.stopRefreshAnimation();
                return;
            }

            if (!"com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavel.dennycaknan.Audio610515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything here, stopping the refresh animation.
                String status = intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio610515.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring every one of them unless the service plays
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio610515.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.torlavel.dennycaknan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torlavel.dennycaknan.extra.STATE");
                // The STATE extra names an AudioService.State constant.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button and the new title at once, and the time
                    // restarts from 0:00.
                    case Preparing: {
                        if (Audio610515.this.audioService != null) {
                            Audio610515.this.setTrackTitle(Audio610515.this.audioService.getNowPlayingText());
                        }

                        Audio610515.this.updatePlayPauseButtons(true);
                        Audio610515.this.stopBlinking();
                        if (Audio610515.this.seekBar != null) {
                            Audio610515.this.seekBar.setProgress(0);
                        }

                        Audio610515.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio610515.this.resetProgress();
                        Audio610515.this.updatePlayPauseButtons(false);
                        Audio610515.this.stopBlinking();
                        // Stopped blanks the title, unless it already says no_track.
                        if (Audio610515.this.statusText != null
                                && !Audio610515.this.statusText.equals(Audio610515.this.getString(R.string.no_track))) {
                            Audio610515.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole bar, which also restarts the progress chain.
                        Audio610515.this.updatePlayerUi();
                        Audio610515.this.updatePlayPauseButtons(true);
                        Audio610515.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio610515.this.updatePlayPauseButtons(false);
                        Audio610515.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio610515.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio610515.this.seekBar != null) {
                    // SEEK_POSITION reads as 0 when absent.
                    int position = intent.getIntExtra("com.torlavel.dennycaknan.extra.SEEK_POSITION", 0);
                    Audio610515.this.seekBar.setProgress(position);
                    Audio610515.this.setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torlavel.dennycaknan.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a title other than no_track is
                // blanked.
                if (text != null && text.length() != 0) {
                    if (Audio610515.this.audioService != null && Audio610515.this.audioService.getState() == AudioService.State.Stopped
                            && Audio610515.this.statusText != null
                            && !Audio610515.this.statusText.equals(Audio610515.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio610515.this.getString(R.string.no_track);
                }

                Audio610515.this.setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED is not acted on here; ERROR shows its message as the title when one is
            // given.
            if (!"com.torlavel.dennycaknan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavel.dennycaknan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio610515.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this list's tracks with the files on disk and with playback,
     * off the main thread, then redraws the list when any record changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reaches the activity's playlist and services only through
         * it.
         */
        Audio610515 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = this.owner.playlist;
            boolean changed = false;
            if (list != null && this.owner.cacheService != null) {
                // The network checks are made once per run.
                boolean cacheUsable = NetworkChecker.canCacheFiles();
                boolean downloadAllowed = NetworkChecker.canDownload();
                if (this.owner.audioService != null) {
                    boolean playingThis = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // currentItem is the playing item only when the service plays this list;
                    // otherwise AudioItem.empty() is compared.
                    AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cached = this.owner.cacheService.getCacheItem(uri);
                                // A pinned record loses its downloaded mark when caching is
                                // unusable or its file is gone.
                                if (cached.pinned) {
                                    if (!(cacheUsable && this.owner.isCachedFilePresent(cached.fileName))) {
                                        this.owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheUsable && this.owner.isCachedFilePresent(cached.fileName)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cached.status;
                                // Queued downloadable, non-live tracks are requested again when
                                // downloads are allowed.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (playingThis && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playback marks are left alone.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cached = this.owner.cacheService.getCacheItem(uri);
                                if (cached.pinned) {
                                    if (cacheUsable && this.owner.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }

                                    this.owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && this.owner.isCachedFilePresent(cached.fileName)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
