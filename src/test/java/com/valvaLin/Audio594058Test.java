package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valvaLin.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen as the launcher starts it, with its manager and AudioService answering it. */
@RunWith(RobolectricTestRunner.class)
public class Audio594058Test {
    private static final String V = "com.valvaLin.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    private final Audio594058_PlaylistManager manager = Robolectric.buildService(Audio594058_PlaylistManager.class).create().get();
    private final List<String> handled = new ArrayList<>();
    private MediaServer server;
    private ActivityController<Audio594058> controller;
    private Audio594058 activity;

    @Before
    public void launch() throws Exception {
        server = new MediaServer(new File(getClass().getResource("/stub").toURI())).start();
        Audio594058_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new LocalBinder<>(service));
        start();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        handled.clear();
        controller = Robolectric.buildActivity(Audio594058.class).setup();
        activity = controller.get();
        services();
    }

    /** Lets the manager handle what the screen asked of it; returns the intents for AudioService. */
    private List<Intent> services() {
        List<Intent> toPlayer = new ArrayList<>();
        shadowOf(getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                toPlayer.add(i);
                continue;
            }
            handled.add(i.getAction().replaceFirst(".*\\.", ""));
            manager.onHandleIntent(i);
            shadowOf(getMainLooper()).idle();
        }
        return toPlayer;
    }

    private Intent onlyIntent(String action) {
        List<Intent> intents = services();
        assertEquals(1, intents.size());
        assertEquals(action, intents.get(0).getAction());
        return intents.get(0);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void broadcast(String name, String extra, Object value) {
        Intent intent = new Intent(V + "broadcast." + name);
        if (value instanceof Integer)
            intent.putExtra(V + "extra." + extra, (int) (Integer) value);
        else
            intent.putExtra(V + "extra." + extra, (String) value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playlistIsExpandedByItsManagerShownSavedOnStopAndLoadedNextTime() {
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled);
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote file", "Live radio", "Episode 2", "Episode 1"), titles);
        assertEquals("Remote file", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A file on the media server", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());

        File file = app.getFileStreamPath("Audio594058_playlist.json");
        assertTrue(file.delete());
        controller.pause().stop();
        services();
        assertTrue(file.exists());
        controller.destroy();

        server.stop();
        start();
        assertEquals(Arrays.asList("LOAD", "SAVE"), handled);
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshFromTheMenuShowsProgressUntilExpanded() {
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        services();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), handled);
        assertNull(refresh.getActionView());
    }

    @Test
    public void rowTapPlaysThatRowAndMarksIt() {
        row(2).performClick();
        assertEquals(2, onlyIntent(service.getPlayAction()).getIntExtra(V + "extra.TRACK_INDEX", -1));
        broadcast("STATE_CHANGED", "STATE", "Preparing");
        assertTrue(row(2).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseStopAndGotoCurrentTrack() {
        activity.findViewById(R.id.play).performClick();
        onlyIntent(service.getPlayAction());
        activity.findViewById(R.id.pause).performClick();
        onlyIntent(service.getPauseAction());
        shadowOf(activity).clickMenuItem(R.id.stop);
        onlyIntent(service.getStopAction());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Awaits AudioService's bodies: the service must hold the playlist the screen handed it. */
    @Test
    public void prevNextSeekReachTheServiceAndTheControlsFollowItsBroadcasts() {
        activity.findViewById(R.id.next).performClick();
        onlyIntent(service.getNextAction());
        activity.findViewById(R.id.prev).performClick();
        onlyIntent(service.getPreviousAction());

        broadcast("STATE_CHANGED", "STATE", "Playing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Song");
        assertEquals("Song", text(R.id.track_title));
        broadcast("POSITION_CHANGED", "SEEK_POSITION", 65000);
        assertEquals("1:05", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals("0:05", text(R.id.time_current));

        broadcast("STATE_CHANGED", "STATE", "Paused");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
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
        assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"), modes());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Arrays.asList("SEQUENTIAL", "ALL_TRACKS"), modes());

        controller.pause().stop().destroy();
        start();
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private List<String> modes() {
        android.content.SharedPreferences prefs = app.getSharedPreferences(V + "AudioActivity", 0);
        return Arrays.asList(prefs.getString("PLAYLIST_MODE", null), prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheCurrentOrChosenTrack() {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to valvaLin", shared());

        row(1).performClick();
        services();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertTrue(shared().contains("Tone B"));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(3).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4)
                menu.performItemAction(menu.getItem(i), 0);
        }
        assertEquals("Listening to Live radio http://localhost:8765/live", shared());
    }
}
