/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expansion branch or savePlaylist. Each step records progress with
 * setStatus, which keeps both the volatile field and a shared-preferences copy that the static
 * getStatus helpers read from other components. The static lastPlaylist links the steps: loaded
 * and expanded playlists are stored there, expansion reads its source from it, and SAVE writes it
 * out. CANCEL is handled in onStartCommand on the main thread, where it flags the current store
 * and expander; the worker checks those flags after loading or expanding.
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

public class Audio594059_PlaylistManager extends IntentService {

    /**
     * Latest state written by setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it. sendErrorBroadcast and getNotLoadedIntent copy it into
     * the STATUS extra, so setStatus must run before either is used.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker. Nothing resets it, so once
     * set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Store of the most recent load or save, replaced on each one. It is kept in a field so that
     * CANCEL and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by an EXPAND request and kept afterwards, so its cancelled state is also checked
     * after a later LOAD.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives service instances. It is shared by the load, expand and save steps
     * and reachable through the static accessors.
     */
    private static Playlist lastPlaylist;

    public Audio594059_PlaylistManager()
    {
        super("Audio594059_PlaylistManager");
    }

    /**
     * Lets other classes set the source for the next EXPAND or SAVE request.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper depends on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the status is SAVING the store is left untouched. Otherwise a store that is still
        // loading or saving gets its loadState set to CANCELLED.
        if (status != PlaylistStatus.SAVING && store != null)
        {
            if (store.isLoading() || store.isSaving())
                store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // An expander that has started or is still expanding is cancelled as well.
        if (expander != null && (expander.isStarted() || expander.isExpanding()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL acts at once instead
        // of waiting behind queued work. The CANCEL intent still goes to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                    store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() without a start id asks the service to stop even if other requests
                // are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        int filesId, titlesId, descriptionsId, trackTypesId;
        String filename, origFilename;
        long maxAgeMillis;

        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one without an action, is ignored.
        if (action == null)
            return;

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // Without the extra the maximum age is one day. createLoadIntent passes 0, which turns
            // the age check off.
            maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails at once with ERROR_LOADING, and no store is
            // created.
            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancellation sources turns the result into CANCELLED_LOADING,
                // even if a playlist was loaded. The error broadcast then carries only the
                // filename.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    // With a playlist, sendLoadedBroadcast also makes it lastPlaylist. Without
                    // one, the NOT_LOADED broadcast carries the status that loadPlaylist left, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null)
                    {
                        if (playlist != null)
                            sendLoadedBroadcast(filename, playlist);
                    }
                    else
                    {
                        broadcastManager.sendBroadcast(getNotLoadedIntent(filename));
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works from lastPlaylist. Without one there is nothing to expand, and the
            // error broadcast has neither a filename nor an id.
            Playlist source = lastPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // The id is captured so that error broadcasts sent after expansion can name the source
            // playlist.
            String lastPlaylistId = source.id;

            boolean saveAfterExpanding = false;

            // Each id must name a string-array resource. A missing extra leaves 0, for which
            // getStringArray throws Resources.NotFoundException.
            filesId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
            titlesId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
            descriptionsId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
            trackTypesId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
            origFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // A missing filename extra (null) also passes this test. If the save flag is then
            // true, savePlaylist receives null and ends in ERROR_SAVING with an error broadcast.
            if (!"".equals(origFilename))
            {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
            }
            // A CANCEL that arrived before expansion began stops the request here, and the error
            // reports the source id.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                playlist = null;
                return;
            }
            else
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander takes the source's id and title. The source's folder, prefix,
                    // sort order and cache are then copied onto it before expanding.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        expander.folder = source.folder;
                        expander.prefix = source.prefix;
                        expander.sortOrder = source.sortOrder;
                        expander.cache = source.cache;

                        // expand and build run on the worker thread, where a CANCEL can call
                        // expander.cancel() at the same time.
                        playlist = expander.
                                expand(files, titles, descriptions, trackTypes).
                                build();
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }

            // Expander cancellation is checked first, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, lastPlaylistId);
                return;
            }
            else if (playlist != null)
            {
                // The status is stored as EXPANDED before AudioService and the broadcast receivers
                // hear of the new playlist.
                setStatus(PlaylistStatus.EXPANDED);
                // sendExpandedBroadcast makes the expanded playlist lastPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    sendExpandedBroadcast(playlist);
                }
                // The save runs after the EXPANDED broadcast, so listeners get that broadcast
                // before the SAVED or error broadcast from savePlaylist.
                if (saveAfterExpanding)
                    savePlaylist(playlist, origFilename);
            }
            else
            {
                // This branch also covers the case where getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, lastPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever lastPlaylist holds at this moment; a null playlist or a bad
            // filename gives ERROR_SAVING.
            playlist = lastPlaylist;
            filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // handled in onStartCommand rather than onHandleIntent
        }
    }

    /**
     * Loads the file into a new store and returns the playlist only when the load was not
     * cancelled, did not fail and is recent enough; otherwise it returns null. The status becomes
     * FRESH, STALE, ERROR_LOADING or NOT_FOUND. A cancelled store leaves the status at LOADING,
     * and the caller replaces it with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // now is taken before load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled())
                {
                    if (!store.hasFailed())
                    {
                        long age = now - store.lastModified;

                        // A limit of 0 or less accepts any age. With the one-day default of
                        // 86,400,000 ms, a file modified 2 hours ago has age 7,200,000 and is
                        // FRESH, while one modified 25 hours ago has age 90,000,000 and is STALE.
                        // A negative age, meaning lastModified is later than now, is STALE
                        // whenever a limit applies.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                        {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the loaded
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                    else
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come first because FileNotFoundException is a subclass of
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A successful save sends SAVED and returns. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The store for this save replaces the previous store, so CANCEL can reach it.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
                return;
            try
            {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves this instance, and the preferences copy lets static callers in other
        // components read the status through getStatus.
        status = newStatus;
        storeStatus(PrefPlaylistManagerStatus, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, or returns UNKNOWN when none has been stored yet. The value is
     * stored as the enum name, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains(PrefPlaylistManagerStatus))
            {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PrefPlaylistManagerStatus, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes 0 as the maximum age, so loads started by this intent skip the freshness check. The
     * filename is passed as given, and an empty one leads to ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594059_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Also sets lastPlaylist. The broadcast carries only the filename and the playlist id; the
     * playlist itself is reachable through getLastPlaylist.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void sendExpandedBroadcast(Playlist playlist)
    {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    /**
     * Copies status from the field, so callers set the status first. The filename and the id are
     * added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike the error broadcast, this one always includes the filename extra, even when it is
     * null.
     */
    private Intent getNotLoadedIntent(String filename)
    {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        return notLoadedIntent;
    }

    /**
     * All action strings share this prefix. getActionPrefix exposes it while the full names stay
     * private.
     */
    private static final String PREFIX = "com.valvaLin.Audio594059.PlaylistManager.";

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    private static final String
            ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String
            ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.valvaLin.PlaylistManager.extra.";

    private static final String
            EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * storeStatus and getStatus must use the same file name and key for the status to read back.
     */
    private static final String PREFS_NAME = "com.sampleapp.Audio594059.PlaylistManager";

    private static final String PrefPlaylistManagerStatus = "STATUS";
}
