package com.valvaLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the tracks of a Playlist with MediaPlayer. A screen binds it (action START), hands it its
 * list with setPlaylist and drives it with the PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and
 * PREVIOUS actions; the service tells the screens what it does through local broadcasts and shows
 * a notification, as a foreground service, while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION = "com.valvaLin.audio.action.";
    private static final String EXTRA = "com.valvaLin.extra.";
    private static final String BROADCAST = "com.valvaLin.broadcast.";
    private static final String CHANNEL = "playback";

    /** The running service, which the PlaylistManagers reach through the static calls. */
    private static volatile AudioService instance;

    /** Mixed case: the STATE extra carries name() and is read back with valueOf. */
    public enum State { Preparing, Stopped, Playing, Paused }

    /** Where the next track that opens starts, in ms; the screens set it to 0 before each play. */
    public int startPosition;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track in the player; null while stopped. */
    private AudioItem item;
    /** The cached copy of the track that plays, or null when it plays from its URL or assets. */
    private String cachedPath;
    private boolean restorePosition = true;
    /** A PLAY that waits for its playlist: the list's id and the track. */
    private String pendingId;
    private int pendingIndex;

    /** A PlaylistManager loaded a fresh playlist from its file (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service != null)
                service.takePlaylist(playlist);
        });
    }

    /** A PlaylistManager expanded a playlist (called on its worker thread); it is taken as a loaded one. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** The list a pending PLAY asked for is played; a newer copy of the list in play replaces it. */
    private void takePlaylist(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingId)) {
            pendingId = null;
            playlist = loaded;
            play(pendingIndex);
        } else if (playlist != null && playlist.isSameAs(loaded) && loaded.lastModified > playlist.lastModified) {
            if (item != null)
                loaded.setCurrentIndex(loaded.indexOf(item));
            playlist = loaded;
        }
    }

    /** Sends the manager's load request that came with a PLAY, if any. */
    private void requestLoad(PendingIntent load) {
        try {
            if (load != null)
                load.send();
        } catch (PendingIntent.CanceledException e) {
            // The manager is gone; the PLAY waits for a list that is loaded otherwise.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                pendingId = id;
                pendingIndex = index;
                requestLoad(intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL))
                open();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                open();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays track index; an index that is no track (a screen with no current track sends -1) plays the current or first one.
     * Resumes the paused track at index unless setRestorePosition(false) came before; else opens it.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        boolean resume = restorePosition && item != null && item.isSame(playlist.getItem(index));
        restorePosition = true;
        if (!resume) {
            playlist.setCurrentIndex(index);
            open();
        } else if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * Prepares the playlist's current track: an asset from assets/folder/uri, a track in the cache
     * (the map AudioCacheService keeps current, which the screens name "audio_cache.dat") from its
     * file there, else its URL.
     */
    private void open() {
        AudioItem next = playlist.getCurrentItem();
        if (next == null)
            return;
        release();
        item = next;
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        cachedPath = cache != null && !item.isAsset() && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        if (cachedPath != null && !new File(cachedPath).exists())
            cachedPath = null;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC))
            open();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        item = null;
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
        if (newState == State.Stopped) {
            stopForeground(true);
            stopSelf();
        } else {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_play).setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText()).build();
            startForeground(1, notification);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public State getState() { return state; }
    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isPreparing() { return state == State.Preparing; }
    /** Plays from a URL rather than from a bundled asset or the cache. */
    public boolean isStreaming() { return item != null && !item.isAsset() && cachedPath == null; }
    /** A prepared track, which has a position and a duration. */
    public boolean hasTrack() { return state == State.Playing || state == State.Paused; }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }
    public int getCurrentPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }
    public AudioItem getCurrentItem() { return item; }
    public String getNowPlayingText() { return item == null ? "" : TextUtils.isEmpty(item.title) ? item.uri : item.title; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    /** false: the next PLAY of the paused track starts it again at startPosition instead of resuming. */
    public void setRestorePosition(boolean restore) { restorePosition = restore; }
}
