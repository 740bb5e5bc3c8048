/*
 * Drives the cache entries of the screens' row context menus through a ScreenHarness, then hands
 * every service start the harness recorded to the matching service until a condition holds.
 * AudioService and AudioCacheService starts go to the harness's own instances. Any other started
 * class is built once with Robolectric, kept in helpers, and given each later intent to it; all of
 * these are destroyed in finish. Each test launches one screen, passing the harness its playlist
 * manager's onHandleIntent. It then picks a menu group on a row and checks the cache state, the
 * row's status text, and which cache groups the menu then offers.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The cache jobs of the screens' row menus, with the cache service, its downloader and AudioService answering. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The tests use REMOTE as row 2's track and LIVE as row 3's.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3", LIVE = "http://localhost:8765/live";

    /**
     * Keyed by class name, so each helper service is created once and reused for every later
     * intent to it.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private ScreenHarness<?> h;

    @Before
    public void mount() {
        // Both managers' current playlists are static, so they are cleared before each test to
        // keep one test's list from leaking into the next.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio594058_PlaylistManager.setCurrentPlaylist(null);
        Audio594062_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void finish() {
        // Helpers are destroyed before the harness closes.
        for (ServiceController<?> helper : helpers.values())
            helper.destroy();
        h.close();
    }

    private <A extends Activity> void launch(Class<A> screen, Consumer<Intent> manager) throws Exception {
        h = new ScreenHarness<>(screen, manager);
    }

    /** Hands what was started to its service, as the system would, until the condition holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms with a deadline of 10_000_000_000 ns, which is 10 seconds. The
        // condition is checked before each round, so one that already holds returns without
        // dispatching anything.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
            for (Intent i : h.services()) {
                // The target is chosen by the component's class name only.
                String name = i.getComponent().getClassName();
                if (name.equals(AudioService.class.getName()))
                    h.service.onStartCommand(i, 0, 1);
                else if (name.equals(AudioCacheService.class.getName()))
                    h.cache.onStartCommand(i, 0, 1);
                else {
                    // The raw ServiceController and the cast from Class.forName are why unchecked
                    // and rawtypes warnings are suppressed.
                    if (!helpers.containsKey(name))
                        helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                    ((ServiceController) helpers.get(name)).withIntent(i).startCommand(0, 1);
                }
            }
        }
    }

    /** The cache groups (11-19) of a row's menu. */
    private List<Integer> cacheGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.activity);
        // The row fills a real ContextMenuBuilder, so the groups read back are the ones the screen
        // adds.
        h.row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only group ids above 10 are kept, one entry per menu item, in menu order.
            if (menu.getItem(i).getGroupId() > 10)
                groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private TextView status(int position) {
        return h.row(position).findViewById(R.id.row_status);
    }

    /** A cached copy of the remote track, as a finished download leaves it; MediaPlayer knows the file. */
    private File cached() throws Exception {
        File file = new File(h.cache.getPath(REMOTE));
        // The cache directory may not exist yet, so it is created before the write.
        file.getParentFile().mkdirs();
        // 100 zero bytes; the content is never read, only the file's existence and the cache flags
        // matter here.
        Files.write(file.toPath(), new byte[100]);
        h.cache.setDownloaded(REMOTE, true);
        h.cache.setState(REMOTE, CacheItem.State.DOWNLOADED);
        // 60000 ms of media info, so AudioService can prepare the file path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    @Test
    public void downloadFromARowCachesTheTrackAndTheRowShowsIt() throws Exception {
        launch(Audio594058.class, Robolectric.buildService(Audio594058_PlaylistManager.class).create().get()::onHandleIntent);
        // Before caching, row 2 offers groups 11, 12, 15 and 18, while rows 0 and 3 offer no cache
        // entries.
        assertEquals(Arrays.asList(11, 12, 15, 18), cacheGroups(2));
        assertEquals(Arrays.asList(), cacheGroups(0));
        assertEquals(Arrays.asList(), cacheGroups(3));
        assertEquals(View.GONE, status(2).getVisibility());

        // Group 12 starts a download; await keeps handing the started intents to their services
        // until the track is cached.
        h.contextItem(2, 12);
        await(() -> h.cache.isCached(REMOTE));
        // The test expects the downloaded file for REMOTE to be 4170 bytes.
        assertEquals(4170, new File(h.cache.getPath(REMOTE)).length());
        assertEquals("Downloaded", status(2).getText().toString());
        // Once the track is downloaded, the menu changes to 14 (play cached), 18 (make priority)
        // and 19 (delete).
        assertEquals(Arrays.asList(14, 18, 19), cacheGroups(2));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenTheDownloadEnds() throws Exception {
        launch(Audio594059.class, Robolectric.buildService(Audio594059_PlaylistManager.class).create().get()::onHandleIntent);
        // The cache path is registered before the download so that playback from the finished file
        // can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.cache.getPath(REMOTE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Group 11 downloads and then plays. isStreaming being false shows that playback uses the
        // cached file.
        h.contextItem(2, 11);
        await(() -> h.service.isPlaying());
        assertTrue(h.cache.isCached(REMOTE));
        assertEquals("Remote file", h.service.getNowPlayingText());
        assertFalse(h.service.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch(Audio594062.class, Robolectric.buildService(Audio594062_PlaylistManager.class).create().get()::onHandleIntent);
        // The live URL as a remote file: its download never ends by itself.
        ((AudioListAdapter) ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter()).getItem(3).type = AudioItem.Type.REMOTE;
        h.contextItem(3, 12);
        // The live URL never finishes, so the test waits only for the DOWNLOADING state. The menu
        // then offers 13, the cancel entry.
        await(() -> h.cache.getItem(LIVE).state == CacheItem.State.DOWNLOADING);
        assertEquals(Arrays.asList(13, 15, 18), cacheGroups(3));

        h.contextItem(3, 13);
        // After cancelling, the partial file must be gone and the row must show the cancelled
        // text.
        await(() -> h.cache.getItem(LIVE).state == CacheItem.State.CANCELLED);
        assertFalse(new File(h.cache.getPath(LIVE)).exists());
        assertEquals("Download cancelled", status(3).getText().toString());
    }

    @Test
    public void makePriorityGivesTheTrackTheTopPriority() throws Exception {
        launch(Audio594062.class, Robolectric.buildService(Audio594062_PlaylistManager.class).create().get()::onHandleIntent);
        h.cache.setPriority(REMOTE, 5);
        // No await: the test expects group 18 to set the priority to 0 within contextItem itself.
        h.contextItem(2, 18);
        assertEquals(0, h.cache.getItem(REMOTE).priority);
    }

    @Test
    public void aColdStartShowsTheSavedCacheStateInTheRow() throws Exception {
        // A map saved to "audio_cache.dat" in app storage before launch, which the loader then
        // reads.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setDownloaded(REMOTE, true);
        saved.setState(REMOTE, CacheItem.State.DOWNLOADED);
        saved.save(RuntimeEnvironment.getApplication(), "audio_cache.dat");
        launch(Audio593691.class, Robolectric.buildService(Audio593691_PlaylistManager.class).create().get()::onHandleIntent);
        // Right after launch, before the loader runs, the row shows no status.
        assertEquals(View.GONE, status(2).getVisibility());
        // The loader that the cold start asked for, which the harness set aside, reads the saved map.
        helpers.put(AudioCacheLoader.class.getName(), Robolectric.buildService(AudioCacheLoader.class,
                new Intent().putExtra("com.example.player.extra.FILENAME", "audio_cache.dat")).create().startCommand(0, 1));
        await(() -> h.cache.isCached(REMOTE));
        assertEquals("Downloaded", status(2).getText().toString());
    }

    @Test
    public void deleteRemovesACachedTrack() throws Exception {
        launch(Audio593691.class, Robolectric.buildService(Audio593691_PlaylistManager.class).create().get()::onHandleIntent);
        // Both the file and the cache flags are set, so deletion must clear both before await
        // returns.
        File file = cached();
        h.contextItem(2, 19);
        await(() -> !file.exists() && !h.cache.isCached(REMOTE));
        assertEquals(View.GONE, status(2).getVisibility());
    }

    @Test
    public void playOfACachedTrackPlaysItsFile() throws Exception {
        launch(Audio593691.class, Robolectric.buildService(Audio593691_PlaylistManager.class).create().get()::onHandleIntent);
        cached();
        // Group 14 plays the cached copy.
        h.contextItem(2, 14);
        await(() -> h.service.isPlaying());
        assertEquals("Remote file", h.service.getNowPlayingText());
        assertFalse(h.service.isStreaming());
    }
}
