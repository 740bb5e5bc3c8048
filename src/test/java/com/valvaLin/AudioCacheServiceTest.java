/*
 * Tests AudioCacheService against a local MediaServer that serves files from a temporary folder.
 * It covers downloads, cache hits, deletes, cancels, a refused page, and saving, loading and
 * merging of cache files. Commands go in as start intents through send() or through the service's
 * own methods. Results are seen through broadcasts logged by the recorder, through notifications
 * and through files on disk. await() runs work that the service hands to other services: it idles
 * the main looper and feeds each started intent to one controller per service class until a
 * condition holds. One counter gives every start command its own id.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valvaLin.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix stripped from cache broadcasts, so the log holds short names such as DOWNLOADED.
     * Actions under other prefixes stay whole.
     */
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first use in await() and destroyed in
     * tearDown().
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    /**
     * Snapshot of the download notification taken at each PROGRESS broadcast, so later progress
     * values can be checked after the notification is gone.
     */
    private final List<Notification> progress = new ArrayList<>();
    private MediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Shared by send(), the DOWNLOAD command and await(), so no two start commands reuse an id.
     */
    private int startId;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two 20000-byte files give a known length to check downloads against.
        Files.write(folder.newFile("cache-track.mp3").toPath(), new byte[20000]);
        Files.write(folder.newFile("live.mp3").toPath(), new byte[20000]);
        // Reports external storage as mounted before the server and the service start.
        server = new MediaServer(folder.getRoot()).start();
        service = startService();
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // received keeps broadcast order, and tests look entries up by name.
                received.add(intent.getAction().replace(BROADCAST, ""));
                if (intent.getAction().endsWith("PROGRESS"))
                    progress.add(notification());
            }
        };
        IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.example.player.AudioCacheLoader.broadcast.LOADED");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(BROADCAST + action);
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Only the latest controller is destroyed here. The first one in saveCacheThenLoadCache is
        // destroyed inside that test.
        controller.destroy();
        for (ServiceController<?> helper : helpers.values())
            helper.destroy();
    }

    private AudioCacheService startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly with an empty intent, and the LocalBinder's serviceRef is
        // unwrapped to reach the instance. The controller field is replaced on each call.
        return (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
    }

    /** Idles the main looper and runs the services that were started until the condition holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier condition) throws Exception {
        // The deadline is 10_000_000_000 ns, which is 10 s, with 10 ms sleeps between rounds. A
        // condition that already holds returns before any idling.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Started intents are drained until none is left. Each goes to its class's controller,
            // created on first sight, so repeated starts reuse one service instance.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (!helpers.containsKey(name))
                    helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                ((ServiceController) helpers.get(name)).withIntent(i).startCommand(0, ++startId);
            }
        }
    }

    private Notification notification() {
        // Null once the notification with this id has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadAlreadyInCacheAndDelete() throws Exception {
        String uri = server.url("cache-track.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent asks for that broadcast once the download finishes.
        controller.withIntent(new Intent("com.valvaLin.AudioCache.action.DOWNLOAD")
                .putExtra("com.valvaLin.extra.FROM_URI", uri)
                .putExtra("com.valvaLin.extra.AUTOPLAY", true)
                .putExtra("com.valvaLin.extra.AUTOPLAY_INTENT", play)).startCommand(0, ++startId);
        // The item is already QUEUED and a foreground notification shown before await runs
        // anything.
        assertEquals(CacheItem.State.QUEUED, service.getItem(uri).state);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        await(() -> received.contains("DOWNLOADED"));

        File file = new File(service.getFilePath(service.getItem(uri).fileName));
        assertEquals(service.getDirectory(), file.getParent());
        assertEquals(20000, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        // The last progress snapshot has both progress and max at 20000, the full file length.
        Notification shown = progress.get(progress.size() - 1);
        assertEquals(20000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(20000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notification());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // The autoplay PendingIntent's broadcast is the first broadcast sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI still returns true, but only ALREADY_IN_CACHE follows.
        // No helper service starts, no notification shows and the broadcast count stays at 1.
        assertTrue(service.download(uri));
        await(() -> received.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(notification());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        send("com.valvaLin.AudioCache.action.DELETE", "com.valvaLin.extra.FROM_URI", uri);
        await(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndHtmlIsRefused() throws Exception {
        String uri = server.url("live");
        assertTrue(service.download(uri));
        await(() -> received.contains("DOWNLOADING"));
        // Cancelling after DOWNLOADING leaves neither the final file nor its .tmp file.
        service.cancelDownload(uri);
        await(() -> service.getItem(uri).state == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".tmp").exists());
        assertNull(notification());

        String page = server.url("7.html");
        // An HTML page ends in ERROR with no file written.
        service.download(page);
        await(() -> received.contains("ERROR"));
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void saveCacheThenLoadCache() throws Exception {
        String uri = server.url("cache-track.mp3");
        // The entry is marked cached and DOWNLOADED by hand, so the save has something to write.
        service.setDownloaded(uri, true);
        service.setState(uri, CacheItem.State.DOWNLOADED);
        send("com.example.player.AudioCache.action.SAVE_CACHE", "com.example.player.extra.FILENAME", "cache-test.dat");
        await(() -> received.contains("SAVED"));
        controller.destroy();
        AudioCacheService.registerMap("cache-test.dat", null);

        service = startService();
        String queued = server.url("live.mp3");
        // The queued entry is set before the load, and setCurrent comes after LOAD_CACHE is sent
        // but before await lets the load finish.
        service.setState(queued, CacheItem.State.QUEUED);
        send("com.example.player.AudioCache.action.LOAD_CACHE", "com.example.player.extra.FILENAME", "cache-test.dat");
        service.setCurrent("cache-test.dat");
        await(() -> received.contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        // the entries gathered before the first setCurrent are kept
        assertEquals(CacheItem.State.QUEUED, service.getItem(queued).state);

        // a file that is not current loads, and can be loaded again
        Files.copy(app.getFileStreamPath("cache-test.dat").toPath(), app.getFileStreamPath("cache-other.dat").toPath());
        received.clear();
        send("com.example.player.AudioCache.action.LOAD_CACHE", "com.example.player.extra.FILENAME", "cache-other.dat");
        // The loader's action keeps its full name in the log, because it does not start with the
        // AudioCache broadcast prefix.
        await(() -> received.contains("com.example.player.AudioCacheLoader.broadcast.LOADED"));
        send("com.example.player.AudioCache.action.LOAD_CACHE", "com.example.player.extra.FILENAME", "cache-other.dat");
        // peekNextStartedService leaves the intent queued, so the check only shows that a start
        // was requested.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInALegacyCacheFile() throws Exception {
        String legacy = "Audio594058_cache.dat";
        String old = server.url("cache-old.mp3");
        // The legacy map is built with the service's default cache size and saved under the legacy
        // name in app storage.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setDownloaded(old, true);
        map.setState(old, CacheItem.State.DOWNLOADED);
        map.save(app, legacy);
        String uri = server.url("cache-track.mp3");
        service.setCurrent("audio_cache.dat");
        service.setState(uri, CacheItem.State.QUEUED);

        service.mergeAndDelete(legacy);
        // Waits both for LOADED and for the legacy file to be removed.
        await(() -> received.contains("LOADED") && !app.getFileStreamPath(legacy).exists());
        assertTrue(service.isCached(old));
        // The merge adds the legacy entry and keeps the queued one already in the current map.
        assertEquals(CacheItem.State.QUEUED, service.getItem(uri).state);
        // assertSame shows the merged entry is the same object in the service and in the map
        // registered for audio_cache.dat.
        assertSame(service.getItem(old), AudioCacheService.getMap("audio_cache.dat").getItem(old));
        // With the legacy file gone, a second merge starts no service.
        service.mergeAndDelete(legacy);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
