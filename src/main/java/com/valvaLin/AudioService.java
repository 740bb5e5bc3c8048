package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. For now only the members the PlaylistManagers and the Playlist
 * model use.
 */
public class AudioService extends Service {

    /** Mixed case: the STATE extra carries name() and is read back with valueOf. */
    public enum State { Preparing, Stopped, Playing, Paused }

    /** A PlaylistManager loaded a fresh playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A PlaylistManager expanded a playlist; the argument is the list before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
