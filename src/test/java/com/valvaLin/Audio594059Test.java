package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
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

    /** Hands what the screen started to AudioService, as the system would. */
    private void serve() {
        for (Intent intent : h.services())
            service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private String playing() {
        return service.getState() + " " + service.getNowPlayingText();
    }

    @Test
    public void playlistIsBuiltAtOnceFromItsArraysAndShownWithTheAd() {
        assertEquals(Arrays.asList(), h.handled);
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote file", "Live radio"), titles);
        assertEquals("A live stream", ((TextView) h.row(3).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rowTapPlaysThatRowAndTheControlsAndSeekFollowTheService() {
        h.row(2).performClick();
        serve();
        assertEquals("Playing Remote file", playing());
        assertEquals("Remote file", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(h.row(2).isActivated());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(5, service.getCurrentPosition() / 1000);
        assertEquals("0:05", h.text(R.id.time_current));
    }

    @Test
    public void playPauseNextPreviousStopAndGotoCurrentTrackDriveTheService() {
        h.row(2).performClick();
        serve();
        activity.findViewById(R.id.pause).performClick();
        serve();
        assertEquals("Paused Remote file", playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        serve();
        assertEquals("Playing Remote file", playing());
        activity.findViewById(R.id.next).performClick();
        serve();
        assertEquals("Playing Live radio", playing());
        activity.findViewById(R.id.prev).performClick();
        serve();
        assertEquals("Playing Remote file", playing());
        shadowOf(activity).clickMenuItem(R.id.stop);
        serve();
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
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences prefs = h.app.getSharedPreferences(ScreenHarness.V + "AudioActivity", 0);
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
        serve();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote file http://localhost:8765/remote.mp3", h.shared());
        h.contextItem(0, 4);
        assertEquals("Listening to Tone A", h.shared());
    }
}
