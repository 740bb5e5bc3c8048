/*
 * Tests the Track info dialog the launched screens show for a row. The cases are a live stream's
 * server status, tags read from a bundled asset or a remote file, a failure toast, cancelling the
 * progress dialog, and both dialogs across a rotation, plus StreamMetadata.parse on a status page.
 * The screens' background tasks go to one test thread, so holdLookups can hold a lookup and
 * lookedUp can wait for it. lookedUp then idles the main looper so the result is delivered.
 * ManagedDialogs sends showDialog and removeDialog to Activity's own code.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The row menu's Track info on the launched screens, with the lookups run on one test thread. */
@RunWith(RobolectricTestRunner.class)
// The package named makes a sandbox of its own: a shared one keeps the shadow it first gave an activity class.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.valvaLin.stubs")
public class TrackInfoTest {
    /**
     * Multi-line dialog texts are joined with the platform line separator, so the expected strings
     * are built with it.
     */
    private static final String N = System.getProperty("line.separator");

    /**
     * A single thread runs lookups one at a time in submission order, which holdLookups and
     * lookedUp both rely on.
     */
    private final ExecutorService lookups = Executors.newSingleThreadExecutor();
    private ScreenHarness<?> h;

    @Before
    public void runLookupsOnOneThread() {
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Clears the static current playlists of both managers so each screen loads its own list.
        Audio594058_PlaylistManager.setCurrentPlaylist(null);
        Audio594062_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void finish() {
        if (h != null)
            h.close();
        // shutdownNow interrupts a task still waiting on a latch, so the thread ends.
        lookups.shutdownNow();
    }

    /** Waits for the lookups started so far and lets the screen take their results. */
    private Dialog lookedUp() throws Exception {
        // An empty task queued last can only finish after every earlier lookup on the single
        // thread. Idling then delivers their results on the main looper.
        lookups.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
        // The newest dialog: the info dialog on success, or the progress dialog when no info was
        // shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Keeps the lookups waiting until the latch is counted down. */
    private CountDownLatch holdLookups() {
        CountDownLatch busy = new CountDownLatch(1);
        // Takes the only lookup thread, so any lookup started later waits behind it until
        // countDown.
        lookups.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Let go.
            }
        });
        return busy;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so a null assertion checks that the dialog hid an empty
        // row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheStatusAndListenersOfItsServer() throws Exception {
        h = new ScreenHarness<>(Audio594058.class, Robolectric.buildService(Audio594058_PlaylistManager.class).create().get()::onHandleIntent);
        h.server.setSongTitle("Morning show");
        // Opening the live stream and reading one byte makes one listener on the stub server,
        // which the status then reports.
        try (InputStream listener = new URL(h.server.url("live")).openStream()) {
            listener.read();
            h.contextItem(3, 6);
            // The progress dialog is up while the lookup is pending.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = lookedUp();
            // The stream's title, a blank line, then the current song.
            assertEquals("Live radio" + N + N + "Morning show", text(info, R.id.title_text));
            assertEquals("The stream is on the air" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N
                    + "Most listeners: 100" + N + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertNull(text(info, R.id.artist_text));
            assertEquals("A live stream", text(info, R.id.description_text));
        }
    }

    @Test
    public void bundledAssetShowsItsTags() throws Exception {
        h = new ScreenHarness<>(Audio593691.class, intent -> { });
        // The device reads the tags at the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Robolectric keys metadata by data source. With the transform above, the key built here
        // matches the one made when the screen opens the same asset.
        try (AssetFileDescriptor asset = h.app.getAssets().openFd("Audio593691/playlist_0/tone_b.wav")) {
            DataSource file = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");
        }
        h.contextItem(1, 6);
        Dialog info = lookedUp();
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Signals", text(info, R.id.album_text));
        // A file with no year tag and no server hides the year and status fields.
        assertNull(text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        h = new ScreenHarness<>(Audio594062.class, Robolectric.buildService(Audio594062_PlaylistManager.class).create().get()::onHandleIntent);
        // Remote tags are keyed by the URL the screen passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(h.server.url("remote.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server band");
        ShadowMediaMetadataRetriever.addMetadata(h.server.url("remote.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        h.contextItem(2, 6);
        Dialog info = lookedUp();
        assertEquals("Server file", text(info, R.id.title_text));
        assertEquals("Server band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
    }

    @Test
    public void assetThatCantBeOpenedShowsTheFailure() throws Exception {
        h = new ScreenHarness<>(Audio593691.class, intent -> { });
        // Row 0 is pointed at an asset that is not in the package, so opening it fails inside the
        // lookup.
        RecyclerView list = h.activity.findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).getItem(0).uri = "not_bundled.wav";
        h.contextItem(0, 6);
        Dialog progress = lookedUp();
        // The progress dialog is dismissed and, as the newest dialog, is what lookedUp returns.
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        h = new ScreenHarness<>(Audio594059.class, intent -> { });
        // The thread is held so the task is still pending when the progress dialog is cancelled.
        CountDownLatch busy = holdLookups();
        h.contextItem(2, 6);
        LoaderTask<?, ?> lookup = ((Audio594059) h.activity).metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        // Cancelling the dialog cancels the task the screen keeps in metadataTask.
        assertTrue(lookup.isCancelled());
        busy.countDown();
        // Once released, the cancelled task shows no info dialog, so the newest dialog is still
        // the closed progress one.
        assertTrue(lookedUp() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void progressAndInfoDialogsSurviveARotation() throws Exception {
        h = new ScreenHarness<>(Audio594062.class, Robolectric.buildService(Audio594062_PlaylistManager.class).create().get()::onHandleIntent);
        CountDownLatch busy = holdLookups();
        h.contextItem(0, 6);
        // The activity is rotated while the lookup is held, and the new activity must show the
        // progress dialog again.
        rotate(h);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        busy.countDown();
        Dialog info = lookedUp();
        assertEquals("First tone", text(info, R.id.title_text));
        // A second rotation rebuilds the info dialog as a new instance with the same content.
        rotate(h);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && again.isShowing());
        assertEquals("First tone", text(again, R.id.title_text));
        assertEquals("A bundled tone", text(again, R.id.description_text));
    }

    private static <A extends Activity> void rotate(ScreenHarness<A> h) {
        // recreate replaces the activity, so the harness field is updated and the new activity's
        // service starts are drained.
        h.controller.recreate();
        h.activity = h.controller.get();
        h.services();
    }

    @Test
    public void statusPageLineIsReadOrRefused() {
        // The fields map in order to current listeners, status, peak, max, unique and bitrate.
        // Everything after the sixth comma is the song title, commas included.
        StreamMetadata status = StreamMetadata.parse("<html><body>3,1,5,100,4,128,Song, with a comma</body></html>");
        assertEquals("3 1 5 100 4 128 Song, with a comma", status.currentListeners + " " + status.status + " " + status.peakListeners
                + " " + status.maxListeners + " " + status.uniqueListeners + " " + status.bitrate + " " + status.getSongTitle());
        // A field that is not a number, or a body without the comma list, gives null.
        assertNull(StreamMetadata.parse("<html><body>3,1,five,100,4,128,Song</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
    }

    /** Managed dialogs as a device keeps them: prepared on each show, dismissed when removed, saved with the screen. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        /**
         * These overrides send showDialog and removeDialog to the real Activity code, so managed
         * dialogs are created, prepared and saved as on a device.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Original.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Original.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Original {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
