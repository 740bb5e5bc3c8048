/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * Playlists that must be expanded from resource arrays go through Audio594059_PlaylistManager,
 * which works asynchronously and answers with local broadcasts; the receiver then takes the result
 * from getLastPlaylist and hands it to the service. Service state reaches the screen through the
 * bind callback and through local broadcasts, which update the seek bar, times, title and
 * play/pause pair. Shuffle and repeat choices persist in shared preferences, and ringtone actions
 * from the context menu pass through a write-settings and storage permission chain before
 * SetRingtoneService is started.
 */
package com.valvaLin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the adapter only passes positions and menus back and all playlist
 * logic stays in this class.
 */
public class Audio594059 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Static, so one instance is shared by every copy of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean reloadSavedPlaylist = true;

    /* Broadcast receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null means not registered: onStart creates and registers each receiver only when its field
     * is null, and onStop unregisters it and nulls the field again, so registration stays balanced
     * across repeated start and stop cycles.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent cache-status pass; onStop cancels it and drops the reference so a stopped
     * screen does not redraw its list from a late result.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info ScrollView; written to the saved state only while the
     * dialog shows, restored after recreation, and reset to zero whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. fillTrackInfo sets them, the instance state carries
     * them over recreation, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * The item whose info lookup is in progress. It is set before dialog 3 opens and cleared once
     * results are shown or the lookup is cancelled; if it is still set when the state is saved,
     * onCreate treats the track info dialog as active.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup feeding the track info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption and clear the field.
     */
    LoaderTask metadataTask;
    /**
     * A stream URI equal to this one is not queried again, because isNewStreamUri compares against
     * it. It is carried across recreation under the "LastBad7Html" key; volatile makes a write
     * from any thread visible to later reads.
     */
    volatile String lastFailedStreamUri;
    /**
     * -1 means not yet resolved; onCreate fetches it from StationUtils, and both share actions use
     * it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * Last text passed to setTrackTitle, including an empty string. Several branches compare it
     * with the no_track string to decide whether the title still needs refreshing, and it is saved
     * and restored with the instance state.
     */
    private String statusText;
    /**
     * playlistExpandable marks a playlist built from resource arrays that the manager must expand;
     * it gates saving in onStop and refreshing in onRestart. playFirstOnLoad asks for track 0 to
     * play once the playlist and the service are both present. retainingConfig is set by
     * onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean playlistExpandable,
        playFirstOnLoad,
        retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the options menu kept the refresh item, that is when needRefreshAction
     * was true at inflation; the spinner methods check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressPending remembers a spinner request made before the menu existed so
     * onCreateOptionsMenu can apply it; needRefreshAction decides whether the refresh item is kept
     * at all. Both survive recreation through the saved state.
     */
    private boolean
        startProgressPending,
        needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel listener
     * clear it, it is saved across recreation, and onCreate uses it to force an immediate playlist
     * reload.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be the very object the service holds:
     * onServiceConnected adopts the service's copy when they match, so index and mode changes made
     * here then reach the player as well.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    /**
     * Carry a ringtone request through the permission steps: the code is the ringtone kind (1
     * ringtone, 2 notification, 3 alarm, matching the context menu groups) and the index is the
     * track row. -1 means nothing is pending, and the exits of the permission chain reset both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Background of the music controls, taken from the toolbar swatch when it is not white.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, both replaced by applyColorTheme: the active one for buttons, title
     * and times, the inactive one for the shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * serviceBindRequested stops onStart from binding twice before the connection callback
     * arrives, while serviceBound is set by that callback; onStop unbinds both services whenever
     * either flag is set and clears them. The menu flags gate the context menu entries and their
     * handlers, and blinkVisible holds the visibility the next blink step applies.
     */
    private boolean serviceBound = false, serviceBindRequested = false, ringtoneMenuEnabled = true,
        notificationMenuEnabled = true, alarmMenuEnabled = true,
        shareMenuEnabled = true, showShareOption = true, blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * showTrackInfo and the dialog-3 lookup post through it so dialog work happens there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * displayRotation is read once in onCreate and stays -1 if no display is returned.
     * autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra; -1 means none, and it is
     * reset after the first play attempt it triggers.
     */
    private int displayRotation = -1,
        autoPlayTrackIndex = -1;
    // Service variables
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioService once binding succeeds and reconciles the two playlists: an empty
     * service list takes this screen's list, a matching one replaces it, and a different one is
     * left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is the app's LocalBinder; its serviceRef yields the service instance,
            // which the code below still null-checks before use.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Update the main UI for the current player state.
            updatePlayerUi();
            // Blink the elapsed time if this playlist is paused.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() ==
                AudioService.State.Paused) {
                // A screen reopened onto a paused track resumes blinking the elapsed time, since
                // onStop stopped the blinking.
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Use the playlist of the service if it is the same one,
            // otherwise hand this playlist to the service.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued there, so this
                // screen's list is handed over starting from the first track without restoring an
                // earlier playback position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Tell the service to use the list and start at the top.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // Use the playlist from the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means both sides share one current index
                        // and one set of modes; the adapter is pointed at it too so the rows match
                        // what the service plays. A different playlist in the service is left
                        // untouched.
                        playlist = servicePlaylist;
                        // Reset the current playback position to the top.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        final AudioListAdapter adapter =
                            (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over playFirstOnLoad; both requests are
                // consumed here so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay the given track.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    // Autoplay the first track.
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Update repeat and shuffle icons to reflect user prefs.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop still
            // unbinds because serviceBindRequested stays set until then.
            serviceBound = false;
        }
    };

    // Cache service variables
    private boolean cacheServiceBound;
    /**
     * Receives the AudioCacheService; this connection is bound and unbound together with the audio
     * service's connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // Set the current cache manifest and merge any legacy cache info.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio594059_cache.dat");
            // The status pass needs both the playlist and the cache service; refreshPlaylistView
            // calls this too, so whichever of the two becomes available second actually starts the
            // pass.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * This handler is used to alternately fade the elapsed time display
     * in and out.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag, so successive ticks alternate; stopBlinking forces the view visible again
            // afterwards.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reschedules itself through the seek bar,
     * so the loop ends as soon as playback stops, the service is null, or onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the label then shows 0:00 instead of a
                // formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio594059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved state, then either builds the playlist
     * straight from resource arrays, asks the manager to load a saved one, or waits for a manager
     * operation already in progress. Each path ends with the playlist set now or delivered later
     * by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594059_activity_title);
        // The controls live in a ViewStub and are inflated only here; if inflation yields nothing
        // the stub is hidden instead of leaving an empty area.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated view with the id from its own layout instead of the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set music controls.
        // Play
        if (playButton == null) {
            // Cached in fields because setPlayPauseVisible toggles these two on every state
            // change; the other buttons only need their listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Next
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Shuffle
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Repeat
        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Set the playlist list adapter.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, which lets it skip a full
        // relayout when rows change.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Set the station ID.
        if (stationId == -1) {
            stationId = StationUtils.getStationId(this);
        }
        // Current state
        boolean trackInfoWasActive = false;
        // The saved "ShowingTrackInfo" flag sets trackInfoWasActive. A track info lookup that was
        // pending at save time sets it as well, and it forces the immediate refresh below.
        if (savedInstanceState != null) {
            // Old state
            trackInfoWasActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasActive;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoWasActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title right away so the controls are not blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Keeps the refresh item and save-on-stop behaviour for a playlist whose manager
            // operation was still running when the state was saved.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read before the playlist is set, so whichever of onServiceConnected and
            // refreshPlaylistView later runs with both the service and the playlist present
            // consumes it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // Load or expand the playlist from file or resource IDs.
        if (!Audio594059_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle this screen chooses the source itself. Expandable means the
            // resource arrays name entries the manager must expand into tracks; such a playlist is
            // loaded from the saved file or expanded rather than built inline.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio594059_track_types, R.array.Audio594059_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // A saved playlist older than one day is not loaded.
                long millisecs = DateUtils.DAY_IN_MILLIS;
                // Example: after recreation with the track info dialog open, millisecs is 0, so
                // loadPlaylist accepts no saved file age at all; otherwise a saved file up to one
                // day old is accepted.
                if (showingTrackInfo || trackInfoWasActive) {
                    // Refresh immediately.
                    millisecs = 0;
                }
                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; until
                // then playlist stays null.
                loadPlaylist(millisecs);
            } else {
                // The id matches the one used by expandPlaylist, so playlists from both paths
                // carry the same id; shuffle and repeat come from the stored preferences.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Audio594059/playlist_2";
                builder = builder.addTracks(this,
                    R.array.Audio594059_track_files,
                    R.array.Audio594059_track_titles,
                    R.array.Audio594059_track_descriptions,
                    R.array.Audio594059_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                // Built synchronously, so the adapter can be attached right away rather than after
                // a manager broadcast.
                playlist = builder.build();
                // Set the list adapter.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its pending broadcast will deliver the playlist. Only a
            // fresh launch recomputes the flags here; a recreated screen keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594059_track_types, R.array.Audio594059_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, showRefreshIndicator only records
            // startProgressPending, and onCreateOptionsMenu applies it later.
            if (Audio594059_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Set the volume control to affect media volume by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display the banner ad on start-up.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get the display rotation.
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case displayRotation keeps its initial -1.
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE is the value applyColorTheme reads as "take the colors from the toolbar
        // theme".
        applyColorTheme(Color.WHITE);
    }

    /**
     * Colors the music controls. Color.WHITE means use the toolbar theme's accent; any other value
     * is used as is. The inactive tint starts equal to the active one and is replaced by the
     * theme's normal toolbar color when a toolbar theme resolves. Example: onToolbarSwatchReady
     * passing a dark body text color makes buttons, title and times that color, while the
     * indicators take the theme's normal color if a theme is set.
     */
    private void applyColorTheme(int initialColor) {
        if (initialColor == Color.WHITE) {
            // Take the color from the toolbar theme.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, so activeColor keeps its previous
            // value.
            if (themeId != 0) {
                activeColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.obtainToolbarStyle(this, themeId));
            }
        } else {
            activeColor = initialColor;
        }
        // The inactive color defaults to the active color.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getToolbarNormalColor(ThemeUtils.obtainToolbarStyle(this, themeId), activeColor);
        }
        // Apply theme colors to the music control views.
        ImageView imageView;
        // Play
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Time elapsed
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Previous
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to activeColor while their mode is on.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total play time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs once the toolbar palette is known. A white toolbar leaves the controls' background
     * alone; the body text color then recolors the controls through applyColorTheme, where white
     * again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            // Set the background color of the music controls.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(bodyTextColor);
    }

    /**
     * @return the analytics event name for this activity.
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the two services once per start cycle, registers the three local receivers, and
     * refreshes the controls from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bind to player service if not already bound.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested covers the gap before onServiceConnected sets serviceBound, so a
        // quick stop and start does not bind the same connection twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent(
                "com.valvaLin.audio.action.START",
                null,
                this,
                AudioService.class
            );
            // The same player type 0 is sent by the play button and by the download-and-play
            // intent.
            bindIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service shares the audio service's bind flags, so both are bound here and
            // both are unbound together in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Configure and register for AudioService broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter();
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR drive the
            // controls; TRACK_CHANGED is registered but AudioServiceReceiver takes no action on
            // it.
            audioServiceFilter.addAction("com.valvaLin.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.valvaLin.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.valvaLin.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.valvaLin.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceFilter);
            }
        }
        // Configure and register for SetRingtoneReceiver broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter actionsFilter = new IntentFilter();
            // SetRingtoneReceiver takes no action on either of these results, so a ringtone
            // request shows no outcome on this screen.
            actionsFilter.addAction("com.valvaLin.SetRingtoneService.RINGTONE_SET");
            actionsFilter.addAction("com.valvaLin.SetRingtoneService.ERROR");
            actionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                    actionsFilter);
            }
        }
        // Configure and register for PlaylistManagerReceiver broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter actionsFilter = new IntentFilter();
            // All five manager outcomes go to PlaylistManagerReceiver; PLAYLIST_SAVED is
            // registered but has no effect there.
            actionsFilter.addAction("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionsFilter.addAction("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionsFilter.addAction("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionsFilter.addAction("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionsFilter.addAction("com.valvaLin.Audio594059.PlaylistManager.broadcast.ERROR");
            actionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                    actionsFilter);
            }
        }
        // Update current player state.
        updatePlayerUi();
    }

    /**
     * Brings an expandable playlist up to date when the screen returns from the background: an
     * EXPANDED status only needs a new expansion, a SAVED status reloads the file if it is under a
     * day old, and any other status, such as an operation in progress, leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Refresh the playlist.
            PlaylistStatus pmStatus = Audio594059_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                // No need to reload it, simply expand.
                expandPlaylist();
                return;
            }
            if (pmStatus == PlaylistStatus.SAVED) {
                // Reload it from the saved state.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and player state before the screen may be destroyed;
     * restoreListPosition reads the position back when the adapter is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // It is important to remember to unbind from the service to avoid
    // a memory leak.
    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, stops the cache pass, unbinds both services, unregisters the receivers and
        // drops cached views.
        super.onStop();

        // Skipped while the manager is saving or expanding, since that operation already writes
        // the file.
        if (playlistExpandable && !Audio594059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache status task, if any.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from music player service
        if (serviceBound || serviceBindRequested) {
            // Both connections are released together and both flags are cleared, so the next
            // onStart binds afresh.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid memory leaks
        trackTitleView = null;
        // Cleared so the next lookup finds the views again; with seekBar null, progressUpdater
        // stops rescheduling itself.
        seekBar = null;

        // A spinner left running would otherwise still sit on the refresh item when the screen
        // returns.
        hideRefreshIndicator();
        // Stops the blinking; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    /**
     * Cancels a running track info lookup and drops the lookup item and service references before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        // Avoid memory leaks
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change keeps instance data; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: the pending lookup item, the last failed stream, the
     * dialog flag and scroll, the six info strings, the refresh flags and the status title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows, so when it is hidden the saved state
        // carries no scroll and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with
     * this screen's id and modes is parked with setLastPlaylist first, the manager gets the array
     * resource ids plus the file to save into, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.valvaLin.Audio594059.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio594059_PlaylistManager.class
        );
        // Initialize the playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio594059/playlist_2";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // Parked before startService so the manager has a playlist shell carrying this screen's
        // settings to fill.
        Audio594059_PlaylistManager.setLastPlaylist(builder.build());
        // Add the extras specifying where to get the resource data.
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio594059_track_files);
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio594059_track_titles);
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio594059_track_descriptions);
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio594059_track_types);
        // Add the file name where it should be saved.
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.FILENAME",
            "Audio594059_playlist.json"
        );
        // With saving requested here, the EXPANDED branch of PlaylistManagerReceiver does not save
        // again.
        expandIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        // Start the PlaylistManager expansion process.
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**
     * Points the list at the current playlist, restores the scroll position, starts a cache pass,
     * and then consumes a pending autoplay request if the service is bound.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            // The view is gone.
            return;
        }
        // The adapter is created once; later playlists are swapped into it so the RecyclerView
        // keeps its adapter and layout manager.
        if (playlistView.getAdapter() == null) {
            // Set the list adapter for the first time.
            playlistView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio594059
            ));
        } else {
            // Set the adapter with the new playlist.
            AudioListAdapter adapter =
                (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheStatusTask();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Autoplay the given track.
                boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on a different playlist. Example: paused on this same playlist,
                // nothing starts and the paused track is kept, but the autoplay request is still
                // consumed below.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                // Autoplay the first track.
                final boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Play the track.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a track in the playlist.
     *
     * @param trackIndex
     *            The index of the track in the playlist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the service sees the playlist, so a shared object already
            // points at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter =
            (AudioListAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ?
            adapter.getItem(trackIndex) : null;
        // Without a bound service or a matching adapter row only the local index moves; nothing
        // plays.
        if (item != null && audioService != null) {
            // Use the playlist from the list adapter.
            audioService.setPlaylist(playlist);
            // Reset the current playback position to the top.
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            // Tell the service to use the list and play the selected
            // track.
            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            // Add the selected track index.
            playIntent.putExtra("com.valvaLin.extra.TRACK_INDEX", trackIndex);
            // Start the service, making it audible to other apps.
            startService(playIntent);
            // Force reset of the trackTitleView.
            trackTitleView = null;
            // Ensure the player service is bound so UI state will update.
            if (!serviceBound) {
                // The flag is set first so onStart does not bind a second time before
                // onServiceConnected arrives and refreshes the controls.
                serviceBindRequested = true;
                bindService(
                    playIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
                );
            } else {
                // Update the player UI.
                updatePlayerUi();
            }
        }
    }

    // Retrieves the shared preferences object in which this activity stores its
    // values.
    private SharedPreferences getPrefs() {
        // A fixed shared-preferences file holds the shuffle and repeat modes, while
        // getPreferences, used for the list position, reads a file private to this activity class.
        return getSharedPreferences(
            "com.valvaLin.AudioActivity",
            Context.MODE_PRIVATE
        );
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference, in that order, and shows the message when one is given; the menu passes null and
     * the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Keep the music service and playlist in synch.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the icon.
        updateRepeatIcon(repeatMode);
        // Store the new setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode right afterwards already reads the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on both playlists, reshuffles where needed, updates the indicator and
     * stores the preference. Turning shuffle off only changes the mode field; neither list's order
     * is touched here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service copy is reshuffled only if there is no local list or its order differs
            // from it. When both fields hold the same object, the local shuffle above already
            // reordered it, hasSameOrder holds, and it is not shuffled a second time.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. Because the read defaults to OFF, the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, wins, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = loadPlaylistModePref();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadPlaylistModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the first fully visible row saved by saveListPosition, 0 when nothing was saved, and
     * scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the list position.
            final int listIndex = prefs.getInt("listIndex", 0);
            // Set it.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save the list position.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION, for example when no row is fully visible, is stored as 0
            // so restoreListPosition scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Store the user's current state values
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Save the list position.
                    ed.putInt("listIndex", listIndex);
                    // Save the playlist state.
                    if (playlist != null) {
                        ed.putString(
                            "playerState",
                            playlist.playerState.name());

                        ed.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }
                    // Commit the changes.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and applies a spinner
     * request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option.
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set for expandable playlists; other playlists lose the refresh item
        // entirely and refreshMenuItem stays null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a showRefreshIndicator call made before the menu existed, for example when
            // onCreate found the manager already expanding.
            if (startProgressPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * opens, so changes made with the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle/playlist mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playlistModeMenuItem =
                    shuffleModeSubMenu.findItem(id);
                if (playlistModeMenuItem != null) {
                    playlistModeMenuItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // The menu item to check depends on the repeat mode.
                int id = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
                // repeat_mode_all; OFF and any other value keep repeat_mode_off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        // Defaults set above.
                        break;
                }
                // Check the selected submenu.
                MenuItem checkedRepeatModeItem =
                    repeatModeSubMenu.findItem(id);
                if (checkedRepeatModeItem != null) {
                    checkedRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, go-to-current, shuffle, repeat, refresh and share. rval becomes true for items
     * handled here; the result is true when rval is set and otherwise whatever the base class
     * returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;
        switch (item.getItemId()) {
            // Stop playing
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                rval = true;
                break;
            // Go to current track
            case R.id.goto_current_track:
                // Only a notice is shown for this item; the list is not scrolled.
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                rval = true;
                break;
            // Shuffle mode
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat mode
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they change nothing here and the
                // item falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );
                    rval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null
                    );
                    rval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                    );
                    rval = true;
                }
                break;
            // Refresh playlist
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rval = true;
                break;
            // Share current or selected track and artist
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus a shareable
                // URI, then the local current track, then the station name. Example: now playing
                // text t with a shareable URI u gives the listening_to text for t, a space, then
                // u.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        // The no_track placeholder is not worth sharing, so it leaves title empty
                        // for the URI or the station fallback to fill.
                        title = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                        StationUtils.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                rval = true;
                break;
            default:
                break;
        }
        return rval || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs this one; broadcasts, the
     * seek bar and the transport buttons use it to tell whether the service plays what this screen
     * shows.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row index, which
     * onContextItemSelected reads back. Example: long-pressing row 5 and choosing the alarm entry
     * yields group 3 with item id 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    // Track info
                    menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info
                    );
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices isCellularPhone accepts.
                if (ringtoneMenuEnabled && isCellularPhone()) {
                    menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone
                    );
                }
                if (notificationMenuEnabled) {
                    menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled) {
                    menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareMenuEnabled) {
                    menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * Decodes a context entry: the item id is the track index and the group id the action. An id
     * of -1 and unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            Intent shareIntent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Set the track as the ringtone.
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs the system write-settings grant first; without it
                        // the settings screen is offered, and onActivityResult resumes with the
                        // storage permission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set the track as the notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set the track as the alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share the selected track.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareTitle = describeTrack(selectedItem);
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to,
                                        StationUtils.getStationName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareTitle);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show the track info.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it when ready; only downloadable, non-live items
                // qualify. A PendingIntent wrapping a PLAY intent for AudioService, with the track
                // index, playlist id, manager prefix and optional title, is handed to the cache
                // service to fire once the download finishes.
                case 11:
                    // Download the selected track and play it when it is ready.
                    if (playlist != null) {
                        AudioItem trackItem =
                            playlist.getItem(index);
                        if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps it distinct from
                            // earlier ones for the same service, so with flags 0 the system does
                            // not hand back an existing PendingIntent carrying old extras.
                            int requestCode = RequestCodes.next();
                            // Create the play intent.
                            Playlist currentList = playlist;
                            String trackTitle = trackItem.title;
                            Intent serviceIntent = new Intent(
                                "com.valvaLin.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            serviceIntent.putExtra("com.valvaLin.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                serviceIntent.putExtra("com.valvaLin.extra.PLAYLIST_ID", currentList.id);
                            }
                            serviceIntent.putExtra("com.valvaLin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594059_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.valvaLin.extra.TITLE", trackTitle);
                            }
                            // Lets the service reload the playlist if needed.
                            Intent loadIntent = Audio594059_PlaylistManager.createLoadIntent(this,
                                "Audio594059_playlist.json");
                            serviceIntent.putExtra("com.valvaLin.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent,
                                0
                            );
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI and the same play intent, and
                                // startService also starts the cache service if it is not running.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                        trackItem.uri,
                                        false,
                                        true,
                                        playIntent);
                                } else {
                                    // Force a request to cache the track.
                                    Intent cacheIntent = new Intent(
                                        "com.valvaLin.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    // Add extras for cache service.
                                    cacheIntent.putExtra(
                                        "com.valvaLin.extra.FROM_URI",
                                        trackItem.uri
                                    );
                                    // Autoplay when the download completes.
                                    cacheIntent.putExtra(
                                        "com.valvaLin.extra.AUTOPLAY",
                                        true
                                    );
                                    cacheIntent.putExtra(
                                        "com.valvaLin.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                // Queues the download without autoplay, with the same eligibility rules as the
                // download-and-play entry.
                case 12:
                    // Schedule download of selected track.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                            } else {
                                // Force a request to cache the track.
                                Intent cacheIntent = new Intent(
                                    "com.valvaLin.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                // Add extras for cache service.
                                cacheIntent.putExtra(
                                    "com.valvaLin.extra.FROM_URI",
                                    trackItem.uri
                                );
                                // Don't start playing as soon as the
                                // track is added.
                                cacheIntent.putExtra(
                                    "com.valvaLin.extra.AUTOPLAY",
                                    false
                                );
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    // Cancel the download of the selected track.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14:
                    // Play the selected track.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play the selected track.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; the start position is reset first so a later play begins
                // from the top.
                case 16:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService
                            .getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio594059.this,
                            audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService
                            .getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio594059.this,
                            audioService.getClass()));
                    }
                    break;
                // Restarts the chosen track from 0 if it is the one playing, and gives the row's
                // cache key priority 0 whenever the cache service is bound, then redraws the list
                // if anything changed.
                case 18:
                    // Prioritize the selected track.
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        if (playlist.isSameAs(audioService
                            .getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(
                                0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(
                                    playlist.getCacheKey(index), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getCacheKey(index), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    // Delete the selected track.
                    if (playlist != null) {
                        AudioItem trackItem =
                            playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                // Force a request to delete the track.
                                Intent cacheIntent = new Intent(
                                    "com.valvaLin.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                // Add the URI for cache service.
                                cacheIntent.putExtra(
                                    "com.valvaLin.extra.FROM_URI",
                                    trackItem.uri
                                );
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Storage step of the ringtone chain, reached once write-settings is granted. Checks the
     * storage permission and asks for it with the ringtone kind as request code, so
     * onRequestPermissionsResult can tell the kinds apart; when already granted the sound is set
     * at once and the pending pair cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the platform says one should be shown; its OK
            // button makes the actual request, while Cancel or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(
                                        Audio594059.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Request the permission. A callback will return the result.
                ActivityCompat.requestPermissions(
                    this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        } else {
            // Permission was previously granted.
            switch (ringtoneType) {
                case 1:
                    // Ringtone
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification sound
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm sound
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // No-op
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart through the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Finishes the ringtone chain: request codes 1, 2 and 3 set the pending track as ringtone,
     * notification or alarm if the first result is a grant. A cancelled request arrives with empty
     * arrays and counts as a refusal; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Ringtone permission
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Notification sound permission
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Alarm sound permission
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, so a stale index is not
        // reused by a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Write-settings step of the ringtone chain: explains the request, then opens the system
     * write-settings screen for this package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        // Show the custom permission dialog.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch settings...then when the user
                            // grants permission, generate the ringtone.
                            Intent grantIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            grantIntent.setData(Uri.parse("package:com.valvaLin"));
                            startActivityForResult(grantIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before Android M the write-settings grant is not checked at runtime, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog for the given item and metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        // Posting to mainHandler moves the dialog swap onto the UI thread whichever thread calls
        // this; dialog 3 is removed before dialog 2 is shown so the progress dialog does not stay
        // behind.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        // Example: with lastFailedStreamUri "u", the URI "u" is not new and "v" is; when
        // lastFailedStreamUri is null any non-null URI is new.
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * info is fetched; other ids go to the base class. Dialogs made here are reused by showDialog
     * until removeDialog discards them, so per-show work happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view inflated just above has no parent because the AlertDialog supplies one;
                // it is kept in trackInfoView for onPrepareDialog and the saved state.
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and discards the dialog
                        // so the next request builds it anew.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the lookup that later
     * shows dialog 2. Because the lookup starts here, a dialog 3 restored after recreation starts
     * it again for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied to a local and written back, so pendingTrackItem stays set while
            // whichever lookup below runs.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams query the stream's metadata unless the URI is null or the last
                // failed one; then the dialog shows with empty metadata instead.
                if (trackItem.type.isLiveStream()) {
                    if (isNewStreamUri(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // Read the stream metadata in the background.
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio594059_StreamMetadataListener(this, trackItem));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                // Read the track tags in the background.
                MetadataCallback tagListener = new Audio594059_TrackMetadataCallback(this, trackItem);
                // Bundled assets are opened through the asset manager, prefixed by the playlist
                // folder when it is non-empty. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                if (trackItem.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        // A dialog restored after a rotation comes before the manager has
                        // answered; its last playlist is the one this screen shows.
                        Playlist shown = playlist != null ? playlist : Audio594059_PlaylistManager.getLastPlaylist();
                        String folder = shown != null ? shown.folder : null;
                        String path = folder != null && !"".equals(folder) ?
                            folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            // Show what is known about the track.
                            mainHandler.post(new Audio594059_ShowUntaggedTrackInfo(this, trackItem));
                        }
                        return;
                    }
                }
                // Anything else is read by StreamInfoTask from its URI.
                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] { trackItem.uri });
                return;
            }
            // Without a pending item there is nothing to look up, so the unavailable callback is
            // posted instead.
            if (mainHandler != null) {
                mainHandler.post(new Audio594059_TrackInfoUnavailable(this));
            }
        }
    }

    // The track-info callbacks Audio594059_StreamMetadataListener, Audio594059_TrackMetadataCallback and
    // Audio594059_ShowUntaggedTrackInfo call these.

    static void showStreamTrackInfo(Audio594059 activity, AudioItem item, StreamMetadata metadata) {
        // Static entry points with package access let the separate callback classes drive this
        // activity's private state; this one hands off to showTrackInfo, which posts to the UI
        // thread.
        activity.showTrackInfo(item, metadata);
    }

    static void clearPendingLookup(Audio594059 activity) {
        // Clears the lookup state without cancelling anything.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio594059 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio594059 activity) {
        // Discards dialog 2 so the next showDialog(2) builds it again.
        activity.removeDialog(2);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
     * now holds and a request is pending, the chain continues with the storage permission; without
     * the grant the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the ringtone chain. Checks in order: external storage mounted, a playlist, a
     * valid index, not a live stream, and for the ringtone kind a cellular device. Each failure
     * shows a toast and stops; on success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.valvaLin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise tests the
     * file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the strings dialog 2 shows. With real metadata the title gains the current song after
     * a blank line, and the shoutcast section lists status, listeners, peak, maximum and bitrate.
     * Example: item title "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata counts as missing when null or the same object StreamMetadata.empty() returns;
        // identity, not equality, is compared.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online and zero as offline; each line is joined with the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every path, so those sections stay hidden in the
        // dialog; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands the given playlist to the service, keeping the current track
     * of the service if it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service holds a different object, a playlist that is not isSameAs the
                // new one returns early, so the service keeps its own list untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item, then by URI. Example: the service's index 3 is stale, and
                    // the playing item sits at 5 in the new list, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An unmatched item leaves -1, which fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's state and replaces the service's list,
                // with the start position back at zero.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Starts a CacheStatusTask for this screen once the playlist and the cache service are both there. */
    private void startCacheStatusTask() {
        if (playlist != null && audioCacheService != null) {
            // Each call creates a fresh task because an AsyncTask can execute only once; the field
            // holds the latest so onStop can cancel it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Background task that brings the cache state of the playlist items
     * up to date.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Set by startCacheStatusTask before execute; the worker thread reads the playlist and
         * both services through it.
         */
        Audio594059 activity;

        /**
         * Walks the playlist on a worker thread and corrects each loaded cache item: download
         * flags against files on disk, queued items against the auto-download setting, and playing
         * states against what the service plays. Returns true when anything changed so
         * onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Get the cache settings.
                boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For each item in the playlist...
                    boolean isSamePlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so no row here counts as playing.
                    AudioItem currentItem =
                        (isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so a cancelled pass stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean playCurrent = playlistItem
                                .isSame(currentItem);
                            if (activity.audioCacheService
                                .isLoaded(fromUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(fromUri);
                                // A flagged download keeps its flag only if downloads are kept and
                                // the file exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    // Clear the "new" flag if the file doesn't exist.
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(
                                            fromUri,
                                            false
                                        );
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag either gains the flag,
                                    // when downloads are kept and the file is present, or falls
                                    // back to NONE.
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(
                                            fromUri,
                                            true
                                        );
                                    } else {
                                        activity.audioCacheService.setState(
                                            fromUri,
                                            CacheItem.State.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                // Set queued tracks to appropriate state.
                                CacheItem.State state = cacheItem.state;
                                // The state is read from the cache item fetched before the updates
                                // above. Queued tracks start downloading when auto-download is on
                                // and the track is downloadable and not live.
                                if (autoDownload &&
                                    state == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                            playlistItem.uri
                                        );
                                    }
                                } else if ((state == CacheItem.State.PLAYING ||
                                    state == CacheItem.State.STREAMING) &&
                                    (!isSamePlaylist || !playCurrent)) {
                                    // A row still marked playing or streaming that the service is
                                    // not playing on this list is set to STOPPED.
                                    activity.audioCacheService.setState(
                                        fromUri, CacheItem.State.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // Set the state of the selected item.
                            if (isSamePlaylist && playCurrent) {
                                // The service's current track gets STREAMING, PLAYING or PAUSED to
                                // match the player; a stopped player leaves its state alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                            fromUri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(
                                            fromUri, CacheItem.State.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                        fromUri, CacheItem.State.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is gone. Update the cache state based only
                    // on CachePreferences
                    int count = activity.playlist.size();
                    // Without the service only the download checks run; continue skips rows that
                    // need no change, so updateAdapter is not set for them.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            if (activity.audioCacheService
                                .isLoaded(fromUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Clear the "new" flag if the file doesn't exist.
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                        .setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state !=
                                        CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(
                                            fromUri,
                                            true
                                        );
                                    } else {
                                        activity.audioCacheService.setState(
                                            fromUri,
                                            CacheItem.State.NONE
                                        );
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            return updateAdapter;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; redraws only when the pass changed something, was not
            // cancelled, and the list view still exists.
            Boolean updateAdapter = (Boolean) result;
            if (!isCancelled() && updateAdapter && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Handles results broadcast by AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts about a playlist other than this screen's are dropped first, so the controls
         * follow the service only while it plays what is shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // Update does not apply to currently loaded playlist.
                return;
            }
            if ("com.valvaLin.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.valvaLin.extra.STATE");
                intent.getIntExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no State constant.
                AudioService.State newState =
                    AudioService.State.valueOf(stateName);
                // Paused is the only state that starts blinkHandler. The other states call
                // stopBlinking, which resets it and leaves the elapsed time visible.
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // A leftover track title is cleared on stop; a no_track text already shown
                        // is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            // Clear the text so the list will refresh and show
                            // just the "next track" message.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        // No-op
                        break;
                }
                // Redraw the list to reflect the new music state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvaLin.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the elapsed label to the broadcast position, 0 when the extra
                // is missing.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.valvaLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.valvaLin.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped and a real title is still shown becomes empty instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the text so the list will refresh and show
                        // just the "next track" message.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvaLin.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            } else if ("com.valvaLin.broadcast.ERROR".equals(action)) {
                // Display the error message to the user.
                String errorMessage =
                    intent.getStringExtra("com.valvaLin.extra.ERROR_MESSAGE");
                // The error text replaces the track title until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's answers: a loaded or expanded playlist replaces the shown one with
         * the stored modes applied and is handed to the service; a missing saved file triggers an
         * expansion; an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays the same playlist.
                boolean isSamePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // isSamePlaylist above is computed before the playlist is replaced, and it is also
                // true when the service has no playlist yet, so an idle service adopts the loaded
                // list.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio594059_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Synch the playlist in the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Update the shuffle and repeat icons, if they exist.
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the playlist to disk.
                    savePlaylist();
                    // This second setPlaylist runs after syncServicePlaylist, so a bound service
                    // whose list matched the old one, or had none, ends up on the new list even if
                    // syncServicePlaylist returned early.
                    if (isSamePlaylist) {
                        // Update the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Resumes blinking if the service is paused on the newly loaded list.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() ==
                        AudioService.State.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded, list update can now start.
                boolean isSamePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio594059_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Synch the playlist in the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Update the shuffle and repeat icons, if they exist.
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        // Update the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to hand over.
                hideRefreshIndicator();
            } else if ("com.valvaLin.Audio594059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("com.valvaLin.Audio594059.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                    intent.getStringExtra("com.valvaLin.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs action here: it stops the spinner that
                    // expandPlaylist started.
                    switch (status) {
                        case ERROR_SAVING:
                            // No-op
                            break;
                        case ERROR_LOADING:
                            // No-op
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            // No-op
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone outcomes are received without any change to the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            } else if ("com.valvaLin.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Puts the progress view on the refresh item; with no item yet it only records the request for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the action view when the item exists, and in every case drops a pending spinner
     * request.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Re-reads the seek bar and syncs the controls with the service. When the service is unbound
     * or plays another playlist, everything resets to an idle look; otherwise range, position,
     * times, title and the play/pause pair follow the service, and the seek bar listener is
     * installed.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int maxDuration = audioService.getDuration();
                seekBar.setMax(maxDuration);
                // The title is replaced only if there is no cached view, no title yet, or the
                // placeholder; a title set by a broadcast stays.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop while playing; progressUpdater keeps
                // reposting itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Installed on every refresh, replacing the previous listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar uiSeekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so progress set from code does not loop back
                    // into the service; the label follows the drag even when the service plays
                    // another list.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The answer arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which leads to expandPlaylist; onCreate passes 0 or one day,
     * onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from disk.
        Intent playlistIntent = new Intent(
            "com.valvaLin.Audio594059.PlaylistManager.action.LOAD",
            null,
            this,
            Audio594059_PlaylistManager.class
        );
        // Define the name of the file where the playlist is stored.
        playlistIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.FILENAME",
            "Audio594059_playlist.json"
        );
        // If the saved file is too old, it is not loaded.
        playlistIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(playlistIntent);
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; the playlist is parked with
     * setLastPlaylist before the service is started so the manager has it.
     */
    private void savePlaylist() {
        // Save the user's playlist changes to disk.
        Intent playlistIntent = new Intent(
            "com.valvaLin.Audio594059.PlaylistManager.action.SAVE",
            null,
            this,
            Audio594059_PlaylistManager.class
        );
        // Define the name of the file where the playlist will be stored.
        playlistIntent.putExtra(
            "com.valvaLin.PlaylistManager.extra.FILENAME",
            "Audio594059_playlist.json"
        );
        Audio594059_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Shows exactly one of play and pause. playing is forced false unless the service plays this
     * playlist, so playback of another list shows the play button here.
     */
    private void setPlayPauseVisible(boolean playing) {
        // Show "pause" if the current track is playing and "play" otherwise.
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and only takes the active tint; SEQUENTIAL and any other
     * mode reset the image and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image; OFF, ALL_TRACKS and other modes show the plain repeat
     * image. OFF and unknown modes use the inactive tint, the other two end with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is created lazily and reused, so quick repeated taps replace its text instead of
     * queueing several toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create a toast if necessary.
            if (toast == null) {
                // Create a toast with an empty message.
                toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Set the toast message.
                toast.setText(message);
                // Display the toast.
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached; a missing view is skipped quietly, which
        // setCurrentTime and setTrackTitle below repeat.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so later comparisons and the
     * saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until setCurrentTime has cached the elapsed-time view; then it stops the
     * handler and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            // Start with the time display visible.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for a track: title, then album, artist and year in parentheses as far as
     * present, then the URI when shareable, all wrapped in the listening_to string. Example: title
     * "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". An item without a title
     * falls back to its URI.
     */
    private String describeTrack(AudioItem trackItem) {
        String title = "";
        if (trackItem != null) {
            final String name = trackItem.title;
            if (name != null && name.length() > 0) {
                final String album = trackItem.album;
                final String artist = trackItem.artist;
                final String date = trackItem.year;
                boolean haveAlbum = album != null &&
                    album.length() > 0,
                    haveArtist = artist != null &&
                        artist.length() > 0,
                    haveDate = date != null &&
                        date.length() > 0;
                if (haveAlbum || haveArtist || haveDate) {
                    title = name + " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDate) {
                            title += ", " + date;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            title += ", " + date;
                        }
                    } else if (haveDate) {
                        title += date;
                    }
                    title += ")";
                } else {
                    title = name;
                }
                if (trackItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else {
                final String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    title = trackItem.uri;
                }
            }
        }
        // The listening_to wrapper is applied even when title stayed empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Dispatches the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 without a playlist.
            if (audioService != null) {
                // Synch the service playlist and the list adapter.
                audioService.setPlaylist(playlist);
                // Start at the beginning.
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Add the selected track index.
                playIntent.putExtra(
                    "com.valvaLin.extra.TRACK_INDEX",
                    playlist != null ?
                        playlist.getCurrentIndex() :
                        0
                );
                // Add the player type.
                playIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                // Start the service, making it audible to other apps.
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass())
                );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass())
                );
            }
        } else if (id == R.id.prev) {
            // Play the previous track.
            if (isCurrentPlaylist()) {
                // Prev and next go through the service only when it plays this playlist; otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                startService(new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass())
                );
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Show an error if there is no playlist to navigate
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            // Play the next track.
            if (isCurrentPlaylist()) {
                startService(new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass())
                );
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Show an error if there is no playlist to navigate
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Change the repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
