/*
 * Exercises AudioService by handing its onStartCommand the action intents the screens send, then
 * running the main looper and comparing the string extras taken from its local broadcasts. setUp
 * builds a three-track playlist and registers each track's source with ShadowMediaPlayer, so
 * tracks 0, 1 and 2 last 1, 2 and 3 seconds. It then attaches the playlist and registers one
 * receiver that appends every STATE, NOW_PLAYING_TEXT or ERROR_MESSAGE extra to heard. send and
 * idleFor both clear heard first, so each assertion sees only what one command, or one stretch of
 * simulated time, produced.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service driven with the screens' intents; ShadowMediaPlayer knows the tracks as a device would. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * X prefixes every extra key the service reads and broadcasts. Each track's source is URL plus
     * its index plus ".mp3", and ShadowMediaPlayer must be given that same string for preparation
     * to find the media.
     */
    private static final String URL = "http://localhost:8765/track", X = "com.valvaLin.extra.";

    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    private final List<AudioItem> items = new ArrayList<>();
    private final Playlist playlist = new Playlist("Audio594059/playlist_0", items);
    /**
     * Kept in arrival order, so assertions can check that a title comes before "Preparing" and
     * "Playing".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem("t" + i, null, URL + i + ".mp3", AudioItem.Type.REMOTE));
            // track i lasts i+1 seconds
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(1000 * (i + 1), 0));
        }
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction("com.valvaLin.broadcast." + b);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast is checked for all three extras in turn, and each one present is
                // appended.
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                    if (intent.hasExtra(X + extra))
                        heard.add(intent.getStringExtra(X + extra));
            }
        }, filter);
    }

    /**
     * For actions that need no extra beyond the track index.
     */
    private List<String> send(String action, int index) {
        return send(action, index, new Intent());
    }

    private List<String> send(String action, int index, Intent intent) {
        heard.clear();
        // Calls onStartCommand directly with flags 0 and start id 1, as the system would for a
        // started service.
        service.onStartCommand(intent.setAction(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        // Runs the work posted to the main looper, including broadcast delivery and the player
        // callbacks, so heard is complete on return. The returned list is heard itself, so the
        // next send empties it.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    private void idleFor(int millis) {
        heard.clear();
        // Advancing the looper clock is what moves ShadowMediaPlayer's position and fires
        // completion; idleFor(400) leaves a playing track 400 ms in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOfAnIndexPlaysThatTrack() {
        // The title "t1" comes first, then the state changes. The duration of 2000 is 1000 * (1 +
        // 1) from setUp.
        assertEquals(Arrays.asList("t1", "Preparing", "Playing"), send(service.getPlayAction(), 1));
        assertSame(items.get(1), service.getCurrentItem());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying());
        // a screen with no current track sends -1: the current track plays
        send(service.getPauseAction(), 0);
        // With restoring off, playing -1 prepares the current track again instead of resuming it,
        // which is why the title and "Preparing" are heard again.
        service.setRestorePosition(false);
        assertEquals(Arrays.asList("t1", "Preparing", "Playing"), send(service.getPlayAction(), -1));
    }

    @Test
    public void playOfAnotherListLoadsItThenPlaysTheIndex() {
        // With no playlist set, the service can only reach the list through the PendingIntent in
        // the play intent.
        service.setPlaylist(null);
        Intent load = Audio594059_PlaylistManager.createLoadIntent(service, "Audio594059_playlist.json");
        send(service.getPlayAction(), 2, new Intent().putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service is expected to fire that PendingIntent, which Robolectric records as the
        // next started service with the load intent's action.
        assertEquals(load.getAction(), shadowOf(service.getApplication()).getNextStartedService().getAction());
        // Delivering the loaded list and idling lets the deferred play of index 2 go ahead.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(items.get(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeRestartNextPreviousStop() {
        send(service.getPlayAction(), 1);
        idleFor(400);
        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), 0));
        // the play button resumes where the track paused
        assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), 1));
        // Still 400, because no simulated time passed after resuming.
        assertEquals(400, service.getCurrentPosition());
        send(service.getPauseAction(), 0);
        // a row tap restarts it at startPosition
        service.setRestorePosition(false);
        // A start offset of 300 ms, set directly on the field.
        service.startPosition = 300;
        assertEquals(Arrays.asList("t1", "Preparing", "Playing"), send(service.getPlayAction(), 1));
        assertEquals(300, service.getCurrentPosition());

        // From track 1, next moves to t2 and prepares it.
        assertEquals(Arrays.asList("t2", "Preparing", "Playing"), send(service.getNextAction(), 0));
        assertSame(items.get(2), service.getCurrentItem());
        send(service.getPreviousAction(), 0);
        assertSame(items.get(1), service.getCurrentItem());
        // Stop broadcasts only "Stopped" and leaves no current item.
        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), 0));
        assertNull(service.getCurrentItem());
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        send(service.getPlayAction(), 2);
        // 3000 ms is exactly track 2's length of 1000 * 3, so it completes; with OFF and index 2
        // as the last track, only "Stopped" follows.
        idleFor(3000);
        assertEquals(Arrays.asList("Stopped"), heard); // OFF stops after the last track

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        idleFor(3000);
        // ONE_TRACK prepares the same track again on completion.
        assertEquals(Arrays.asList("t2", "Preparing", "Playing"), heard);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, another 3000 ms finishes t2 once more and wraps to index 0.
        idleFor(3000);
        assertSame(items.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        items.get(1).uri = URL + "-missing.mp3";
        // The IOException is tied to the changed source, so setting it fails. Expected: title,
        // "Preparing", then "Stopped" and an error message naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(items.get(1).uri), new IOException("404"));
        assertEquals(Arrays.asList("t1", "Preparing", "Stopped", "Unable to play t1"), send(service.getPlayAction(), 1));
    }
}
