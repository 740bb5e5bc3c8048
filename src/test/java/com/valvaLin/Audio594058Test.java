/*
 * Checks the Audio594058 screen, whose playlist comes through Audio594058_PlaylistManager. The log
 * of handled intents shows the playlist loaded and expanded at launch, saved to a JSON file when
 * the screen stops, and loaded again on relaunch. Controls are checked by the service intent each
 * sends. The views are checked against fed-in STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * POSITION_CHANGED broadcasts. Shuffle and repeat choices are read back both from shared
 * preferences and from the relaunched toolbar menu.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The screen as the launcher starts it, with its manager and AudioService answering it. */
@RunWith(RobolectricTestRunner.class)
public class Audio594058Test {
    private static final String V = ScreenHarness.V;

    private final Audio594058_PlaylistManager manager = Robolectric.buildService(Audio594058_PlaylistManager.class).create().get();
    private ScreenHarness<Audio594058> h;
    private Audio594058 activity;
    private AudioService service;
    private Application app;

    @Before
    public void launch() throws Exception {
        // The current playlist is set through a static method, so it is cleared before every
        // launch and each test starts with no current playlist.
        Audio594058_PlaylistManager.setCurrentPlaylist(null);
        h = new ScreenHarness<>(Audio594058.class, manager::onHandleIntent);
        activity = h.activity;
        service = h.service;
        app = h.app;
    }

    @After
    public void finish() {
        h.close();
    }

    @Test
    public void playlistIsExpandedByItsManagerShownSavedOnStopAndLoadedNextTime() {
        // Launch alone asks the manager to load and then expand, in that order.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.handled);
        List<String> titles = h.titles();
        // The four built-in tracks come first, then the two expanded episodes with Episode 2 ahead
        // of Episode 1.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote file", "Live radio", "Episode 2", "Episode 1"), titles);
        assertEquals("Remote file", ((TextView) h.row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A file on the media server", ((TextView) h.row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());

        File file = app.getFileStreamPath("Audio594058_playlist.json");
        // The file is deleted first, so its return below shows the save happens at stop and not at
        // launch.
        assertTrue(file.delete());
        h.controller.pause().stop();
        // The file is only expected after h.services() has run following the stop.
        h.services();
        assertTrue(file.exists());
        h.controller.destroy();

        // With the server stopped and the screen started again, all six titles are expected back
        // with LOAD and SAVE but no EXPAND in the log.
        h.server.stop();
        h.start();
        activity = h.activity;
        assertEquals(Arrays.asList("LOAD", "SAVE"), h.handled);
        assertEquals(6, h.titles().size());
    }

    @Test
    public void refreshFromTheMenuShowsProgressUntilExpanded() {
        MenuItem refresh = h.toolbarMenu().findItem(R.id.refresh);
        // Selecting refresh returns true and sets an action view as the progress sign. It goes
        // back to null once the second EXPAND has been handled.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        h.services();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), h.handled);
        assertNull(refresh.getActionView());
    }

    @Test
    public void rowTapPlaysThatRowAndMarksIt() {
        h.row(2).performClick();
        assertEquals(2, h.onlyIntent(service.getPlayAction()).getIntExtra(V + "extra.TRACK_INDEX", -1));
        // Preparing is enough to mark the tapped row activated, while row 0, which was not tapped,
        // stays off.
        h.broadcast("STATE_CHANGED", "STATE", "Preparing");
        assertTrue(h.row(2).isActivated());
        assertFalse(h.row(0).isActivated());
    }

    @Test
    public void playPauseStopAndGotoCurrentTrack() {
        activity.findViewById(R.id.play).performClick();
        h.onlyIntent(service.getPlayAction());
        activity.findViewById(R.id.pause).performClick();
        h.onlyIntent(service.getPauseAction());
        shadowOf(activity).clickMenuItem(R.id.stop);
        h.onlyIntent(service.getStopAction());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Awaits AudioService's bodies: the service must hold the playlist the screen handed it. */
    @Test
    public void prevNextSeekReachTheServiceAndTheControlsFollowItsBroadcasts() {
        activity.findViewById(R.id.next).performClick();
        h.onlyIntent(service.getNextAction());
        activity.findViewById(R.id.prev).performClick();
        h.onlyIntent(service.getPreviousAction());

        h.broadcast("STATE_CHANGED", "STATE", "Playing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        h.broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Song");
        assertEquals("Song", h.text(R.id.track_title));
        h.broadcast("POSITION_CHANGED", "SEEK_POSITION", 65000);
        assertEquals("1:05", h.text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals("0:05", h.text(R.id.time_current));

        h.broadcast("STATE_CHANGED", "STATE", "Paused");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 100 ms of main-looper time in Paused, the current time is expected hidden, the
        // first step of its blink.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersist() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Shuffle went on by button and the menu then chose all-track repeat, so the stored pair
        // is SHUFFLE, ALL_TRACKS. Switching shuffle off then gives SEQUENTIAL, ALL_TRACKS.
        assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"), modes());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Arrays.asList("SEQUENTIAL", "ALL_TRACKS"), modes());

        h.controller.pause().stop().destroy();
        h.start();
        // The field is read again from the harness after h.start(), so the later checks reach the
        // relaunched screen.
        activity = h.activity;
        assertTrue(h.toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(h.toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private List<String> modes() {
        // Returns the stored PLAYLIST_MODE and REPEAT_MODE in that order, with null for a key
        // never written. Mode 0 is MODE_PRIVATE.
        android.content.SharedPreferences prefs = app.getSharedPreferences(V + "AudioActivity", 0);
        return Arrays.asList(prefs.getString("PLAYLIST_MODE", null), prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheCurrentOrChosenTrack() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before any row is played, share gives the default line.
        assertEquals("Listening to valvaLin", h.shared());

        h.row(1).performClick();
        h.services();
        shadowOf(activity).clickMenuItem(R.id.share);
        // After a row tap and a run of h.services(), share names the chosen track.
        assertTrue(h.shared().contains("Tone B"));

        h.contextItem(3, 4);
        // The context share for row 3 adds the stream's URI after its title.
        assertEquals("Listening to Live radio http://localhost:8765/live", h.shared());
    }
}
