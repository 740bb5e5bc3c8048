/*
 * Runs playlist work as an IntentService: loading a stored playlist, expanding the current one
 * from string-array resources, and saving it, all one intent at a time on the service's worker
 * thread. onHandleIntent picks the job by action, uses Playlist.PlaylistStore for file I/O and
 * Playlist.PlaylistExpander for expansion, and reports each outcome through local broadcasts. The
 * result lives in the static currentPlaylist, which EXPAND and SAVE read and a successful LOAD or
 * EXPAND replaces. Each status change goes both to a volatile field and to private
 * SharedPreferences, so other components can poll it through readStatus. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running store or expander so the worker's
 * later checks return early.
 */
package com.valvaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594062_PlaylistManager extends IntentService
{
  /**
   * Writes the static playlist that a later EXPAND or SAVE intent will use; there is no locking
   * around it, so it should be set before such an intent is started.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any intent is handled, so
    // it is never null in onHandleIntent.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the store is left alone; otherwise an unfinished load or save is
    // marked CANCELLED, and an expander that is started or expanding is cancelled below.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
    {
      playlistFile.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if ((expander != null) && (expander.isStarted() || expander.isExpanding()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancelling here rather than in onHandleIntent matters because the worker thread is busy with
    // the current job; this callback runs on the main thread and can flag it mid-job.
    if ((intent != null) && "com.exampledev.Audio594062.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistFile != null)
      {
        playlistFile.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    // The super call still queues the intent, so a CANCEL also reaches onHandleIntent later, where
    // it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * An {@link IntentService} subclass for handling asynchronous tasks in
   * a service on a separate handler thread.
   */
  public Audio594062_PlaylistManager()
  {
    // The name is used for the service's worker thread.
    super("Audio594062_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.exampledev.Audio594062.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME");
        // Without the extra a file older than one day is rejected as STALE; createLoadIntent
        // passes 0 instead.
        final long expiryMilliSecs = intent.getLongExtra("com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // broadcastError drops a null filename, so the error broadcast then carries only the
        // status.
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist newPlaylist = loadPlaylist(filename, expiryMilliSecs);
        // Cancellation can come from the flag, from the store or from an expander left over from
        // an earlier EXPAND in this instance; any one reports CANCELLED_LOADING.
        if (cancelled || (playlistFile != null) && playlistFile.isCancelled() || (expander != null) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
        // ERROR_LOADING, in the NOT_LOADED broadcast.
        if (newPlaylist != null)
        {
          if (newPlaylist != null)
          {
            // notify app that a new playlist has been loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only after a successful load, after
            // AudioService.onPlaylistLoaded has already seen the new playlist.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.exampledev.Audio594062.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshotting the static into a local keeps this job on one playlist even if
        // setCurrentPlaylist is called meanwhile.
        Playlist playlist = currentPlaylist;
        Playlist newPlaylist = null;
        String playlistId = null;
        if (playlist != null)
        {
          playlistId = playlist.id;
          final int filesResourceId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResourceId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResourceId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResourceId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off even when the flag is true; a null filename passes
          // this check and is rejected later by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              String[] filenames;
              String[] titles;
              String[] descriptions;
              String[] trackTypes;
              // Kept in a field rather than a local so onStartCommand and onDestroy can cancel it
              // from the main thread.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                filenames = resources.getStringArray(filesResourceId);
                titles = resources.getStringArray(titlesResourceId);
                descriptions = resources.getStringArray(descriptionsResourceId);
                trackTypes = resources.getStringArray(trackTypesResourceId);
                // The metadata is copied before expand so the built playlist keeps the tag,
                // author, version and creation time of the source.
                expander.tag = playlist.tag;
                expander.author = playlist.author;
                expander.version = playlist.version;
                expander.createdAt = playlist.createdAt;
                // The four arrays are passed side by side, one per resource ID taken from the
                // intent.
                newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel issued while expand ran is only seen here, after it returns, and the partial
          // result is discarded.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced, so during this call
            // getCurrentPlaylist still returns the old playlist.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              // notify app that the playlist has been expanded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
            {
               // Saving sets SAVING and then SAVED or ERROR_SAVING, so the stored status no longer
               // shows EXPANDED afterwards.
               savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no ID to report, so the error broadcast carries only
          // the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.exampledev.Audio594062.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME");
        // A null currentPlaylist or missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.exampledev.Audio594062.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only on the FRESH path; every other path returns null with status recording
   * why, and a cancelled load leaves status as LOADING for the caller to detect.
   */
  private Playlist loadPlaylist(String filename, long expiryMillisecs)
  {
    Playlist newPlaylist = null;
    // A new store replaces the field each call, so a cancel always targets the latest load.
    playlistFile = new Playlist.PlaylistStore();
    if (playlistFile != null)
    {
      try
      {
        // Taking the time before loading keeps the load's own duration out of the file age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.hasFailed())
        {
          if (playlistFile.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return newPlaylist;
        }
        long fileAgeMillis = now - playlistFile.lastModified;
        // An expiry of zero or less accepts a file of any age, which is what createLoadIntent
        // requests. With the DAY_IN_MILLIS default (24 hours), a file 90000000 ms old is STALE. A
        // negative age, a timestamp after now, is also STALE.
        if ((expiryMillisecs <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= expiryMillisecs)))
        {
          newPlaylist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(newPlaylist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must precede the IOException one because FileNotFoundException is its
        // subclass; it lets callers tell a missing file from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The store replaces the field; with status SAVING, onDestroy will not mark it cancelled.
    playlistFile = new Playlist.PlaylistStore(playlist);
    if (playlistFile == null)
    {
      return;
    }
    try
    {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field serves this instance's own broadcasts; the persisted copy serves readStatus callers
   * elsewhere.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences pref = getSharedPreferences("com.exampledev.Audio594062.PlaylistManager", Context.MODE_PRIVATE);
    if (pref == null)
    {
      return;
    }
    SharedPreferences.Editor editor = pref.edit();
    if (editor != null)
    {
      editor.putString(key, status.name());
      // commit writes synchronously, so a readStatus right after setStatus sees the new value.
      editor.commit();
      return;
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored under the key.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status;
    status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences("com.exampledev.Audio594062.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null)
    {
      if (pref.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * True while a LOAD or EXPAND job is in progress, judged only by the last persisted status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Same check as isLoadingOrExpanding, but for SAVING instead of LOADING.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The explicit component targets this service; a max age of 0 makes loadPlaylist accept the file
   * whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.exampledev.Audio594062.PlaylistManager.action.LOAD", null, context, Audio594062_PlaylistManager.class);
    intent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    // notify app that the playlist has been saved
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The status extra is always present, so receivers can tell which kind of failure occurred even
   * without a filename or ID.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.exampledev.Audio594062.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * These four fields are volatile because the main-thread callbacks write them while the worker
   * thread reads them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so the playlist outlives each service instance and is shared with the static
   * accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Matches the start of the action and broadcast names used here; the extra keys use a different
   * prefix.
   */
  public static String getActionPrefix()
  {
    return "com.exampledev.Audio594062.PlaylistManager.";
  }
}
