/*
 * Runs playback on the main thread: start commands arrive there, and the static hooks post to it
 * through the handler. A track goes through playCurrentItem, which builds a fresh MediaPlayer and
 * prepares it asynchronously. onPrepared starts it, onCompletion advances the playlist and onError
 * drops back to Stopped. setState is the one place that moves the state and keeps the broadcasts,
 * position ticks and notification in step. A PLAY request for a playlist the service lacks waits
 * in the pending fields until onPlaylistLoaded supplies it or the manager reports a failure.
 */
package com.torlavel.dennycaknan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of one Playlist with a MediaPlayer: an asset from the playlist's asset
 * folder, or a URL. Screens bind to it (action START) to read its state, and start it with the
 * actions of getPlayAction(), getPauseAction(), getStopAction(), getPreviousAction() and
 * getNextAction(). A PLAY intent carries the track index; one sent from a PendingIntent after a
 * download also carries the playlist id and a PendingIntent that loads the saved playlist, for
 * when the service does not hold that playlist any more.
 *
 * Every change is sent as a local broadcast (category DEFAULT): STATE_CHANGED with the State name
 * and the player type, POSITION_CHANGED every second while playing, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR. The player state is also kept in Playlist.state, which the
 * PlaylistAdapter shows on the current row. While playing, the service is in the foreground with
 * an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.torlavel.dennycaknan.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.torlavel.dennycaknan.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torlavel.dennycaknan.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.torlavel.dennycaknan.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.torlavel.dennycaknan.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.torlavel.dennycaknan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.torlavel.dennycaknan.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.torlavel.dennycaknan.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.torlavel.dennycaknan.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.torlavel.dennycaknan.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torlavel.dennycaknan.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.torlavel.dennycaknan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.torlavel.dennycaknan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.torlavel.dennycaknan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.torlavel.dennycaknan.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.torlavel.dennycaknan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.torlavel.dennycaknan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torlavel.dennycaknan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.torlavel.dennycaknan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.torlavel.dennycaknan.broadcast.ERROR";

    /** The only player type there is: the MediaPlayer. Sent with STATE_CHANGED. */
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 0;

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * In ms. Used for the first postDelayed in setState and for each repost by positionUpdater.
     */
    private static final long POSITION_UPDATE_INTERVAL = 1000;

    /**
     * The last playlist a playlist manager loaded from its file, kept for a PLAY request that
     * names it by id. Written on the managers' worker threads.
     */
    private static Playlist cachedPlaylist;

    /** The running service, if any, so the static hooks can hand it a loaded playlist. */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms. The screens reset it to 0 before they hand over
     * a playlist or start a track; seekTo() while a track is still preparing stores its position
     * here. It goes back to 0 once the track has started.
     */
    public int startPosition;

    private Playlist playlist;
    /**
     * Starts as Stopped, and only setState writes it after that, so playlist.state and the
     * STATE_CHANGED broadcasts follow every change.
     */
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;
    /** The item the player was given, which stays the same when the playlist is swapped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";

    /** A PLAY request waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 means no pending index. It is reset together with pendingPlaylistId and pendingTitle.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver playlistManagerReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick chain ends by itself once the state leaves Playing. setState also removes
            // queued ticks, so at most one chain runs at a time.
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Called by a playlist manager after it loaded a fresh playlist from its file. The playlist is
     * cached for a later PLAY request with its id, and a request that is already waiting for it
     * is started now.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The class lock guards cachedPlaylist against the managers' worker threads.
        // getCachedPlaylist and onPlaylistExpanded take the same lock as static synchronized code.
        synchronized (AudioService.class) {
            cachedPlaylist = playlist;
        }
        // instance is read once into a local, so an onDestroy clearing it cannot null the
        // reference between the check and the post. The pending request is checked on the main
        // thread, where the pending fields are written.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingRequest();
                }
            });
        }
    }

    /**
     * Called by a playlist manager once a playlist was expanded, with the playlist from before the
     * expansion. A cached copy of that playlist is out of date now and is dropped; the screens
     * hand the expanded playlist to the service themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        synchronized (AudioService.class) {
            // Only the cached copy of this same playlist, as isSamePlaylist decides, is dropped. A
            // cached playlist for another id stays.
            if (playlist != null && cachedPlaylist != null && cachedPlaylist.isSamePlaylist(playlist)) {
                cachedPlaylist = null;
            }
        }
    }

    private static synchronized Playlist getCachedPlaylist(String playlistId) {
        // A null or different id gives null, which handlePlay turns into a load request.
        if (cachedPlaylist != null && playlistId != null && playlistId.equals(cachedPlaylist.id)) {
            return cachedPlaylist;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so the position ticks and the work posted by onPlaylistLoaded run
        // on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before the first notification on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, after the handler and broadcast manager exist, because onPlaylistLoaded may
        // use it from another thread at once.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start playback. The binder is given this service instance, and the
        // screens read its state through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next do nothing without a playlist. Both reset startPosition to 0, so
            // an earlier seek never carries over to the new track.
            if (playlist != null) {
                playlist.previous();
                startPosition = 0;
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                advance(Playlist.AdvanceReason.MANUAL);
            }
        }
        // ACTION_START only brings the service up; a bind does the same without a start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ticks are removed before the player is released, so no tick runs after the player is
        // gone.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        unregisterPlaylistManagerReceiver();
        stopForeground(true);
        // instance is cleared only while it still points here, so a newer service that has already
        // replaced it keeps its entry.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True once the player has a prepared track, that is while playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** True when the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        // An item of any non-asset type counts, including LIVE and PLAYLIST.
        return state != State.Stopped && currentItem != null && !currentItem.isAsset();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without touching the player: the screens also use this to swap in a
     * reloaded or expanded copy of the playlist that is playing. The new playlist gets the
     * player's state; a different playlist that is let go shows no state any more.
     */
    public void setPlaylist(Playlist playlist) {
        // Passing the same playlist again keeps its state. Only a different playlist that is let
        // go is marked Stopped, so its rows stop showing playback.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /**
     * Called after the playlist or its shuffle and repeat settings changed. The playlist gets the
     * player's state again; with autoStart a stopped or paused player starts the current track.
     */
    public void notifyPlaylistChanged(boolean autoStart) {
        if (playlist == null) {
            return;
        }
        playlist.state = state;
        if (autoStart) {
            // Resumes only if the paused track is still the playlist's current one. Otherwise the
            // new current track is prepared from startPosition. Preparing and Playing are left as
            // they are.
            if (state == State.Paused && AudioItem.areEqual(currentItem, playlist.getCurrentItem())) {
                resume();
            } else if (state == State.Stopped || state == State.Paused) {
                playCurrentItem();
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The item being played, paused or prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return state != State.Stopped ? currentItem : null;
    }

    /** The title of the current track, or "" when nothing is playing. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        if (mediaPlayer == null || !isPrepared()) {
            return -1;
        }
        // Asked only while Playing or Paused, the states in which the MediaPlayer is prepared.
        return mediaPlayer.getCurrentPosition();
    }

    /** The track length in ms, or -1 when no track is prepared or the length is unknown. */
    public int getDuration() {
        if (mediaPlayer == null || !isPrepared()) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        // A zero or negative length, as for a stream without a known end, becomes -1.
        return duration > 0 ? duration : -1;
    }

    /** Seeks the prepared track; while a track is preparing, it starts at this position instead. */
    public void seekTo(int position) {
        if (mediaPlayer != null && isPrepared()) {
            mediaPlayer.seekTo(position);
            broadcastPosition();
        } else if (state == State.Preparing) {
            // onPrepared applies this stored position. In Stopped the call is ignored.
            startPosition = position;
        }
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a request that names a different id, or arrives while no playlist is held, switches
        // playlists. A request without an id plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A request from a PendingIntent, for example after a download, for a playlist this
            // service does not hold: the manager's cached playlist is used, or loaded first.
            Playlist cached = getCachedPlaylist(playlistId);
            if (cached == null) {
                requestPlaylist(intent, playlistId, index);
                return;
            }
            // The cached playlist replaces the held one, but the player is not touched until
            // resume or playCurrentItem below.
            setPlaylist(cached);
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // With no index given, the current index is used if it is valid, otherwise the first
            // track: a current index of -1 gives 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // Play on the paused track resumes it where it was.
        if (state == State.Paused && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            playCurrentItem();
        }
    }

    /**
     * Keeps the request and sends the PendingIntent that makes the playlist manager load the saved
     * playlist. onPlaylistLoaded() then starts the request; a manager that cannot load the
     * playlist reports it under its own broadcast prefix, and the request is dropped with an
     * ERROR broadcast.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // A newer request overwrites any earlier pending one, and its receiver is replaced below.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        unregisterPlaylistManagerReceiver();
        if (prefix != null) {
            IntentFilter filter = new IntentFilter();
            // The broadcast names are built from the prefix the request carried, so only that
            // manager's failure broadcasts are heard.
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    unregisterPlaylistManagerReceiver();
                    // The null check keeps a late broadcast from reporting an error for a request
                    // that was already started or already failed.
                    if (pendingPlaylistId != null) {
                        failPendingRequest();
                    }
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent nothing could supply the playlist, so the request fails at once.
        if (loadIntent == null) {
            unregisterPlaylistManagerReceiver();
            failPendingRequest();
            return;
        }
        try {
            // send() only dispatches the intent. The outcome arrives later through
            // onPlaylistLoaded or the receiver.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistManagerReceiver();
            failPendingRequest();
        }
    }

    private void playPendingRequest() {
        if (pendingPlaylistId == null) {
            return;
        }
        // A playlist loaded for another id leaves the request waiting for a matching one.
        Playlist loaded = getCachedPlaylist(pendingPlaylistId);
        if (loaded == null) {
            return;
        }
        int index = pendingTrackIndex;
        // The pending fields are cleared before playing, so a second onPlaylistLoaded cannot start
        // the same request twice.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        unregisterPlaylistManagerReceiver();
        setPlaylist(loaded);
        // A loaded request always starts its track from 0.
        startPosition = 0;
        if (!loaded.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        loaded.setCurrentIndex(index);
        playCurrentItem();
    }

    private void failPendingRequest() {
        String title = pendingTitle;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        // The title comes from the PLAY intent, because the playlist was never loaded. A missing
        // title gives an empty name in the message.
        broadcastError(getString(R.string.error_unable_to_play_track, title != null ? title : ""));
    }

    private void unregisterPlaylistManagerReceiver() {
        // Does nothing when no receiver is registered, so every path may call it.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Prepares the playlist's current item from startPosition. An asset is opened from the
     * playlist's asset folder; anything else is played from its URL.
     */
    private void playCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            // No playlist or no current item stops the service entirely, the same as STOP.
            stop();
            return;
        }
        handler.removeCallbacks(positionUpdater);
        // The old player is released before a new one is created. Its late callbacks are ignored
        // by the player != mediaPlayer checks.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.toString());
        // TRACK_CHANGED goes out before preparing, so the screens update even if the data source
        // then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The path is the playlist folder plus the item uri: folder "songs" with uri
                // "a.mp3" opens "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, so a failing setDataSource does not leave the descriptor
                    // open.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so a seekTo that arrives during preparation is
            // stored in startPosition.
            setState(State.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            broadcastError(getString(R.string.error_unable_to_play_track, item.toString()));
        }
    }

    private void resume() {
        if (mediaPlayer != null && state == State.Paused) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (mediaPlayer != null && state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        startPosition = 0;
        setNowPlayingText("");
        setState(State.Stopped);
        // stopSelf ends the started service. Screens that are still bound keep it alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Moves on in the playlist, which applies its repeat and shuffle modes, and plays the new
     * current item. The end of the playlist stops the player.
     */
    private void advance(Playlist.AdvanceReason reason) {
        startPosition = 0;
        // A false result from next() means there is no track to move to.
        if (playlist.next(reason)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Callbacks from a player that was already replaced or released are ignored.
        if (player != mediaPlayer) {
            return;
        }
        // A seek to 30000 during preparation starts the track 30 s in. A value of 0 plays from the
        // start.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // A completion from an old player, or one that arrives with no playlist held, does
        // nothing.
        if (player != mediaPlayer || playlist == null) {
            return;
        }
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player != mediaPlayer) {
            return true;
        }
        String title = currentItem != null ? currentItem.toString() : "";
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Records the state in the service and its playlist, broadcasts it, runs the position updates
     * while playing and keeps the notification in step.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MEDIA_PLAYER);
        broadcast(intent);

        // Ticks are cleared on every change and restarted only for Playing, so Paused and Stopped
        // freeze the reported position.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            broadcastPosition();
            handler.postDelayed(positionUpdater, POSITION_UPDATE_INTERVAL);
            // Playing keeps the service in the foreground with an ongoing notification, so it can
            // keep running while no screen is open.
            startForeground(R.id.audio_playback_notification, buildNotification(true));
        } else if (newState == State.Stopped) {
            // Stopped removes the notification together with the foreground status.
            stopForeground(true);
        } else {
            // Preparing and paused leave a notification that can be swiped away.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification(false));
        }
    }

    /** Opens the screen the playlist belongs to: the playlist id is that screen's class name. */
    private Notification buildNotification(boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.name != null ? playlist.name : "")
                .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setShowWhen(false);
        // Without an id the notification opens nothing when tapped. SINGLE_TOP reuses the screen
        // when it is already on top. The fixed request code with FLAG_UPDATE_CURRENT keeps a
        // single PendingIntent whose extras are refreshed.
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, R.id.audio_playback_notification, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The -1 reported when no track is prepared is sent as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getCurrentPosition(), 0));
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a listener's filter must list that category
        // to receive it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
