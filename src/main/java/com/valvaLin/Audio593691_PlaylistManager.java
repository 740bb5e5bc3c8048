/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. A load reads a stored
 * playlist, accepts it only if it is young enough, and makes it the static current playlist. An
 * expand builds a fuller playlist from the current one plus four string-array resources and may
 * then save it; a save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, where other components read it through
 * getStatus and the is… helpers. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by flagging the running store and expander, which the worker checks around each load and
 * expand.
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

public class Audio593691_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent handles each action except CANCEL, which onStartCommand handles on arrival
	 * instead of waiting in the queue behind running work.
	 */
	public static final String ACTION_LOAD = "com.valvaLin.Audio593691.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valvaLin.Audio593691.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valvaLin.Audio593691.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valvaLin.Audio593691.PlaylistManager.action.CANCEL";
	/**
	 * Every action and broadcast name here starts with this prefix, but the extra keys do not;
	 * getActionPrefix returns it so callers can match this service's actions and broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.valvaLin.Audio593691.PlaylistManager.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED= "com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * NOT_LOADED carries the status, for example STALE or NOT_FOUND, and the filename; ERROR
	 * carries the status plus whichever of filename and playlist id are known.
	 */
	public static final String BROADCAST_ERROR = "com.valvaLin.Audio593691.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.valvaLin.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds a stored playlist may age before a load rejects it as STALE; zero or less
	 * disables the limit, and a load without this extra allows one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.valvaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays an expand reads; each must name an existing array,
	 * since Resources.getStringArray throws Resources.NotFoundException otherwise, including for
	 * the default 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.valvaLin.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valvaLin.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.valvaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.valvaLin.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.valvaLin.PlaylistManager.extra.STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Playlist used by later expand and save operations
	private static Playlist currentPlaylist = null;
	/**
	 * volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the value setStatus last persisted; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    public Audio593691_PlaylistManager() {
        super("Audio593691_PlaylistManager");
    }
    
    /**
     * currentPlaylist is static, so it outlives any one service instance and is shared within the
     * process; successful loads, expands and this setter all replace it.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Obtained before any intent is handled because every broadcast path uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish: the store is flagged cancelled only when the
    	// status is not SAVING and the store is still loading or saving.
    	if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
	    	if (playlistStore.isLoading() || playlistStore.isSaving()) {
	    		// Cancel a load still in progress
	    		playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled whenever it has started or is still expanding, whatever the
    	// status.
    	if (playlistExpander != null) {
    		if (playlistExpander.isStarted() || playlistExpander.isExpanding()) {
    			playlistExpander.cancel();
    		}
    	}
	    super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	boolean stopSelf = false;
    	if (intent != null) {
    		String action = intent.getAction();
    		// CANCEL flags the current store and expander at once, because the worker would
    		// otherwise reach this intent only after the running request ends; the intent still
    		// goes to super and reaches onHandleIntent, which ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistStore != null) {
	    			playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf = true;
    		}
    	}
    	if (stopSelf) {
    		// stopSelf ends the service, so onDestroy also runs its cancellation checks.
    		stopSelf();
    	}
	    return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					DateUtils.DAY_IN_MILLIS); // Default to a day

    			// A missing or empty filename fails at once with ERROR_LOADING and an error
    			// broadcast, before any store is created.
    			if ((filename == null) || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			Playlist playlistInfo = loadPlaylist(filename, maxAge);
    			
    	    	// Cancellation overrides whatever status the load set: even a FRESH result becomes
    	    	// CANCELLED_LOADING and is neither broadcast as loaded nor made current, although
    	    	// loadPlaylist has already passed it to AudioService.
    	    	if (cancelled
    	    			|| ((playlistStore != null) && playlistStore.isCancelled())
    	    			|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		broadcastError(filename, null);
    	    	} else {
	    			if (playlistInfo != null) {
	    				if (playlistInfo != null) {
	    					Intent broadcast = new Intent();
	    					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					Playlist playlist = playlistInfo;
		    				// Only a successful load replaces the shared current playlist; stale,
		    				// missing or failed loads leave the previous one for expand and save.
		    				currentPlaylist = playlist;
		    				
	    					broadcast.putExtra(EXTRA_FILENAME, filename);
	    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    					broadcastManager.sendBroadcast(broadcast);
	    				}
	    			} else {
	    				// Reached when loadPlaylist returned null; receivers tell the cause apart
	    				// by EXTRA_STATUS, for example STALE, NOT_FOUND or ERROR_LOADING.
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcast.putExtra(EXTRA_STATUS, status.name());
	    				broadcast.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(broadcast);
	    			}
    	    	}
				return;
    			
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Expanding works from the current playlist, so a load or setCurrentPlaylist must
    			// have succeeded first; otherwise it fails with ERROR_EXPANDING.
    			Playlist playlistInfo = currentPlaylist;
    			if (playlistInfo == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			// Kept so the cancel and error broadcasts below can name the playlist.
    			String playlistId = playlistInfo.id;
    			
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving after expansion needs the extra to be true and the filename not empty; a
    			// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = (!"".equals(filename)) &&
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    			Playlist expandedPlaylist = null;
    			// A CANCEL that arrived earlier stops the expand before any resources are read.
    			if (cancelled) {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlistInfo.id);
    	    		return;
    			} else if (playlistInfo != null) {
    				Resources resources = getResources();
    				if (resources != null) {
    					// A new expander per request, stored in the field so a CANCEL or onDestroy
    					// on the main thread can reach it while expand runs.
    					playlistExpander = new Playlist.PlaylistExpander(playlistInfo.id, playlistInfo.title);
    					if (playlistExpander != null) {
							// Set all the baseline attributes from the playlistInfo first
    						String[] filesArr = resources.getStringArray(filesResId);
    						String[] titlesArr = resources.getStringArray(titlesResId);
    						String[] descriptionsArr = resources.getStringArray(descriptionsResId);
    						String[] trackTypesArr = resources.getStringArray(trackTypesResId);
    						playlistExpander.description = playlistInfo.description;
    						playlistExpander.author = playlistInfo.author;
    						playlistExpander.artwork = playlistInfo.artwork;
    						playlistExpander.category = playlistInfo.category;
	    					expandedPlaylist = playlistExpander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
    					}
    				}
    			}
    			// Expander cancellation is checked first, so a playlist built after a late cancel
    			// is reported as cancelled, not expanded.
    			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlistId);
    			} else if (expandedPlaylist != null) {
    				// On success AudioService is told first, then the expanded playlist replaces
    				// the current one and is broadcast, and only then is it saved, so a save
    				// failure leaves the expansion in place.
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(expandedPlaylist);
    				if (expandedPlaylist != null) {
    					Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					Playlist playlist = expandedPlaylist;
    					currentPlaylist = playlist;
    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(broadcast);
    				}
    				if (saveAfterExpanding) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// SAVE writes whichever playlist is current, loaded or expanded, to the given
    			// file; savePlaylist sets SAVING again and reports the result.
    			setStatus(PlaylistStatus.SAVING);
    			
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
    			
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Handled in onStartCommand
    		}
    	}
    }
    
    /**
     * Creates a new store, loads the file and returns the playlist only when it is no older than
     * maxAgeMillis; other outcomes return null with the reason in the status. Example: with the
     * one-day default, a file last modified two hours before now is FRESH, one two days old is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlistInfo = null;
    	playlistStore = new Playlist.PlaylistStore();
    	if (playlistStore != null) {
    		try {
    			// now is taken before load, so time spent loading does not count toward the age.
    			long now = System.currentTimeMillis();
    			
    			playlistStore.load(this, filename);
    			// A cancelled or failed load returns null; a cancelled one leaves the status at LOADING.
    			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
    				long age = now - playlistStore.lastModified;
    				// A limit of zero or less accepts any age, which createLoadIntent relies on; a
    				// lastModified later than now gives a negative age and is STALE under a
    				// positive limit.
    				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
	    				playlistInfo = playlistStore.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlistInfo);
    				} else {
	    				setStatus(PlaylistStatus.STALE);
    				}
    			} else if (playlistStore.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
	    	} catch (FileNotFoundException fnfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
		    } catch(IOException ioe) {
		    	ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlistInfo;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlistInfo, String filename) {
    	boolean error = true;
    	if ((playlistInfo != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing playlistStore means a CANCEL now flags this save's store.
    		playlistStore = new Playlist.PlaylistStore(playlistInfo);
    		if (playlistStore != null) {
	    		try {
					playlistStore.save(this, filename);
   					setStatus(PlaylistStatus.SAVED);
   					error = false;
   					broadcastSaved(filename);
			    } catch(IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
    		}
    	}
    	if (error)  {
    		setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }
    
    /**
     * Keeps the in-memory status and the persisted copy in step; the persisted copy is what
     * getStatus and the is… helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences sp = getSharedPreferences("com.valvaLin.Audio593691.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller's next
				// step runs.
				editor.commit();
			}
	    }
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved; Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = null;
	    SharedPreferences sp = context.getSharedPreferences("com.valvaLin.Audio593691.PlaylistManager", Context.MODE_PRIVATE);
	    if ((sp != null) && sp.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    } else {
	    	status = PlaylistStatus.UNKNOWN;
	    }
	    return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio593691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    private void broadcastSaved(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Each error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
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

}
