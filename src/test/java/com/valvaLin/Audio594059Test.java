/*
 * Runs the Audio594059 screen with an AudioService that plays tracks through the shadow media
 * player. After h.serveAudio(), the tests read the service's own state, track text, position and
 * repeat mode rather than only the intents sent. The playlist is built from arrays with no manager
 * intents. The two HTTP tracks get media info so the shadow player can load them. The views are
 * then checked against what the service reports.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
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

import java.util.Arrays;
import java.util.List;

/** The screen as the launcher starts it; AudioService gets what the screen starts and plays it. */
@RunWith(RobolectricTestRunner.class)
public class Audio594059Test {
    private final Audio594059_PlaylistManager manager = Robolectric.buildService(Audio594059_PlaylistManager.class).create().get();
    private ScreenHarness<Audio594059> h;
    private Audio594059 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        // Each HTTP track gets a 60000 ms duration and a 0 ms preparation delay. The two tones are
        // not in this list.
        for (String file : new String[] {"remote.mp3", "live"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/" + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        h = new ScreenHarness<>(Audio594059.class, manager::onHandleIntent);
        activity = h.activity;
        service = h.service;
    }

    @After
    public void finish() {
        h.close();
    }


    /**
     * Joins the state and the now-playing text, so one check such as "Playing Remote file" covers
     * both.
     */
    private String playing() {
        return service.getState() + " " + service.getNowPlayingText();
    }

    @Test
    public void playlistIsBuiltAtOnceFromItsArraysAndShownWithTheAd() {
        // No manager intents are logged, because this playlist comes straight from its arrays.
        assertEquals(Arrays.asList(), h.handled);
        List<String> titles = h.titles();
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote file", "Live radio"), titles);
        assertEquals("A live stream", ((TextView) h.row(3).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rowTapPlaysThatRowAndTheControlsAndSeekFollowTheService() {
        h.row(2).performClick();
        h.serveAudio();
        // Once h.serveAudio() has run, the service reports Playing with the tapped row's title.
        assertEquals("Playing Remote file", playing());
        assertEquals("Remote file", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(h.row(2).isActivated());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // The main looper is idled before the position is read, so work posted by the seek has
        // run.
        shadowOf(getMainLooper()).idle();
        // Integer division maps any position from 5000 to 5999 ms to 5, so small drift after the
        // seek still passes.
        assertEquals(5, service.getCurrentPosition() / 1000);
        assertEquals("0:05", h.text(R.id.time_current));
    }

    @Test
    public void playPauseNextPreviousStopAndGotoCurrentTrackDriveTheService() {
        h.row(2).performClick();
        h.serveAudio();
        activity.findViewById(R.id.pause).performClick();
        h.serveAudio();
        assertEquals("Paused Remote file", playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        h.serveAudio();
        assertEquals("Playing Remote file", playing());
        activity.findViewById(R.id.next).performClick();
        h.serveAudio();
        // Next from row 2 lands on row 3, Live radio, and previous goes back to row 2.
        assertEquals("Playing Live radio", playing());
        activity.findViewById(R.id.prev).performClick();
        h.serveAudio();
        assertEquals("Playing Remote file", playing());
        shadowOf(activity).clickMenuItem(R.id.stop);
        h.serveAudio();
        // After stop, the service is Stopped, play shows again and the current time is reset to
        // 0:00.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", h.text(R.id.time_current));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatSwitchByButtonAndMenuAndPersist() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The second press gives all-track repeat, and the service holds the same mode, so the
        // button reaches the service as well as the screen.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences prefs = h.app.getSharedPreferences(ScreenHarness.V + "AudioActivity", 0);
        // The menu choices overwrite the button's, so the stored pair is SEQUENTIAL with
        // ONE_TRACK.
        assertEquals("SEQUENTIAL ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));

        h.controller.pause().stop().destroy();
        h.start();
        activity = h.activity;
        assertTrue(h.toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(h.toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsThePlayingOrTheChosenTrack() {
        h.row(2).performClick();
        h.serveAudio();
        shadowOf(activity).clickMenuItem(R.id.share);
        // While Remote file plays, share names it with its URI.
        assertEquals("Listening to Remote file http://localhost:8765/remote.mp3", h.shared());
        h.contextItem(0, 4);
        // A share from row 0's context menu names Tone A with no URI.
        assertEquals("Listening to Tone A", h.shared());
    }
}
