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
import android.support.v4.view.MenuItemCompat;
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

/**
 * An activity that uses the PlaylistAdapter class to display a playlist that
 * has been defined in the arrays.xml resource file.
 */
public class Audio610509 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the key
     * "material", whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * -1 means the code has not been fetched yet; onCreate fills it once from AppInfo, and both
     * share paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int appCode = -1;

    // Variables for handling permissions.

    private    final static int PERMISSION_TYPE_UNKNOWN = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the runtime permission requests, which use the sound type 1, 2 or 3 as their
     * request code.
     */
    private    final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * permissionType (the context menu group: 1 ringtone, 2 notification, 3 alarm) and
     * permissionIndex (the row position) remember a half-finished set-as-sound request across the
     * permission dialogs. PERMISSION_TYPE_UNKNOWN, -1, means nothing is pending. Neither value is
     * saved in the instance state.
     */
    private    int permissionType = PERMISSION_TYPE_UNKNOWN;
    private    int permissionIndex = PERMISSION_TYPE_UNKNOWN;

    private    PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast.
     */
    private    Toast toast = null;
    /**
     * Both start as a placeholder and are overwritten by applyColors during onCreate; primary
     * tints the play, pause and skip buttons, the status text and an active shuffle or repeat
     * indicator, while secondary tints inactive indicators.
     */
    private    int primaryColor = 0xDFFFFFFF;
    private    int secondaryColor = 0xDFFFFFFF;
    /**
     * Mirrors whatever setTrackTitle last showed; it outlives the title view being cleared in
     * onStop, is saved in the instance state, and is compared with R.string.no_track to decide
     * whether the title may be replaced.
     */
    private    String statusText;
    /**
     * Background colour of the music controls, taken from a toolbar swatch in
     * onToolbarSwatchReady.
     */
    private    int swatchColor;

    // Members used for communicating with the underlying media service.

    private    AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
     * true from the bindService call until onStop. onStart binds only when both are false, so a
     * start while a bind is still pending does not bind twice.
     */
    private    boolean serviceBound = false;
    private    boolean serviceBinding = false;

    // Members for getting or canceling information to/from the media service.

    private    boolean retainingInstance;
    /**
     * Item whose track info is being fetched; non-null means a fetch is pending or running. It is
     * saved as "GettingTrackInfo" so a recreated activity can resume the fetch, and showTrackInfo
     * or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running track-info fetch, or null; onDestroy and the progress dialog's cancel listener
     * cancel it, and a non-null value keeps PlaylistManagerReceiver from starting a second fetch.
     */
    InfoTask infoTask;

    // These variables contain the data shown in the track info dialog.

    volatile String lastBadHtml;
    /**
     * lastBadHtml, above, holds the URI of the last live stream whose metadata fetch returned
     * null, and isNewHtml refuses to fetch that URI again. The trackInfo strings are filled by
     * showTrackInfo, read by onPrepareDialog for dialog 2, and saved in the instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views through it.
     */
    private    View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it. When
     * restored as true, onCreate reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Members for managing menu options.

    private    MenuItem refreshItem;
    /**
     * Records a startRefreshing call made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found, and stopRefreshing clears it.
     */
    private    boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved in
     * the instance state.
     */
    private    boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must go through
     * Audio610509_PlaylistManager to be loaded or expanded, rather than being built directly from
     * the arrays.
     */
    private    boolean playlistExpandable;

    // Member variables used for track selection.

    private    Playlist currentPlaylist;
    /**
     * currentPlaylist, above, is the playlist the list shows; onServiceConnected can swap in the
     * service's instance of the same playlist and PlaylistManagerReceiver can swap in the
     * manager's, and playTrack and the play button push it to the service.
     */
    protected    RecyclerView recycler;
    protected    LinearLayoutManager layoutManager;
    /**
     * Set when the cache connection comes up and null until then; while it is null, cache actions
     * fall back to sending intents to AudioCacheService.
     */
    private    AudioCacheService cacheService;
    private    CacheServiceBinding cacheBinding;
    private    boolean cacheBound; // true if bound to the cache service
    private    int autoPlayTrack = -1; // Track to play when started with the "AutoPlayTrack" extra.
    private    boolean playFirstPending;
    /**
     * Started on each cache-service connection and cancelled in onStop; a cancelled task leaves
     * the list untouched.
     */
    private    CacheSyncTask cacheSyncTask;

    // Members for the context menu and share options.

    private boolean ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled above, gate the ringtone, notification, alarm and share
     * entries of the context menu and the share item of the options menu; onContextItemSelected
     * checks the first four again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Members for UI management.

    private    boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to move
     * results from fetch callbacks back onto it.
     */
    private    final Handler handler = new Handler();
    private    int rotation = -1;

    /**
     * Views looked up lazily by the setters below; onStop clears trackTitle and seekBar so they
     * are found again, and a null seekBar also stops progressUpdater from reposting.
     */
    private    SeekBar seekBar;
    private    TextView timeCurrent;
    private    TextView timeTotal;
    private    TextView trackTitle;
    private    ImageButton playButton;
    private    ImageButton pauseButton;

    // Members for handling Android broadcast intents.  

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers exist only between onStart and onStop; a non-null field means that receiver is
     * currently registered with localBroadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private    PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Define a ServiceConnection object that will either bind to the service
    // or get information such as whether we are playing or not and whether 
    // we're paused or not.

    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        // Runs when the bind from onStart or playTrack completes: it stores the service, refreshes
        // the controls, then reconciles playlists so the service and this activity work on one
        // playlist before any pending autoplay starts.
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service)
        {
            // The binder carries a reference to the service; get() may yield null, which the later
            // null checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so at this point
            // they reflect whatever playlist the service already had.
            updatePlaybackUi();

            // Our initial tap on the music controls may have happened too
            // quickly for us to handle it, so we'll start the blink here
            // if necessary.

            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.State state = 
                        audioService.getState();
                    if (state == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this activity's playlist; a
                // non-empty one is adopted only when it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    boolean isServicePlaylist =
                        (currentPlaylist.isSamePlaylist(servicePlaylist));
                    if (isServicePlaylist)
                    {
                        // Adopting the service's instance means index and state changes made by
                        // the service show directly in this list.
                        currentPlaylist = servicePlaylist;

                        // If the service playlist is the activity's playlist
                        // then just notify the service that the playlist
                        // changed so it can see if the shuffle/repeat values
                        // changed.

                        audioService.startPosition = 0;
                        audioService.notifyPlaylistChanged(false);

                        PlaylistAdapter adapter = 
                            (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // If the service does not have a playlist or if the
                    // service's playlist is empty then set the service
                    // playlist to be the same as the activity playlist.

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.notifyPlaylistChanged(false);
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra; it is played once
                // here and reset to -1 so a later reconnect does not start it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are refreshed from the saved preferences after the playlists have been
            // reconciled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    // Define a ServiceConnection object that will either bind to the service
    // or get information such as download status about the cached file.

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service)
        {
            // Called when the cache bind from onStart completes.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // The cache file is set first, then startMergeAndDelete is given this activity's own
            // cache file name, and a CacheSyncTask is started with this activity attached before
            // execute so doInBackground can read its fields.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio610509_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio610509.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its last reference; only the bound flag and binding are cleared.
            cacheBound = false;
            cacheBinding = null;
        }

    };

    // This controller handles the blinking of the current time indicator.

    private BlinkController blinkController = new BlinkController(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Each run flips timeCurrent between visible and invisible, so consecutive ticks
                // from BlinkController make the current time blink; nothing happens until the view
                // has been looked up.
                if (timeCurrent != null)
                {
                    if (blinkOn)
                    {
                        timeCurrent.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    // This runnable handles updates of the current time and progress indicators.

    private Runnable progressUpdater = new Runnable() {
        @Override
        public    final void run()
        {
            // Reads the service position into the seek bar and time label, then reposts itself
            // after 1000 ms only while the service is playing; it stops on its own after a pause
            // or stop, or once onStop clears seekBar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int current = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected    boolean isDetailActivity() { return false; }

    @Override
    protected    boolean isToolbarEnabled() { return true; }

    @Override
    protected    boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public    String[] getParentClassNamesArray()
    {
        // The parent activities' class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio610509_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
         setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retain references to the broadcast manager for later.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set the application title.

        setToolbarTitle(R.string.Audio610509_activity_title);

        // Use a view stub to defer loading the music controls until they're
        // needed.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated at once here; with NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's. A failed inflation hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live inside the inflated controls, so they can be found only after the stub
        // is inflated; the null checks let the layout omit any of them.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
           button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
           button.setOnClickListener(this);
        }

        // Instantiate the RecyclerView and set the layout manager.

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Get the app code used for the share text.

        if (appCode == -1)
        {
            // Fetched only while appCode still holds its -1 sentinel.
            appCode = AppInfo.getAppCode(this);
        }

        boolean gettingInfo = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Get any saved data from the activity.

            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info fetch was running; gettingInfo then forces a
            // fresh playlist load below, and the fetch itself resumes from PlaylistManagerReceiver
            // once the playlist arrives.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The last status text goes back on the title at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize member variables based on the intent that started us.

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning nothing should autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // Initialize the playlist so we know if the menu should have a
        // "refresh" action or not.

        if (!Audio610509_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio610509_track_types,
                R.array.Audio610509_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is sent to the manager as
                // MAX_AGE_MILLISECS with the load request.
                long maxAge = 86400000;  // One day

                // Reload right away if track info is being shown or fetched.

                if (showingTrackInfo || gettingInfo)
                {
                    // A max age of 0 is sent when the info dialog is up or was being fetched, so
                    // the playlist is not taken from an older file.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // If we're not using auto-expansion, initialize the adapter
                // with a playlist created from the data in the array.xml
                // resource file.

                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);

                playlistBuilder.path =
                    "Audio610509/playlist_1051269_823661_610509";
                
                playlistBuilder = playlistBuilder.addTracks(this,
                    R.array.Audio610509_track_files,
                    R.array.Audio610509_track_titles,
                    R.array.Audio610509_track_descriptions,
                    R.array.Audio610509_track_types);

                playlistBuilder.playlistType = Playlist.Type.AUTOMATIC;

                playlistBuilder.shuffleMode = getShuffleMode();

                playlistBuilder.repeatMode = getRepeatMode(); 
                
                // The owner id is this class's name; the path, type and owner set here match what
                // expandPlaylist builds.
                playlistBuilder.ownerId = getClass().getName();

                currentPlaylist = playlistBuilder.build();

                // On this first call refreshAdapter creates the list adapter.
                refreshAdapter();
            }
        }
        else
        {
            // If the playlist is being loaded or expanded, just allow the
            // refresh button to be displayed. The playlist will be sent back
            // to us by the PlaylistManager.

            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio610509_track_types,
                    R.array.Audio610509_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; if the menu isn't built yet,
            // startRefreshing defers it through startProgressWhenReady.
            if (Audio610509_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = 
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Set up the button colors.

        applyColors(NO_SWATCH);
    }

    /**
     * Sets primaryColor from the toolbar theme when given NO_SWATCH, otherwise from color, then
     * takes secondaryColor from the theme for that primary, or copies primary when there is no
     * toolbar theme, and tints each control the layout provides. For example, color 0xFF2196F3
     * with no toolbar theme gives both colours 0xFF2196F3; NO_SWATCH with no toolbar theme leaves
     * primaryColor at its previous value.
     */
    private    void applyColors(int color)
    {
        // NO_SWATCH means the colors come from the toolbar theme.

        if (color == NO_SWATCH)
        {
            int theme = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttributeResourceId(this,
            R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Use the primary color for the playback buttons.

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN replaces the icon's colour with the tint while keeping its shape.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Use the primary color for the status text.

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        // Use the primary color for the skip buttons.

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Use the secondary color for the shuffle and repeat buttons.

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Use the primary color for the rest of the status text.

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of NO_SWATCH means there is none. The controls' background then stays as it is, but the
     * colors are still applied.
     */
    @Override
    protected    void onToolbarSwatchReady(int swatch, int color)
    {
        // Use the swatch color as the background of the audio controls.

        if (swatch != NO_SWATCH)
        {
            swatchColor = swatch;
            // The controls' root is found by its id; if it is missing, only the colours are
            // applied.
            LinearLayout musicControls = (LinearLayout)
                findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // Apply the selected colors.

        applyColors(color);
    }

    @Override
    protected    void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Bind to the service if we aren't bound or binding already.

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;

            Intent serviceIntent =
                new Intent("com.torlavel.dennycaknan.audio.action.START", null,
                    this, AudioService.class);
            
            serviceIntent.putExtra(
                "com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
            
            bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, and onStop unbinds it on every
        // stop, so the two calls stay paired.
        bindService(new Intent("com.torlavel.dennycaknan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive various broadcasts from the media service.

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter =
                new IntentFilter("com.torlavel.dennycaknan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torlavel.dennycaknan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torlavel.dennycaknan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torlavel.dennycaknan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter =
                new IntentFilter(
                "com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistFilter);
            }
        }

        // Keep the seek bar, times and play / pause buttons up to date.

        updatePlaybackUi();
    }

    @Override
    protected    void onRestart()
    {
        super.onRestart();

        // In case the activity was in the background a long time, update the
        // contents of the playlist if possible.

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio610509_PlaylistManager.getStatus(this);

            // An EXPANDED status starts a new expansion; a SAVED status reloads the file with a
            // one-day age limit (1000 × 24 × 60 × 60 = 86,400,000 ms). Any other status does
            // nothing here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 1000 * 24 * 60 * 60;  // One day
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    protected    void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list scroll position and playlist state are saved each time the screen leaves the
        // foreground, so refreshAdapter can restore the position later.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    public    void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = 
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected    void onStop()
    {
        super.onStop();

        // An auto-expanded playlist is saved when the user leaves the
        // activity.

        if (playlistExpandable)
        {
            // An expandable playlist is written to its file on stop unless the manager is already
            // saving or expanding it.
            if (!Audio610509_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        // The task's loop checks isCancelled and reads the services this method is about to
        // unbind, so it is cancelled first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound or binding to the service, unbind and make sure to reset
        // the serviceBinding flag to false so we bind again the next time
        // we're started.

        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Paired with the unconditional bind in onStart.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            // Nulling each receiver lets the next onStart register it again.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clear the UI view member variables.

        trackTitle = null;
        seekBar = null;

        // Get rid of the refresh indicator.

        stopRefreshing();
    }

    @Override
    protected    void onDestroy()
    {
        // If there is a task to try and update the track info, cancel it.

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clear the pending item for track info purposes.

        pendingItem = null;
        // The destroyed activity keeps no service reference; a new instance gets its own from its
        // bind.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public    void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the pending item for track info purposes.

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save any track information so we can re-display it.

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is up; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            // Save the last vertical position of the track info scroll view
            // if it is being displayed.

            if (trackInfoView != null)
            {
                View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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

        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction",
            needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Builds a playlist with no tracks added, carrying path, type, modes and owner, hands it to
     * Audio610509_PlaylistManager through the static setter, and asks the manager to fill it from
     * the array resources and save it to Audio610509_playlist.json. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which ends the refresh progress started here.
     */
    private    void expandPlaylist()
    {
        // Tell the PlaylistManager to expand the playlist and to save it
        // afterwards.

        Intent managerIntent = new Intent(
            "com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio610509_PlaylistManager.class);

            // Set the playlist that we want PlaylistManager to expand.

            Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
            playlistBuilder.path =
                "Audio610509/playlist_1051269_823661_610509";
            playlistBuilder.playlistType = Playlist.Type.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerId = getClass().getName();
            
            Audio610509_PlaylistManager.setPlaylist(
                playlistBuilder.build());

            // The manager receives the four array resource ids rather than their contents.
            managerIntent.putExtra(
                "com.torlavel.dennycaknan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610509_track_files);
            managerIntent.putExtra(
                "com.torlavel.dennycaknan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610509_track_titles);
            managerIntent.putExtra(
                "com.torlavel.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610509_track_descriptions);
            managerIntent.putExtra(
                "com.torlavel.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610509_track_types);
            managerIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME",
                "Audio610509_playlist.json");
            managerIntent.putExtra(
                "com.torlavel.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(managerIntent);

            startRefreshing();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position saved under "listIndex" by savePreferences, and then starts any pending
     * autoplay.
     */
    private    void refreshAdapter()
    {
        // This routine refreshes the onscreen list of tracks for display
        // purposes.

        if (recycler == null) return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                currentPlaylist, R.layout.audio_list_row_audio610509));
        } else {
            PlaylistAdapter adapter = 
                (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to the list position saved in savePreferences().

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }

        // Start playing a pending track if the service isn't already busy
        // with this playlist.

        if (currentPlaylist != null && audioService != null)
        {
            // A pending track plays only when the service is stopped, or paused on a different
            // playlist; a playing service, or one paused on this playlist, is left alone. For
            // example, with the service paused on this same playlist, isAudioServicePlaylist is
            // true, nothing plays, and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean isAudioServicePlaylist =
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                    !isAudioServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                boolean isAudioServicePlaylist =
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                    !isAudioServicePlaylist))
                {
                    playTrack(0);
                }
            } else {
                // With nothing pending, return before the flag reset below.
                return;
            }

            playFirstPending = false;
        }
    }    
    // Handle a track selection.

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack, which returns if
        // the adapter has no item there.
        if (position < 0) return;

        // Start playing the track.

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects position in currentPlaylist, hands the playlist to the service and sends it a play
     * intent with TRACK_INDEX. Nothing is sent when the adapter has no item at position or the
     * service isn't connected. If not bound, it binds with the same intent so onServiceConnected
     * runs and syncs the UI; otherwise it refreshes the controls directly.
     */
    private void playTrack(int position)
    {
        // Make sure the selected track is still selected.

        if (currentPlaylist != null)
        {
            // The index is set even when the item lookup below fails.
            currentPlaylist.setCurrentIndex(position);
        }
        // Get the selected track.

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        
        AudioItem playingItem = null;
        if (adapter != null)
        {
             playingItem = adapter.getItem(position);
        }
        if (playingItem == null) return;
        
        if (audioService != null)
        {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // it.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.notifyPlaylistChanged(false);

            Intent intent =
                new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", position);
            startService(intent);

            // Now that a new track is starting, clear the cached track title
            // view.

            trackTitle = null;

            // If we aren't bound to the service, bind to it so we get a
            // call to onServiceConnected().

            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding with the play intent itself; BIND_AUTO_CREATE creates the service if
                // needed.
                bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings; savePreferences instead
     * uses this activity's own getPreferences file.
     */
    private    SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.torlavel.dennycaknan.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies mode to the service, the activity playlist, the indicator and the REPEAT_MODE
     * preference in that order, then shows toastMessage when it is non-empty; commit writes
     * synchronously, so getRepeatMode sees the new value at once.
     */
    private    void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // If the service is valid, update the mode there.

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist to indicate a new repeat mode.

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        // Update the repeat mode on the UI.

        updateRepeatIcon(mode);

        // Now update our saved repeat mode preference.

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the given message, if any.

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The activity playlist gets a new shuffle order whenever mode is SHUFFLE. The service's
     * playlist is reshuffled only when there is no currentPlaylist or hasSameOrder reports its
     * order differs from currentPlaylist's.
     */
    private    void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist playlist = null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Generate a new shuffle order when moving to shuffle mode.

                currentPlaylist.shuffle();
            }
        }

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = (currentPlaylist != null ?
                    !playlist.hasSameOrder(currentPlaylist) : true);
                if (reshuffle)
                {
                    playlist.shuffle();
                }
            }
        }

        // Update the shuffle mode on the UI.

        updateShuffleIcon(mode);

        // Now update our saved shuffle mode preference.

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the given message, if any.

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences come first, with OFF as the default name; Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name. The later fallbacks
     * apply only when repeatMode is still null after that step.
     */
    private    Playlist.RepeatMode getRepeatMode()
    {
        // Get the repeat mode from the preferences. If that's not there, we
        // check with the playlist, if there is one, or the service, if there
        // is one. If none of those are set, we default to repeat off.

        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                } 
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored string
     * that isn't a ShuffleMode name makes valueOf throw IllegalArgumentException.
     */
    private    Playlist.ShuffleMode getShuffleMode()
    {
        // Get the shuffle mode from the preferences. If that's not there, we
        // check with the playlist, if there is one, or the service, if there
        // is one. If none of those are set, we default to sequential playback.

        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode playlistMode = null;

        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", 
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (currentPlaylist != null)
            {
                playlistMode = currentPlaylist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    playlistMode = audioService.getShuffleMode();
                }
                else
                {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row (0 when none is, since NO_POSITION is -1), plus the
     * playlist's state name and current index; does nothing before the layout manager exists.
     */
    private    void savePreferences()
    {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (currentPlaylist != null)
                {
                    editor.putString("playerState",
                    currentPlaylist.state.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps or
     * removes the refresh item according to needRefreshAction.
     */
    @Override
    public    boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh menu item if the playlist can be
        // refreshed; otherwise, remove it.

        if (needRefreshAction)
        {
            // refreshItem is captured here; if startRefreshing ran earlier while it was null, the
            // deferred request is replayed now.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public    boolean onPrepareOptionsMenu(Menu menu)
    {
        // Make sure the shuffle menu is set correctly.

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Make sure the repeat menu is set correctly.

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS keeps repeat_mode_off.
                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything left unhandled goes to the superclass.
     */
    @Override
    public    boolean onOptionsItemSelected(MenuItem item)
    {
        // If the event isn't handled here, the superclass version gets it.

        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    // Stop is sent as an intent for the service's own stop action; the bound
                    // instance only supplies the action and class.
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String shareText = "";
                // While the service has a prepared track, the share text comes from its
                // now-playing text and, if shareable, its URI. For example, title "Intro" with a
                // shareable URI gives listening_to formatted with "Intro", a space, then the URI.
                // The no_track placeholder title is never shared.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null &&
                    currentPlaylist.getCurrentIndex() != -1)
                {
                    // Build some text about the current playlist item.

                    shareText = buildNowPlayingText(
                        currentPlaylist.getCurrentItem());
                }
                // If neither source produced text, the app's name is shared instead.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appCode));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the refresh so refreshAdapter can restore it
                // when the expanded playlist arrives.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.repeat_mode_all:
                // Repeat changes from the menu are taken only when a playlist exists; otherwise
                // the item goes to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Display a toast explaining that there is no current track.

                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * True when the service holds this activity's playlist, whatever its play state; UI updates
     * and broadcasts for other playlists are ignored on this basis.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Returns true if the service is playing this activity's playlist.

        if (audioService != null && currentPlaylist != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (currentPlaylist.isSamePlaylist(playlist))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the long-press menu for one row. Each item's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id is the row position, which
     * onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist == null) return;

        // Get the audio item in the list and make sure it's valid.
        // If so, we set context menu title and header.

        if (currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                // A valid row with no item still gets the generic title and the sound and share
                // entries, but no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The various default menu items are handled here.

            if (ringtoneEnabled && hasTelephony())
            {
                // Ringtone is offered only on devices that report a phone type (see hasTelephony).
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, 
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, using the item id as the row
     * position; every listed group returns true, including when its enabled flag is off.
     */
    @Override
    public    boolean onContextItemSelected(MenuItem item)
    {
        // The audio-related menu items are handled here.

        Intent shareIntent;
        AudioItem audioItem;
        
        int position = item.getItemId();
        // An item id of -1 cannot be a row position, so it goes to the superclass.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1 :
                
                if (!ringtoneEnabled) break;
                // Writing system settings needs separate approval; when it is missing,
                // requestWriteSettings remembers the request and offers the system screen, and
                // onActivityResult resumes it.
                if (canWriteSettings())
                {
                    setAsSound(1, position);
                }
                else
                {
                    requestWriteSettings(1, position);
                }
                break;

            case 2 :

                if (!notificationEnabled) break;
                if (canWriteSettings())
                {
                    setAsSound(2, position);
                }
                else
                {
                    requestWriteSettings(2, position);
                }
                break;

            case 3 :

                if (!alarmEnabled) break;
                if (canWriteSettings())
                {
                    setAsSound(3, position);
                }
                else
                {
                    requestWriteSettings(3, position);
                }
                break;

             case 4 :

                 if (!contextShareEnabled) break;
                 shareIntent = null;
                 if (currentPlaylist != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     if (audioItem != null)
                     {
                         // An empty text falls back to the app name, as in the options menu share.
                         String shareText = buildNowPlayingText(audioItem);
                         if (shareText.length() == 0) {
                             shareText = getString(R.string.listening_to,
                                 AppInfo.getAppName(this, appCode));
                         }

                         shareIntent = new Intent(Intent.ACTION_SEND);
                         shareIntent.setType("text/plain");
                         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                     {
                         Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
                     }
                 }
                 else
                 {
                     Toast.makeText(this, R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
                 }

                 if (shareIntent != null)
                 {
                     startActivity(shareIntent);
                 }
                 break;

             case 6:
                 // Show a progress dialog first and then start up the info task
                 // when the dialog has been displayed.

                 if (currentPlaylist != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     if (audioItem != null) 
                     {
                         audioItem.type.isLiveStream();
                         // The item is stored before showDialog(3); onPrepareDialog for dialog 3
                         // reads pendingItem and starts the fetch.
                         pendingItem = audioItem;
                         showDialog(3);
                     }
                 }
                 break;

             case 11:
                 // Download the track and play it when the download is done.

                 if (currentPlaylist != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     // Only downloadable, non-live tracks are fetched and then played; the play
                     // intent names the track index, player type, playlist id and manager prefix,
                     // and carries a PendingIntent for the manager's load request.
                     if (audioItem != null && audioItem.isDownloadable() &&
                         !audioItem.type.isLiveStream())
                     {
                         // Each PendingIntent gets a fresh request code from RequestCodeGenerator;
                         // PendingIntents that differ only in extras would otherwise be treated as
                         // the same one.
                         int requestCode = RequestCodeGenerator.next();
                         String title = audioItem.title;
                         Intent playIntent = new Intent(
                             "com.torlavel.dennycaknan.audio.action.PLAY", null, this,
                             AudioService.class);
                         playIntent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX",
                             position);
                         playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);
                         if (currentPlaylist != null)
                         {
                             playIntent.putExtra("com.torlavel.dennycaknan.extra.PLAYLIST_ID",
                                 currentPlaylist.id);
                         }
                         playIntent.putExtra(
                             "com.torlavel.dennycaknan.extra.PLAYLIST_MANAGER_PREFIX",
                             Audio610509_PlaylistManager.getActionPrefix());
                         if (title != null && !title.isEmpty())
                         {
                             playIntent.putExtra("com.torlavel.dennycaknan.extra.TITLE", title);
                         }
                         // The load intent is built for Audio610509_playlist.json, the file this
                         // activity loads and saves.
                         Intent loadIntent = Audio610509_PlaylistManager.createLoadIntent(
                             this, "Audio610509_playlist.json");
                         playIntent.putExtra(
                             "com.torlavel.dennycaknan.extra.PLAYLIST_LOAD_INTENT",
                             PendingIntent.getService(this,
                                 RequestCodeGenerator.next(), loadIntent, 0));
                         PendingIntent playPendingIntent =
                             PendingIntent.getService(this, requestCode, playIntent, 0);
                         if (playPendingIntent != null)
                         {
                             // A bound cache service is called directly; otherwise the same
                             // request goes to AudioCacheService as a DOWNLOAD intent with the
                             // autoplay extras.
                             if (cacheService != null)
                             {
                                 cacheService.downloadFile(audioItem.uri, false, true,
                                     playPendingIntent);
                             }
                             else
                             {
                                 Intent downloadIntent = new Intent(
                                     "com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD",
                                     null, getApplicationContext(),
                                     AudioCacheService.class);
                                 downloadIntent.putExtra(
                                     "com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                                 downloadIntent.putExtra(
                                     "com.torlavel.dennycaknan.extra.AUTOPLAY", true);
                                 downloadIntent.putExtra(
                                     "com.torlavel.dennycaknan.extra.AUTOPLAY_INTENT",
                                     playPendingIntent);
                                 startService(downloadIntent);
                             }
                             getEventName();
                             getActivityTitleForAnalytics();
                         }
                         else
                         {
                             // Without a PendingIntent nothing is downloaded and a toast reports
                             // it.
                             Toast.makeText(this,
                                 R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                         }
                     }
                 }
                 break;

             case 12:
                 // Download the track without playing it.

                 if (currentPlaylist != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     if (audioItem != null && audioItem.isDownloadable() &&
                         !audioItem.type.isLiveStream())
                     {
                         // The same download, without autoplay.
                         if (cacheService != null)
                         {
                             cacheService.requestDownload(audioItem.uri);
                         }
                         else
                         {
                             Intent downloadIntent = new Intent(
                                 "com.torlavel.dennycaknan.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(),
                                 AudioCacheService.class);
                             downloadIntent.putExtra(
                                 "com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                             downloadIntent.putExtra(
                                 "com.torlavel.dennycaknan.extra.AUTOPLAY", false);
                             startService(downloadIntent);
                         }
                     }
                 }
                 break;

             case 13:
                 // Cancelling needs the bound cache service; with none, nothing happens.
                 if (currentPlaylist != null && cacheService != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     if (audioItem != null)
                     {
                         cacheService.cancelDownload(audioItem.uri);
                     }
                 }
                 break;

             case 14:
             case 15:
                 // Groups 14 and 15 both play the row.
                 playTrack(position);
                 getEventName();
                 getActivityTitleForAnalytics();
                 break;

             case 16:
                 // Pause applies only when the service holds this playlist and position is its
                 // current track; group 17 applies the same rule to stop.
                 if (audioService != null && currentPlaylist != null &&
                     currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                     currentPlaylist.isCurrentIndex(position))
                 {
                     audioService.startPosition = 0;
                     audioService.notifyPlaylistChanged(false);
                     startService(new Intent(audioService.getPauseAction(), null,
                         this, audioService.getClass()));
                 }
                 break;

             case 17:
                 if (audioService != null && currentPlaylist != null &&
                     currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                     currentPlaylist.isCurrentIndex(position))
                 {
                     audioService.startPosition = 0;
                     audioService.notifyPlaylistChanged(false);
                     startService(new Intent(audioService.getStopAction(), null,
                         this, audioService.getClass()));
                 }
                 break;

             case 18:
             {
                 // Rewind the track to its beginning.

                 if (audioService != null && currentPlaylist != null)
                 {
                     // If the row is the service's current track, playback seeks to 0 and the
                     // cache's saved progress is cleared; for other rows only the saved progress
                     // is cleared. Either change redraws the list.
                     boolean changed = false;
                     if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                         currentPlaylist.isCurrentIndex(position))
                     {
                         audioService.startPosition = 0;
                         audioService.notifyPlaylistChanged(false);
                         audioService.seekTo(0);
                         if (cacheService != null)
                         {
                             cacheService.setProgress(
                                 currentPlaylist.getTrackUri(position), 0);
                         }
                         changed = true;
                     }
                     else if (cacheService != null)
                     {
                         cacheService.setProgress(
                             currentPlaylist.getTrackUri(position), 0);
                         changed = true;
                     }
                     if (changed)
                     {
                         RecyclerView.Adapter adapter = recycler.getAdapter();
                         if (adapter != null)
                         {
                             adapter.notifyDataSetChanged();
                         }
                     }
                 }
                 break;
             }

             case 19:
                 // Delete the cached copy of the track.

                 if (currentPlaylist != null)
                 {
                     audioItem = currentPlaylist.getItem(position);
                     if (audioItem != null)
                     {
                         // A bound cache service deletes directly; otherwise a DELETE intent
                         // carries the URI.
                         if (cacheService != null)
                         {
                             cacheService.deleteCachedFile(audioItem.uri);
                         }
                         else
                         {
                             Intent deleteIntent = new Intent(
                                 "com.torlavel.dennycaknan.AudioCache.action.DELETE",
                                 null, getApplicationContext(),
                                 AudioCacheService.class);
                             deleteIntent.putExtra(
                                 "com.torlavel.dennycaknan.extra.FROM_URI", audioItem.uri);
                             startService(deleteIntent);
                         }
                     }
                 }
                 break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Completes a ringtone, notification or alarm request once storage permission is available.
     * Without it, the request is remembered and the permission asked for, using type as the
     * request code so onRequestPermissionsResult can map the answer back; with it, type maps to a
     * RingtoneManager constant and the pending values are cleared.
     */
    private    void setAsSound(int type, int index) {

        // Remember the sound type and item index so we can finish once the
        // user has granted the permission.

        permissionType = type;
        permissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system advises an explanation, a confirm dialog comes first; OK requests
            // the permission, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why the permission is needed and then
                // request it. The user can cancel by doing nothing.

                DialogInterface.OnClickListener promptListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionType is passed as the request code, matching
                                        // the direct request below.
                                        ActivityCompat.requestPermissions(Audio610509.this, new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = PERMISSION_TYPE_UNKNOWN;
                                        permissionIndex = PERMISSION_TYPE_UNKNOWN;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionType = PERMISSION_TYPE_UNKNOWN;
                                permissionIndex = PERMISSION_TYPE_UNKNOWN;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        promptListener, cancelListener);

            } else {

                // Request the permission; the result arrives in
                // onRequestPermissionsResult().

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        // The user has already granted permission.

        switch (type) {
            // Group ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionType = PERMISSION_TYPE_UNKNOWN;
        permissionIndex = PERMISSION_TYPE_UNKNOWN;
    }

    /**
     * Both buttons share clickListener and are told apart by which; dismissing with back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * requestCode is the sound type chosen in setAsSound, and permissionIndex the row. Only a
     * grant with a non-empty result array sets the sound; the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission.
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission.
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission.
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionType = PERMISSION_TYPE_UNKNOWN;
        permissionIndex = PERMISSION_TYPE_UNKNOWN;
    }

    /**
     * Remembers the request and offers to open the system write-settings screen for this package;
     * the result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS (50).
     */
    private void requestWriteSettings(int type, int index) {

        permissionType = type;
        permissionIndex = index;

        // We have to ask the user to open the "Write Settings" activity
        // and grant our app permission.

        DialogInterface.OnClickListener promptListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the system screen at this app's own
                                // entry.
                                intent.setData(
                                        Uri.parse("package:com.torlavel.dennycaknan"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = PERMISSION_TYPE_UNKNOWN;
                                permissionIndex = PERMISSION_TYPE_UNKNOWN;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = PERMISSION_TYPE_UNKNOWN;
                        permissionIndex = PERMISSION_TYPE_UNKNOWN;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                promptListener, cancelListener);
    }

    /**
     * Before Android M (API 23) writing settings needs no runtime approval, so this returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) canWrite = false;
        }

        return canWrite;
    }

    // Returns true if the cached file with the given name exists.

    private    boolean fileExists(String fileName)
    {
        // False with no cache service or a null or empty name; otherwise the cache service
        // resolves the name to a path and the file is checked on disk. CacheSyncTask calls this
        // from its background thread.
        return cacheService != null && fileName != null &&
            fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist state over to the given playlist and
    // hands the playlist to the service.

    private    void syncPlaylist(Playlist playlist)
    {
        // Does nothing without a service or a playlist.
        if (audioService == null || playlist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validate();
            // When the service's playlist doesn't match currentPlaylist, playlist must be the same
            // playlist as the service's or it is not handed over. The index then comes from the
            // service's playlist, or, if that slot doesn't hold the playing item, is found in
            // playlist by item and then by URI; it is applied only when valid.
            if (!servicePlaylist.matches(currentPlaylist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist)) return;

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areEqual(
                    servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        index = playlist.indexOf(playingItem);
                        if (index == -1)
                        {
                            index = playlist.indexOfUri(playingItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index))
                {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied whenever it has a playlist, before playlist
            // replaces it.
            playlist.state = audioService.getState();
        }
        // startPosition is reset to 0 after each hand-over, as at the other places that set the
        // service's playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Reconciles the cache service's record of each track in currentPlaylist with the files on
     * disk and, when the audio service is bound, with what is playing. doInBackground reads the
     * activity's fields off the main thread and returns whether anything changed; onPostExecute
     * then redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio610509 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;

            if (activity.currentPlaylist != null && activity.cacheService != null)
            {
                // Read once per run: whether files may be cached and whether downloads are allowed
                // now.
                boolean cacheFilesOnSDCard =
                    NetworkChecker.canCacheFiles();
                boolean allowDownloads =
                    NetworkChecker.canDownload();

                if (activity.audioService != null)
                {
                    boolean isNowPlaying =
                        activity.currentPlaylist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // For another playlist, a placeholder from AudioItem.empty() is compared
                    // against each track instead of the service's current item.
                    AudioItem currentItem = isNowPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.currentPlaylist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        boolean isNowPlayingItem = item.isSameItem(currentItem);

                        // Only tracks the cache service already tracks have their file state
                        // reconciled; the now-playing status further down is set whether or not
                        // the track is tracked.
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getCacheItem(uri);

                            // A pinned record stays downloaded only while caching is possible and
                            // its file exists.
                            if (cacheItem.pinned)
                            {
                                // Get rid of pinned files that have
                                // been removed from the file system.

                                if (!(cacheFilesOnSDCard &&
                                    activity.fileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded, unpinned record is reaffirmed or reset to NONE
                                // depending on whether its file exists; both paths count as a
                                // change.
                                if (cacheFilesOnSDCard &&
                                    activity.fileExists(cacheItem.fileName))
                                {
                                    // The downloaded file exists, so the item
                                    // is marked as cached.

                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    // The downloaded file is gone, so the
                                    // item is reset.

                                    activity.cacheService.setStatus(uri,
                                        CacheItem.Status.NONE);
                                }

                                cacheChanged = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued tracks are requested when downloads are allowed; a track
                            // marked PLAYING or STREAMING that isn't the one now playing becomes
                            // STOPPED. For example, if track 2 still says PLAYING after playback
                            // moved to track 3, track 2 is set to STOPPED.
                            if (allowDownloads && (status == CacheItem.Status.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.requestDownload(
                                        item.uri);
                                }
                            }
                            else
                                if ((status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) &&
                                (!isNowPlaying || !isNowPlayingItem))
                            {
                                activity.cacheService.setStatus(uri,
                                    CacheItem.Status.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The now-playing track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused.
                        if (isNowPlaying && isNowPlayingItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                 if (activity.audioService.isStreaming())
                                 {
                                     activity.cacheService.setStatus(uri,
                                         CacheItem.Status.STREAMING);
                                 }
                                 else
                                 {
                                     activity.cacheService.setStatus(uri,
                                         CacheItem.Status.PLAYING);
                                 }
                                 cacheChanged = true;
                            } else
                                if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri,
                                    CacheItem.Status.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the file checks run; play states are left as they
                    // are.
                    int itemCount = activity.currentPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getCacheItem(uri);

                            if (cacheItem.pinned)
                            {
                                // Get rid of pinned files that have
                                // been removed from the file system.

                                if (!(cacheFilesOnSDCard &&
                                    activity.fileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (cacheFilesOnSDCard &&
                                    activity.fileExists(cacheItem.fileName))
                                {
                                    // The downloaded file exists, so the item
                                    // is marked as cached.

                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    // The downloaded file is gone, so the
                                    // item is reset.

                                    activity.cacheService.setStatus(uri,
                                        CacheItem.Status.NONE);
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean syncResult = (Boolean) result;

            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && syncResult)
            {
                if (activity.recycler == null) return;

                RecyclerView.Adapter adapter =
                    activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // This BroadcastReceiver receives broadcasts from the AudioService class
    // so that we can update the UI.

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Updates the controls from service broadcasts, but only while the service holds this
         * activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            
            // For STATE_CHANGED, the STATE extra must hold an AudioService.State name, since
            // valueOf throws for a null or unknown name.
            if ("com.torlavel.dennycaknan.broadcast.STATE_CHANGED".equals(action))
            {
                // First, get the state out of the intent.

                String stateName =
                    intent.getStringExtra("com.torlavel.dennycaknan.extra.STATE");

                // Now take care of modifying the onscreen UI if necessary.

                AudioService.State state =
                    AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // resets the position to 0:00.
                    case Preparing :
 
                        if (audioService != null)
                        {
                            String trackText = 
                                audioService.getNowPlayingText();
                            setTrackTitle(trackText);
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position, shows play, stops the blink, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped :
                        if (seekBar == null)
                        {
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole control area, which also restarts
                    // progressUpdater.
                    case Playing :

                        updatePlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();

                        break;

                    // Paused shows play and blinks the current time.
                    case Paused :
                        updatePlayButtons(false);

                        startBlinking();
                        break;

                    default :
                        break;
                }

                // Let the adapter know that the state of the playlist items
                // may have changed.

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ("com.torlavel.dennycaknan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekBar position.

                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPos =
                        intent.getIntExtra("com.torlavel.dennycaknan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else
                if ("com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // First, get the now playing text from the intent extras.

                String text =
                    intent.getStringExtra("com.torlavel.dennycaknan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; real text is blanked while the service is
                // stopped, unless the title already shows the no-track text, in which case the new
                // text is shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.State state = 
                            audioService.getState();
                        if (state == AudioService.State.Stopped)
                        {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }
            else
                if ("com.torlavel.dennycaknan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
                if ("com.torlavel.dennycaknan.broadcast.ERROR".equals(action))
            {
                // Show the error message in place of the track title.

                String errorMsg =
                    intent.getStringExtra("com.torlavel.dennycaknan.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // This BroadcastReceiver receives broadcasts from the SetRingtoneService
    // class.

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.torlavel.dennycaknan.SetRingtoneService.ERROR".equals(action);
            }
        } 

    }

    // This BroadcastReceiver receives broadcasts from the PlaylistManager class
    // so that we can handle a loaded or expanded playlist.

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes playlists the manager has loaded or expanded and makes them current; a failed load
         * starts an expansion instead.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Decided before currentPlaylist is replaced: the service gets the new playlist
                // only if it has none or holds the same playlist as the old one. With no service
                // the flag is false, which also keeps the audioService call below from running.
                boolean updateCurrentPlaylist = true;

                if (audioService == null)
                {
                    updateCurrentPlaylist = false;
                }
                else if (audioService.getPlaylist() != null)
                {
                    updateCurrentPlaylist = 
                        audioService.getPlaylist().isSamePlaylist(
                        currentPlaylist);
                }
                // The saved modes are applied to the loaded playlist, overwriting whatever it
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager hands the playlist over through its static holder, not the intent.
                Playlist playlist = Audio610509_PlaylistManager.getPlaylist();
                
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back with the modes just applied.
                    savePlaylistFile();
                    if (updateCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // An asset's track-info fetch restored before the playlist came starts now.
                    if (pendingItem != null && infoTask == null) showDialog(3);

                    // The controls are refreshed after the new playlist is in place, so
                    // isCurrentPlaylistPlaying compares against it.
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        // A service paused on this playlist restarts the time blink.
                        boolean isNowPlaying = isCurrentPlaylistPlaying();
                        if (isNowPlaying)
                        {
                            AudioService.State state = 
                                audioService.getState();
                            if (state == AudioService.State.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
                if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is expanded from the resources, which
                // also saves it.
                expandPlaylist();
            }
            else
                if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean updateCurrentPlaylist = true;

                if (audioService == null)
                {
                    updateCurrentPlaylist = false;
                }
                else if (audioService.getPlaylist() != null)
                {
                    updateCurrentPlaylist = 
                        audioService.getPlaylist().isSamePlaylist(
                        currentPlaylist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist playlist = Audio610509_PlaylistManager.getPlaylist();
                
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    // Same steps as for a load, without the save, since expandPlaylist asked the
                    // manager to save after expanding.
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    if (pendingItem != null && infoTask == null) showDialog(3);
                }

                // The refresh progress stops even when the manager returned no playlist.
                stopRefreshing();
            }
            else
                if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else
                if ("com.torlavel.dennycaknan.Audio610509.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusMessage = 
                    intent.getStringExtra("com.torlavel.dennycaknan.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING needs action
                // here, ending the refresh progress.
                if (statusMessage != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                        case ERROR_SAVING :
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            stopRefreshing();

                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; only PHONE_TYPE_NONE
     * returns false.
     */
    private    boolean hasTelephony()
    {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return true;

        int phoneType = manager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return false;

        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist and an item at a valid index, not a
     * live stream, and a phone radio for ringtones. Each failure shows a toast and returns;
     * success hands item, folder and type to SetRingtoneService.
     */
    private    void setAsRingtone(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null)
        {
            AudioItem item = null;
            // An out-of-range index leaves item null and shows the could-not-get-item toast.
            if (currentPlaylist.isValidIndex(index))
            {
                item = currentPlaylist.getItem(index); 
            }
            if (item != null)
            {
                // Make sure the ringtone isn't a live item.

                boolean isLive = item.type.isLiveStream();
                if (isLive)
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If this device has no telephony, don't let people try to
                // set it as a ringtone.

                if (!hasTelephony())
                {
                    // Notification and alarm sounds are still allowed without telephony.
                    if (type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The item exists, so we'll build an intent to start the
                // SetRingtoneService.

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra(
                    "com.torlavel.dennycaknan.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra(
                    "com.torlavel.dennycaknan.SetRingtoneService.AUDIO_FOLDER",
                    currentPlaylist.folder);
                ringtoneIntent.putExtra(
                    "com.torlavel.dennycaknan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private    String getRingtoneTypeName(int type) { 

        String typeName = "";

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM	:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE :
                typeName = getString(R.string.ringtone);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    // Builds the "listening to" text for the given item: its title with
    // any artist, album and year in parentheses, followed by the URI for
    // shareable items.

    private    String buildNowPlayingText(AudioItem item)
    {
        // Worked example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)";
        // album alone gives "Intro (Live)"; for a shareable item the URI follows after a space.
        // The result is then wrapped in R.string.listening_to.
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses only when at least one of artist, album or year is
                // present; they are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isShareable())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title the URI alone is used. With neither, the text stays empty and is
                // not wrapped in listening_to, so the callers share the app name.
                String uri = item.uri;
                // With no title, the URI is used alone when it is non-empty.
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress dialog for the fetch; their
        // content is filled in onPrepareDialog, which runs on each showDialog, while this runs
        // once per managed dialog.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // This dialog displays the track information.

                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated with no parent; the AlertDialog supplies the container.
                trackInfoView = 
                    factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Clearing the flag keeps a recreated activity from reopening the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            break;

            case 3:
            {
                // This dialog is shown while the track information is fetched.

                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate: no amount of progress is shown while the fetch runs.
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one; nothing is cleared if no task is running.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For 2 it fills the dialog from the trackInfo fields; for 3 it starts the fetch for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped when the dialog isn't meant to be shown or its view doesn't exist yet.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;

                TextView trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        trackInfoText.setText(trackInfoTitle);
                    }
                    else
                    {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, Shoutcast and description sections share one rule:
                // heading, divider and text are hidden together when the value is null or empty,
                // and shown with the text otherwise.
                View trackLabel = trackInfoView.findViewById(R.id.artist_heading);
                View trackLabelBar = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.GONE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }

                trackLabel = trackInfoView.findViewById(R.id.album_heading);
                trackLabelBar = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.GONE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }

                trackLabel = trackInfoView.findViewById(R.id.year_heading);
                trackLabelBar = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.GONE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }

                // Display the shoutcast information, if it is available.

                trackLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLabelBar = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.GONE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }

                trackLabel = trackInfoView.findViewById(R.id.description_heading);
                trackLabelBar = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null ||
                    trackInfoDescription.length() <= 0)
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.GONE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (trackLabel != null)
                    {
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackLabelBar != null) {
                        trackLabelBar.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved scroll offset is applied after the new text is
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case 3:
                // Copied to a final local so the callbacks below use this item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams use the Shoutcast metadata fetch; other items read their tags
                    // through a track-info task.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive)
                    {
                        // A stream that last returned no metadata, or a null URI, is shown at once
                        // without fetching.
                        if (!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                            break;
                        }

                        pendingItem = item;

                        MetadataFetchTask.Callback listener =
                            new MetadataFetchTask.Callback()
                        {
                            @Override
                            public void onMetadataFetched(ShoutcastMetadata metadata)
                            {
                                // Remember a stream whose metadata couldn't be
                                // read so we don't ask for it again.

                                if (metadata == null)
                                {
                                    // Remembered so isNewHtml skips this URI next time.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        // infoTask is set before execute so a cancel from the progress dialog can
                        // find it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback listener =
                            new TrackInfoCallback()
                            {

                                @Override
                                public void onTrackInfoLoaded(TrackInfo trackInfo)
                                {
                                    // A null result still opens the dialog, with only the item's
                                    // own title and description.
                                    if (trackInfo == null)
                                    {
                                        showTrackInfo(item,
                                            ShoutcastMetadata.empty());
                                    }
                                    else
                                    {
                                        new Audio610509_TrackInfoCallback(Audio610509.this, item).onTrackInfoLoaded(trackInfo);
                                    }
                                }

                                @Override
                                public void onError(String url)
                                {
                                    // The tags could not be read: dialog 3 goes and a toast says so.
                                    infoTask = null;
                                    pendingItem = null;
                                    handler.post(new Audio610509_TrackInfoError(Audio610509.this));
                                }
                            };

                        if (item.isAsset())
                        {
                            // A fetch restored before the playlist has loaded waits for it; the
                            // manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED shows dialog 3 again.
                            if (currentPlaylist == null) break;
                            AssetDescriptorTask task = new AssetDescriptorTask(listener);
                            infoTask = task;

                            try {
                                String filename = item.uri;
                                String path = currentPlaylist.folder;
                                // Asset tracks are opened relative to the playlist folder when one
                                // is set; for example folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                if (path != null && !"".equals(path)) { 
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor trackDescriptor =
                                    getAssets().openFd(filename);
                                task.execute(trackDescriptor);
                            } catch (IOException e) {
                                // On failure the task state is cleared and an empty-metadata
                                // dialog is posted, so the progress dialog is still replaced.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            TrackInfoTask task = new TrackInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed, posted so it happens
                    // after this prepare call returns.
                    if (handler == null) break;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

            break;
        }
    }

    /**
     * False for a null URL or for the last stream whose metadata came back null; true otherwise.
     */
    private    boolean isNewHtml(String url)
    {
        if (url == null) return false;
        if (url.equals(lastBadHtml)) return false;
        return true;
    }

    /**
     * Ends a fetch: clears infoTask and pendingItem at once on the calling thread, then on the
     * main thread replaces dialog 3 with dialog 2 filled from item and metadata. Metadata that is
     * null or the ShoutcastMetadata.empty() instance counts as none.
     */
    void showTrackInfo(AudioItem item,
        ShoutcastMetadata metadata)
    {
        // The info task is finished.

        infoTask = null;
        pendingItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
        @Override
        public final void run()
        {
            // Remove the progress dialog and show the track info dialog.

            removeDialog(3);

            if (metadata != null && metadata != ShoutcastMetadata.empty())
            {
                String newline =
                    System.getProperty("line.separator");

                String streamTitle = metadata.getStreamTitle();
                if (streamTitle.length() > 0)
                {
                    // With a stream title the dialog title becomes the item title, a blank line,
                    // then the stream title.
                    trackInfoTitle = item.title + newline + newline +
                        streamTitle;
                }
                else
                {
                    trackInfoTitle = item.title;
                }

                // The Shoutcast section is built as lines for status, current and unique
                // listeners, peak, maximum and bitrate, joined by the platform line separator,
                // with none after the last line.
                trackInfoShoutcast = "";

                int resId = R.string.metadata_status_offline;
                // Any non-zero online value counts as online.
                if (metadata.online != 0) {
                    resId = R.string.metadata_status_online;
                }
                String status = getString(resId);
                trackInfoShoutcast += status + newline;

                // metadata_current_listeners takes the current and unique listener counts as two
                // format arguments.
                String listeners = getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
                trackInfoShoutcast += listeners + newline;

                listeners = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
                trackInfoShoutcast += listeners + newline;

                listeners = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
                trackInfoShoutcast += listeners + newline;

                String bitrate = getString(R.string.metadata_bitrate,
                    metadata.bitrate);
                trackInfoShoutcast += bitrate;
            }
            else
            {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }

            // Artist, album and year are cleared, so onPrepareDialog hides those sections.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;

            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showDialog(2) runs onPrepareDialog, which reads the fields set just above.
            showDialog(2);
        }
        });
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending,
     * setAsSound continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Finish the setting of the ringtone ONLY if we have a pending
                // permission type and index.
                if (permissionType != PERMISSION_TYPE_UNKNOWN &&
                        permissionIndex != PERMISSION_TYPE_UNKNOWN) {
                    setAsSound(permissionType, permissionIndex);
                }
            } else {
                permissionType = PERMISSION_TYPE_UNKNOWN;
                permissionIndex = PERMISSION_TYPE_UNKNOWN;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // onClick handler for the music control buttons.

    @Override
    public    void onClick(View view)
    {
        // Handles the music control buttons; play, pause and stop reach the service only once it
        // is connected.
        if (view == null) return;

        switch (view.getId())
        {
            case R.id.play:

                // If the service is valid, use it.

                if (audioService != null)
                {
                    // Play hands the playlist to the service and starts the playlist's current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
 
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    int index = (currentPlaylist != null ?
                        currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlavel.dennycaknan.extra.TRACK_INDEX", index);

                    intent.putExtra(
                        "com.torlavel.dennycaknan.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // If the service holds this playlist, skipping goes to it; otherwise only this
                // list's selection moves and the list redraws, without starting playback. Next
                // follows the same rule.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private    void startRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private    void stopRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Helper method to update the seekbar, the times and the play buttons.

    private    void updatePlaybackUi()
    {
        // The seek bar is looked up afresh on each call; without it, for example when the controls
        // did not inflate, nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // First, make sure this activity is playing the service's
        // audio playlist.

        if (audioService != null && isCurrentPlaylistPlaying())
        {
            // While the service holds this playlist the bar is enabled and set from the prepared
            // track's duration and position; -1 from either shows 0:00.
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is refreshed when the view hasn't been looked up (playTrack clears it
                // for a new track) or the status is missing or the no-track text.
                if (trackTitle == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    String trackText = 
                        audioService.getNowPlayingText();
                    setTrackTitle(trackText);
                }
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != - 1)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != - 1)
                {
                    setTotalTime(TimeFormatter.format(totalTime));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Start the progress updates.

                if (audioService.isPlaying())
                {
                    // progressUpdater then keeps the bar moving each second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, 
                        int progress, 
                        boolean fromUser) { 
                        // User drags seek the service only while it holds this playlist; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }                                
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                }
            );

            // Pause shows while the service is playing, play otherwise.
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // For another playlist or no service, the controls reset to an idle no-track state and the
        // list redraws.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load Audio610509_playlist.json no older than maxAgeInMillis;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED with the playlist or PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private    void loadPlaylist(long maxAgeInMillis)
    {
        Intent loadIntent = new Intent(
            "com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.LOAD", null, this,
            Audio610509_PlaylistManager.class);
        loadIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME",
            "Audio610509_playlist.json");
        loadIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            maxAgeInMillis);

        startService(loadIntent);
    }

    private    void savePlaylistFile()
    {
        // Save the playlist to its associated file.

        Intent saveIntent = new Intent(
            "com.torlavel.dennycaknan.Audio610509.PlaylistManager.action.SAVE", null, this,
            Audio610509_PlaylistManager.class);
        saveIntent.putExtra("com.torlavel.dennycaknan.PlaylistManager.extra.FILENAME",
            "Audio610509_playlist.json");

        // The manager reads the playlist to save from its static holder, so it is set before the
        // SAVE request.
        Audio610509_PlaylistManager.setPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private    void updatePlayButtons(boolean isPlaying)
    {
        // The play and pause buttons are mutually exclusive. Only
        // one can be visible at any one time.

        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // isPlaying was forced false above unless the service holds this playlist, so another
        // playlist's playback shows the play button. Each button is looked up once and cached.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with the primary colour; any other mode resets the shuffle
     * icon and tints it with the secondary colour.
     */
    private    void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        switch (mode)
        {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private    void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;

        switch (mode)
        {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private    void showToast(String message) {

        // Null or empty messages are ignored.
        if (message == null || message.length() == 0) return;

        if (toast == null)
        {
            // Made with empty text; the real text is set before each show.
            toast = Toast.makeText(this, "",
                Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private    void setTotalTime(String text)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }

    private    void setCurrentTime(String text)
    {
        // Like setTotalTime, looks the view up lazily and ignores a missing view.
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    private    void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest text.
        statusText = text;

        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }

    private    void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private    void stopBlinking()
    {
        if (blinkController != null)
        {
            // Stopping requires the time view to be known; it is then made visible so a blink
            // stopped mid-cycle doesn't leave it hidden.
            if (timeCurrent != null)
            {
                blinkController.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

}
