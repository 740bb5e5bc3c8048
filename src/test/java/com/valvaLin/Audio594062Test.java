/*
 * Exercises the Audio594062 screen with both its playlist manager and a playing AudioService. The
 * manager's log and the saved playlist file cover loading, expanding, saving on stop and reloading
 * on restart. h.serveAudio() lets the service act on control intents, so the tests can compare its
 * state, current item and position with the views. The two HTTP tracks get different durations so
 * their total times can be told apart. No activity is kept in a field, and every view lookup goes
 * through h.activity.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The screen as the launcher starts it; its manager and AudioService (fed its intents) answer it. */
@RunWith(RobolectricTestRunner.class)
public class Audio594062Test {
    /**
     * The same strings are registered with the shadow player and expected back as the current
     * item's uri and in share text.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3", LIVE = "http://localhost:8765/live";

    private final Audio594062_PlaylistManager manager = Robolectric.buildService(Audio594062_PlaylistManager.class).create().get();
    private ScreenHarness<Audio594062> h;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        // Clears the static current playlist, so every launch starts the manager from nothing.
        Audio594062_PlaylistManager.setCurrentPlaylist(null);
        // 90000 ms gives the 1:30 total time checked after a row tap, and 600000 ms gives the
        // radio stream ten minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(600000, 0));
        h = new ScreenHarness<>(Audio594062.class, manager::onHandleIntent);
        service = h.service;
    }

    @After
    public void finish() {
        h.close();
    }


    /**
     * Reads h.activity on every call, so the helper follows whatever activity the harness holds
     * after a restart.
     */
    private int visibility(int id) {
        return h.activity.findViewById(id).getVisibility();
    }

    @Test
    public void playlistIsExpandedByItsManagerShownWithTheAdSavedOnStopAndReloadedOnRestart() {
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.handled);
        List<String> titles = h.titles();
        assertEquals(Arrays.asList("First tone", "Second tone", "Server file", "Radio stream", "Episode 2", "Episode 1"), titles);
        assertEquals("Server file", ((TextView) h.row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) h.activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());

        File file = h.app.getFileStreamPath("Audio594062_playlist.json");
        assertTrue(file.delete());
        h.controller.pause().stop();
        h.services();
        assertTrue(file.exists());

        h.server.stop();
        // The log is cleared by hand, so after restart it holds only that pass: LOAD then SAVE,
        // with no EXPAND while the server is stopped.
        h.handled.clear();
        h.controller.restart();
        h.services();
        assertEquals(Arrays.asList("LOAD", "SAVE"), h.handled);
        // Episode 1 is still last, so the reloaded list keeps the expanded order.
        assertEquals("Episode 1", h.titles().get(5));
    }

    @Test
    public void refreshFromTheMenuShowsProgressUntilExpanded() {
        MenuItem refresh = h.toolbarMenu().findItem(R.id.refresh);
        assertTrue(h.activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        h.services();
        // Refresh adds a second EXPAND after the launch's, and the progress view is removed once
        // it is handled.
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), h.handled);
        assertNull(refresh.getActionView());
    }

    @Test
    public void rowTapPlaysThatRowAndTheControlsShowIt() {
        h.row(2).performClick();
        h.serveAudio();
        // The service's current item is the tapped row's URI, the same string registered in
        // launch().
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals("Server file", h.text(R.id.track_title));
        // 1:30 is the 90000 ms duration registered for REMOTE.
        assertEquals("1:30", h.text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void playPauseNextPreviousSeekAndStopDriveTheServiceAndTheControlsFollow() {
        h.row(2).performClick();
        h.serveAudio();
        h.activity.findViewById(R.id.pause).performClick();
        h.serveAudio();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        h.activity.findViewById(R.id.play).performClick();
        h.serveAudio();
        assertEquals(AudioService.State.Playing, service.getState());

        h.activity.findViewById(R.id.next).performClick();
        h.serveAudio();
        // Next from row 2 moves to row 3, Radio stream, and previous returns to row 2.
        assertEquals("Radio stream", h.text(R.id.track_title));
        h.activity.findViewById(R.id.prev).performClick();
        h.serveAudio();
        assertEquals("Server file", h.text(R.id.track_title));

        SeekBar seekBar = h.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(getMainLooper()).idle();
        // A user seek to 30000 ms reaches the service exactly once the main looper idles, and the
        // text then reads 0:30.
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", h.text(R.id.time_current));

        shadowOf(h.activity).clickMenuItem(R.id.stop);
        h.serveAudio();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stop resets the shown time to 0:00 and brings play back.
        assertEquals("0:00", h.text(R.id.time_current));

        shadowOf(h.activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // the paused time blinks until the screen stops
        h.activity.findViewById(R.id.play).performClick();
        h.serveAudio();
        h.activity.findViewById(R.id.pause).performClick();
        h.serveAudio();
        h.controller.pause().stop();
        // Both 500 ms steps find the time shown, so no hiding happens once the screen has stopped
        // while paused.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersist() {
        h.activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        h.activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(h.activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(h.activity).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences prefs = h.app.getSharedPreferences(ScreenHarness.V + "AudioActivity", 0);
        assertEquals("SEQUENTIAL ALL_TRACKS", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        h.controller.pause().stop().destroy();
        h.start();
        assertTrue(h.toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(h.toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsThePlayingOrChosenTrack() {
        shadowOf(h.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to valvaLin", h.shared());

        h.row(2).performClick();
        h.serveAudio();
        shadowOf(h.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Server file " + REMOTE, h.shared());

        // The context share for row 4, Episode 2, uses the screen's share group and adds the
        // episode's details and URI to the text.
        h.contextItem(4, Audio594062.MENU_GROUP_SHARE);
        assertEquals("Listening to Episode 2 (Stub Host, Stub Show, 2003) http://localhost:8765/ep2.mp3", h.shared());
    }
}
