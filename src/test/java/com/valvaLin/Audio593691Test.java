/*
 * Drives the Audio593691 screen through ScreenHarness. The tests rely on it for the launched
 * activity, the AudioService, a log of manager intents, and helpers for rows, broadcasts and
 * shares. Taps and menu clicks are checked with h.onlyIntent for the service action each should
 * send. Broadcasts fed in the other direction are checked through the views they change. A new
 * manager is created for each test, and only its onHandleIntent is handed to the harness.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.Arrays;
import java.util.List;

/** The screen with a playlist built at once from its arrays, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio593691Test {
    /**
     * Prefix put before extra and preference names, as in V + "extra.TRACK_INDEX".
     */
    private static final String V = ScreenHarness.V;

    /**
     * The harness gets only this manager's onHandleIntent, so manager work passes through that
     * method.
     */
    private final Audio593691_PlaylistManager manager = Robolectric.buildService(Audio593691_PlaylistManager.class).create().get();
    private ScreenHarness<Audio593691> h;
    private Audio593691 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        // Each test gets a fresh harness, and finish() closes it after every test.
        h = new ScreenHarness<>(Audio593691.class, manager::onHandleIntent);
        activity = h.activity;
        service = h.service;
    }

    @After
    public void finish() {
        h.close();
    }

    @Test
    public void playlistIsBuiltFromTheArraysWithoutItsManager() {
        // An empty log means the playlist was built with no manager intent handled.
        assertEquals(Arrays.asList(), h.handled);
        List<String> titles = h.titles();
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote file", "Live radio"), titles);
        assertEquals("A file on the media server", ((TextView) h.row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rowTapPlaysThatRow() {
        h.row(3).performClick();
        // With the -1 default, a missing TRACK_INDEX fails against row 3 instead of passing as
        // some other index.
        assertEquals(3, h.onlyIntent(service.getPlayAction()).getIntExtra(V + "extra.TRACK_INDEX", -1));
        // Playing a row is expected to enable seeking.
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        activity.findViewById(R.id.play).performClick();
        h.onlyIntent(service.getPlayAction());
        activity.findViewById(R.id.pause).performClick();
        h.onlyIntent(service.getPauseAction());
        activity.findViewById(R.id.next).performClick();
        h.onlyIntent(service.getNextAction());
        activity.findViewById(R.id.prev).performClick();
        h.onlyIntent(service.getPreviousAction());
        shadowOf(activity).clickMenuItem(R.id.stop);
        h.onlyIntent(service.getStopAction());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // From here each broadcast stands for a message from the service, given as action, extra
        // key and value.
        h.broadcast("STATE_CHANGED", "STATE", "Playing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        h.broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Song");
        assertEquals("Song", h.text(R.id.track_title));
        h.broadcast("POSITION_CHANGED", "SEEK_POSITION", 65000);
        // 65000 ms is 65 s, shown as minutes and zero-padded seconds: 1:05.
        assertEquals("1:05", h.text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user drag to 5000 ms changes the time text at once, with no POSITION_CHANGED broadcast
        // needed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals("0:05", h.text(R.id.time_current));
        h.broadcast("STATE_CHANGED", "STATE", "Paused");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersist() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);

        // After the screen is torn down and started again, only persisted state remains, so the
        // checked menu items must come from the saved modes.
        h.controller.pause().stop().destroy();
        h.start();
        assertTrue(h.toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(h.toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsThePlayingOrChosenTrack() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before any track is chosen, the share text is the default line with no title.
        assertEquals("Listening to valvaLin", h.shared());
        h.row(1).performClick();
        // The test runs h.services() between the tap and the share, and only then expects Tone B
        // in the text.
        h.services();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertTrue(h.shared().contains("Tone B"));
        h.contextItem(3, 4);
        // A share from row 3's context menu names that row and adds its URI. The Tone B text above
        // is only checked for the title.
        assertEquals("Listening to Live radio http://localhost:8765/live", h.shared());
    }
}
