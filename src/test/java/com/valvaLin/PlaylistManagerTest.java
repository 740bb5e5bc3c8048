/*
 * Calls two playlist managers' onHandleIntent directly with LOAD, SAVE, EXPAND and CANCEL intents
 * built the way the screens build them. It then checks the local broadcasts they send, the static
 * current playlist and the saved status. The receiver turns each broadcast into the last segment
 * of its action plus its STATUS extra when present, so a failed load reads "PLAYLIST_NOT_LOADED
 * STALE". heard() runs the main looper, then returns a copy and clears the list, so each assertion
 * sees only the broadcasts since the last call. Expansion tests start a MediaServer over the /stub
 * test resources and stop it in finally.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valvaLin.stubs.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The managers driven with the intents their screens send (594062's with its com.exampledev. strings). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * V is the namespace of Audio593691's manager and E that of Audio594062's. Actions, extras and
     * broadcasts use these prefixes, and a key with the wrong prefix is not the key that manager
     * uses.
     */
    private static final String V = "com.valvaLin.", E = "com.exampledev.";
    private static final String FILE = "Audio593691_playlist.json";
    /**
     * One day in milliseconds, used as the maximum age passed with LOAD.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio593691_PlaylistManager pm = Robolectric.buildService(Audio593691_PlaylistManager.class).create().get();
    private final Audio594062_PlaylistManager pm62 = Robolectric.buildService(Audio594062_PlaylistManager.class).create().get();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // Both current playlists are static; clearing them keeps lists from carrying over between
        // tests.
        Audio593691_PlaylistManager.setCurrentPlaylist(null);
        Audio594062_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers five actions per manager, each of the form screen +
        // ".PlaylistManager.broadcast." + name.
        for (String screen : new String[] {V + "Audio593691", E + "Audio594062"})
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(screen + ".PlaylistManager.broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The STATUS key's prefix follows the action's prefix, since each manager uses its
                // own namespace.
                String status = intent.getStringExtra(intent.getAction().startsWith(V) ? V + "PlaylistManager.extra.STATUS" : E + "PlaylistManager.extra.STATUS");
                // The greedy pattern strips everything up to the last dot, so an action ending in
                // "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                heard.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> heard() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<>(heard);
        heard.clear();
        return list;
    }

    private Intent intent(String prefix, String action) {
        boolean v = prefix.equals(V);
        // An explicit intent that carries both the action and the manager class.
        Intent intent = new Intent(prefix + (v ? "Audio593691" : "Audio594062") + ".PlaylistManager.action." + action, null, app,
                v ? Audio593691_PlaylistManager.class : Audio594062_PlaylistManager.class);
        // Each manager gets its own file name, so the two never share a saved file.
        intent.putExtra(prefix + "PlaylistManager.extra.FILENAME", v ? FILE : "Audio594062_playlist.json");
        return intent;
    }

    private Intent load(String prefix, long maxAge) {
        return intent(prefix, "LOAD").putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screens' expandPlaylist: a template with the list's key, then the four arrays (594058's hold a podcast). */
    private Intent expand(String prefix, Playlist template) {
        // The managers read the template from their static current playlist, so it is set before
        // the intent is sent.
        if (prefix.equals(V))
            Audio593691_PlaylistManager.setCurrentPlaylist(template);
        else
            Audio594062_PlaylistManager.setCurrentPlaylist(template);
        return intent(prefix, "EXPAND")
                .putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio594058_track_files)
                .putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594058_track_titles)
                .putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594058_track_descriptions)
                .putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594058_track_types)
                .putExtra(prefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private Playlist template() {
        // A template with only an id and an owner class; the expanded list is expected to take
        // that id as both its id and its folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio593691/playlist_0";
        builder.ownerClass = "com.valvaLin.Audio593691";
        return builder.build();
    }

    private void save(Playlist playlist) {
        Audio593691_PlaylistManager.setCurrentPlaylist(playlist);
        pm.onHandleIntent(intent(V, "SAVE"));
        // Asserting exactly one SAVED broadcast also empties heard for the caller.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard());
    }

    private static String text(AudioItem i) {
        // Joins the compared fields with "|"; a null field prints as "null", which is how the
        // expected strings below spell missing values.
        return i.title + "|" + i.description + "|" + i.uri + "|" + i.artist + "|" + i.album + "|" + i.year + "|" + i.type;
    }

    private static MediaServer server() throws Exception {
        // Serves the /stub resource directory; start returns the running server.
        return new MediaServer(new File(PlaylistManagerTest.class.getResource("/stub").toURI())).start();
    }

    @Test
    public void saveThenLoadKeepsThePlaylist() {
        AudioItem asset = new AudioItem("A", "first", "a.mp3", AudioItem.Type.ASSET);
        asset.artist = "Ann";
        asset.album = "Al";
        asset.year = "1999";
        Playlist p = new Playlist("Audio593691/playlist_0", new ArrayList<>(Arrays.asList(asset,
                new AudioItem("B", null, "http://localhost:8765/live", AudioItem.Type.LIVE_STREAM),
                new AudioItem("C", null, "http://localhost:8765/c.mp3", AudioItem.Type.REMOTE))));
        // One second old, so it is well within DAY when loaded.
        p.lastModified = System.currentTimeMillis() - 1000;
        p.tag = "t";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // The current index is set before shuffling. The load must restore index 1 and the same
        // shuffled order, which hasSameOrder checks.
        p.shuffle();
        save(p);
        // SAVED after saving, and FRESH after a load within the maximum age.
        assertEquals(PlaylistStatus.SAVED, Audio593691_PlaylistManager.getStatus(app));

        Audio593691_PlaylistManager.setCurrentPlaylist(null);
        pm.onHandleIntent(load(V, DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());
        assertEquals(PlaylistStatus.FRESH, Audio593691_PlaylistManager.getStatus(app));
        Playlist q = Audio593691_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, q.size());
        for (int i = 0; i < 3; i++)
            assertEquals(text(p.getItem(i)), text(q.getItem(i)));
        assertEquals(Arrays.asList(p.id, p.folder, p.tag, p.lastModified, p.repeatMode, p.shuffleMode, 1, true),
                Arrays.asList(q.id, q.folder, q.tag, q.lastModified, q.repeatMode, q.shuffleMode, q.getCurrentIndex(), q.hasSameOrder(p)));
    }

    @Test
    public void loadOfAStaleMissingOrBrokenFileLoadsNothing() throws Exception {
        // Nothing has been saved yet in this test, so the load reports NOT_FOUND.
        pm.onHandleIntent(load(V, DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard());

        Playlist old = template();
        // Two days old is more than DAY, so a load with DAY reports STALE.
        old.lastModified = System.currentTimeMillis() - 2 * DAY;
        save(old);
        pm.onHandleIntent(load(V, DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard());
        pm.onHandleIntent(load(V, 0)); // 0 takes any age
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // A JSON object cut off after its first key, so parsing fails and the load reports
            // ERROR_LOADING.
            out.write("{\"tracks\":".getBytes());
        }
        pm.onHandleIntent(load(V, 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard());
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        assertEquals(true, Playlist.isExpandable(app, R.array.Audio594058_track_types, R.array.Audio594058_track_files));
        MediaServer server = server();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The service holds a list with the template's id; after expanding, its playlist is
        // expected to be the expanded object itself.
        audio.setPlaylist(template());
        try {
            pm.onHandleIntent(expand(V, template()));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
            Playlist q = Audio593691_PlaylistManager.getCurrentPlaylist();
            assertSame(q, audio.getPlaylist()); // the list in play takes the expanded tracks
            // Only items 3 to 5 are compared: a live stream, then two episodes with their artist,
            // album and year as the expected strings list them.
            assertEquals(Arrays.asList(
                    "Live radio|A live stream|http://localhost:8765/live|null|null|null|LIVE_STREAM",
                    "Episode 2|Second <b>episode</b>|http://localhost:8765/ep2.mp3|Stub Host|Stub Show|2003|REMOTE",
                    "Episode 1|null|http://localhost:8765/ep1.mp3|Guest|Stub Show|null|REMOTE"),
                    Arrays.asList(text(q.getItem(3)), text(q.getItem(4)), text(q.getItem(5))));
            assertEquals(Arrays.asList(6, "Audio593691/playlist_0", "Audio593691/playlist_0"), Arrays.asList(q.size(), q.id, q.folder));

            Audio593691_PlaylistManager.setCurrentPlaylist(null);
            pm.onHandleIntent(load(V, DAY));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());
            assertEquals(6, Audio593691_PlaylistManager.getCurrentPlaylist().size());

            // With the server stopped, the same expansion fails and reports ERROR_EXPANDING
            // instead of EXPANDED. The finally block stops the server again, whichever path is
            // taken.
            server.stop();
            pm.onHandleIntent(expand(V, template()));
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // CANCEL goes through onStartCommand, not onHandleIntent. The next load then reports
        // CANCELLED_LOADING.
        pm.onStartCommand(intent(V, "CANCEL"), 0, 1);
        pm.onHandleIntent(load(V, 0));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", null);
        // A cancelled expander is expected to build null, even with one valid asset entry.
        expander.cancel();
        assertNull(expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
    }

    /** 594062's manager: a good load is no cancellation, and the template's fields are copied like for like. */
    @Test
    public void manager594062LoadsAndCopiesFields() throws Exception {
        Playlist p = template();
        p.lastModified = System.currentTimeMillis();
        Audio594062_PlaylistManager.setCurrentPlaylist(p);
        pm62.onHandleIntent(intent(E, "SAVE"));
        // Saved first, so this load within DAY succeeds and reports LOADED with no cancellation.
        pm62.onHandleIntent(load(E, DAY));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard());

        Playlist t = template();
        t.tag = "tag";
        t.author = "author";
        t.version = "2";
        // createdAt is a long, hence 5L in the assertion below.
        t.createdAt = 5;
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(template());
        MediaServer server = server();
        try {
            pm62.onHandleIntent(expand(E, t));
        } finally {
            server.stop();
        }
        Playlist q = Audio594062_PlaylistManager.getCurrentPlaylist();
        // Runs the looper and empties heard; the broadcasts are not checked here.
        heard();
        assertSame(q, audio.getPlaylist());
        assertEquals(Arrays.asList("tag", "author", "2", 5L), Arrays.asList(q.tag, q.author, q.version, q.createdAt));
    }
}
