/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * stored playlist and accepts it only if it is fresh enough. An expand builds a playlist from the
 * current one plus four string-array resources, and can save the result afterwards. The static
 * current playlist links the steps: the loaded and expanded broadcasts set it, and expand and save
 * read it. Each status change is also committed to private SharedPreferences, so the static
 * helpers can read progress from any Context, while a cancel request arrives on the main thread
 * and sets volatile state that the worker checks.
 */
package com.valvaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing background operations on a Playlist object.
 */
public class Audio594058_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with every caller in the process;
     * inside this class it is written only through setCurrentPlaylist, which the loaded and
     * expanded broadcasts call before sending.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; other components read the copy persisted by setStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save, and read on the main thread so a cancel or destroy can flag
     * the operation in flight.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private static final String NAME_ABBREVIATION = "Audio594058";
    private static final String ACTION_PREFIX = "com.example.player." + NAME_ABBREVIATION + ".PlaylistManager.";
    /**
     * Drops the trailing dot from ACTION_PREFIX, e.g. "com.example.player.Audio594058.PlaylistManager."
     * becomes "com.example.player.Audio594058.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audio594058_PlaylistManager() {
        super("Audio594058_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylistArg)
    {
        currentPlaylist = currentPlaylistArg;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the application's LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When status is SAVING the store is not flagged, so a save in progress is left to run; an
     * expander that has started is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
            if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
                store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }

            if (expander != null && (expander.isStarted() || expander.isExpanding()))
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Cancel is handled here on the main thread because onHandleIntent only runs once the worker
     * finishes its current intent. The volatile flags let the running operation observe the
     * request, and stopSelf() without a startId ends the service even with other intents queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null)
                store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stop this service.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is called in the service's worker thread.
     * @param intent the work request
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. A value of 0 or less turns off the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails before any store is created, so the error
                // broadcast carries ERROR_LOADING and no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation is checked after loading and overrides the load result, so even a
                // playlist read successfully is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means the file was missing, stale or unreadable;
                // broadcastNotLoaded passes along the status set in loadPlaylist, for example
                // NOT_FOUND or STALE, so receivers can tell which case occurred.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                }
                else {
                    broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever playlist the last load or expand published; without
                // one there is nothing to expand, and the error names neither file nor id.
                final Playlist tempPlaylist = Audio594058_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String tempPlaylistId = tempPlaylist.id;

                // All four ids default to 0, which is not a valid resource id, so getStringArray
                // throws Resources.NotFoundException unless the caller supplies every one of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A blank filename turns the follow-up save off here; a null filename is turned
                // away later inside savePlaylist with ERROR_SAVING.
                final boolean shouldSavePlaylistAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                    return;
                }
                else if (tempPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Create a new expander to do the work.
                        expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
                        if (expander != null) {
                            final String[] trackFiles = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = tempPlaylist.description;
                            expander.category = tempPlaylist.category;
                            expander.author = tempPlaylist.author;
                            expander.version = tempPlaylist.version;

                            // Do the expanding.
                            playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel that arrives during
                // expand wins even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the playlist before the broadcast, and the broadcast
                    // publishes it as current before any save runs.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    // The save runs on this same worker thread, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (shouldSavePlaylistAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio594058_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand().
            }
        }
    }

    /**
     * Returns the stored playlist only when the load succeeds and it is fresh, otherwise null, and
     * records the reason in status. The store is assigned to the field before loading so a cancel
     * on the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        // Return null to indicate that the playlist was not loaded.
        Playlist playlist = null;

        // Create a new store to do the work.
        store = new Playlist.PlaylistStore();

        // Try to read the store from local storage. Do the work in the current
        // (worker) thread.
        if (store != null)
        {
            // FileNotFoundException must be caught before IOException because it is a subclass; a
            // missing file becomes NOT_FOUND, while any other read failure becomes ERROR_LOADING.
            try {
                // Determine the current time to compare with the store load time.
                long nowTimeMilliseconds = System.currentTimeMillis();

                // Call the store's loader.
                store.load(this, filename);

                // If the store load was cancelled, do nothing; if it failed, report the error.
                // Otherwise, determine if the store is still fresh (not too old).
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Calculate the store age in milliseconds.
                    long storeAgeMilliseconds = nowTimeMilliseconds - store.lastModified;
                    // With the default maximum of 86,400,000 ms, a file last modified two days ago
                    // is 172,800,000 ms old, so the status becomes STALE and null is returned. A
                    // negative age, from a modification time in the future, also counts as stale.
                    // A maximum of 0, as createLoadIntent sends, accepts any age.
                    if (maxAgeMilliseconds > 0 && (storeAgeMilliseconds < 0L || storeAgeMilliseconds > maxAgeMilliseconds)) {
                        // The store is not fresh; set the status but otherwise
                        // do nothing.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Get the store's playlist.
                        playlist = store.getPlaylist(this);

                        // The store is fresh; set the status.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Set the status to indicate that the store does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast naming the file. Status
     * is set to SAVING first so that onDestroy leaves the new store alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a new store to persist to. Do the work in the current
            // (worker) thread.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The playlist is published as current before sending, so a receiver that calls
     * getCurrentPlaylist sees it; the broadcast itself carries only the filename and the id.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio594058_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * As with a load, the expanded playlist becomes current before the broadcast goes out, and
     * only its id travels in the intent.
     */
    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio594058_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name lets receivers tell load, expand, save and cancel failures apart;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the in-memory field and commits the same value under the key STATUS, so readStatus
     * in another component sees each change; commit() writes synchronously on the calling thread,
     * which for every call here is the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing has been stored; a stored value must be a PlaylistStatus name,
     * since valueOf throws IllegalArgumentException otherwise. The value stays after the service
     * stops, so it reflects the last recorded operation rather than one known to be running.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS") ?
                PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see only the last persisted status, so LOADING or EXPANDING stays true until
     * another status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends a maximum age of 0, which turns off the freshness check, so a load from this intent
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent= new Intent(ACTION_LOAD, null, context, Audio594058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
