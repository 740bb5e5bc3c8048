package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. API skeleton: issue 4 fills in the bodies.
 */
public class AudioService extends Service {

    /** Mixed case: the STATE extra carries name() and is read back with valueOf. */
    public enum State { Preparing, Stopped, Playing, Paused }

    /** Where the next PLAY starts in the track, in ms; the screens set it to 0 before each play. */
    public int startPosition;

    /** A PlaylistManager loaded a fresh playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A PlaylistManager expanded a playlist; the argument is the list before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public State getState() { return State.Stopped; }
    public String getPlayAction() { return null; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getNextAction() { return null; }
    public String getPreviousAction() { return null; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPreparing() { return false; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public void seekTo(int millis) { }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public AudioItem getCurrentItem() { return null; }
    public String getNowPlayingText() { return ""; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRestorePosition(boolean restore) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
