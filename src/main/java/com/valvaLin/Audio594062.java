/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks the download and cache state of each track. onCreate
 * builds a fixed playlist from resource arrays, or asks Audio594062_PlaylistManager to load or
 * expand an expandable one. In that case the manager's local broadcasts later install the
 * playlist, pass it to the audio service and refresh the adapter. onStart binds both services and
 * registers three local receivers, and onStop releases them again and saves an expandable
 * playlist. Broadcasts from the audio service move the seek bar, time labels, title and play/pause
 * buttons. Context-menu groups lead to playback, cache, share, track-info dialog and set-as-sound
 * actions, the last of which may first go through permission dialogs, and shuffle and repeat modes
 * are kept in shared preferences.
 */
package com.valvaLin;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio594062 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    // Check to see if we're on a device that connects to phones.
    private boolean isPhoneDevice() {
        // A null TelephonyManager also counts as a phone device, so the result is false only when
        // a manager exists and reports PHONE_TYPE_NONE. The result decides whether the ringtone
        // context-menu item is added and whether setTrackAsSound accepts TYPE_RINGTONE.
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Status variables
    private int primaryColor;   // Color of toolbar
    /**
     * Holds its default until applyColors replaces it with the toolbar theme's accent color or
     * with a swatch color. It tints the playback buttons, the title and time labels, and any
     * shuffle or repeat indicator that is switched on.
     */
    private int accentColor = -536870913;    // Color of controls in toolbar
    /**
     * applyColors first sets this equal to accentColor and then derives it from the toolbar style
     * when a theme is found. It tints the shuffle and repeat indicators while their mode is off.
     */
    private int normalColor = -536870913;  // Color of controls outside the toolbar

    // Service bound status type and receivers
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued, before onServiceConnected has run. Together with
     * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a connection
     * that has not yet completed.
     */
    private boolean bindPending = false;
    /**
     * Set true and false only by cacheConnection's callbacks; the cache code elsewhere checks
     * cacheService for null instead of this flag.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent task started by startCacheSync. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheListener cacheListener;

    // Variables used by track info dialog box.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState refreshes
     * it from the live view, onCreate restores it, and onPrepareDialog scrolls back to it. Showing
     * a freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and survive recreation through the saved
     * state. onPrepareDialog hides the heading, line and text views of each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate counts the lookup as pending and the restored progress dialog starts it again
     * through onPrepareDialog. It is cleared when a result is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it.
     */
    LoaderTask pendingTask;
    /**
     * Read by isNewStreamUri before a live stream is queried, and saved and restored with the
     * instance state. Because the field is volatile, a write made on another thread is seen by the
     * next read on the UI thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the playlist is expandable. onCreateOptionsMenu uses it to decide whether the
     * refresh action stays in the toolbar.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop saves the playlist and whether onRestart loads or expands it again
     * through the playlist manager.
     */
    private boolean playlistIsExpandable;
    private boolean startProgressWhenReady; // If true, start progress indicator when onCreateOptionsMenu menu is created and refreshMenuItem is populated
    /**
     * Null before the menu exists or when the refresh item was removed. showRefreshIndicator then
     * sets startProgressWhenReady, so the spinner starts once onCreateOptionsMenu has the item.
     */
    private MenuItem refreshMenuItem; // Obtained in onCreateOptionsMenu
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * parent navigation.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * These constants are used as context-menu group ids, and each menu item's id carries the
     * track index. The three set-as-sound groups, 1 to 3, are also passed as permission request
     * codes, and onRequestPermissionsResult reads them back through the equal PERM_REQUEST_
     * values.
     */
    static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY_ITEM = 14;
    static final int MENU_GROUP_STREAM_ITEM = 15;
    static final int MENU_GROUP_PAUSE_ITEM = 16;
    static final int MENU_GROUP_STOP_ITEM = 17;
    static final int MENU_GROUP_RESTART_ITEM = 18;
    static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Equal to MENU_GROUP_SET_AS_RINGTONE, MENU_GROUP_SET_AS_NOTIFICATION_SOUND and
     * MENU_GROUP_SET_AS_ALARM_SOUND. That equality lets a group id passed to requestPermissions
     * come back here as the request code.
     */
    static final int PERM_REQUEST_SET_AS_RINGTONE = 1;
    static final int PERM_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    static final int PERM_REQUEST_SET_AS_ALARM_SOUND = 3;

    // Preference settings
    private boolean ringtoneEnabled = true;
    /**
     * No method of this class assigns these flags or ringtoneEnabled above. Each one both adds its
     * context-menu item and is checked again when that item is selected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is always shown as a toolbar icon; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;


    // Variables used by permissions handling.
    private int pendingPermissionCode = -1;
    /**
     * pendingPermissionCode and pendingTrackIndex hold a set-as-sound request while it passes
     * through a rationale dialog, the system write-settings screen or a runtime permission prompt.
     * A value of -1 means nothing is pending, and every finishing, declining or cancelling path
     * puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The last text given to setTrackTitle, saved in the instance state. Several paths compare it
     * with the no_track string to decide whether a new title should replace it.
     */
    private String statusText;

    /**
     * Ids passed to showDialog, which the base class hands to onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the info dialog is open. Its OK button and cancel listener clear it. Because it
     * is saved, onCreate can pass a playlist max age of 0 after a rotation that happens while the
     * dialog is up.
     */
    boolean showingTrackInfo;

    // Status variables for toolbar button controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The visibility the next blinker tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * The display rotation read in onCreate; it stays -1 when there is no default display.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity, so it posts work to the main thread. showTrackInfo and the
     * track-info lookup paths use it to reach dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Station id used in fallback share text. It is -1 until onCreate asks StationUtils for it.
     */
    int shareSourceId = -1;

    // Audio playlist and service variables
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack, read from the launching intent, is the track to start automatically, with -1
     * for none. startPlayPending asks for track 0 instead. updateAdapter and onServiceConnected
     * each act on these once both the playlist and the service exist, and then clear them.
     */
    private boolean startPlayPending;
    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance
     * when both describe the same list, so that later changes reach the service directly.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so most code
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The cache code calls it directly when it is present and
     * otherwise sends an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    @Override
    protected void setContentView() {
    	// Called by the base activity to put the audio layout, with its toolbar, list and control
    	// stub, on screen.
    	setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title in toolbar.
        setToolbarTitle(R.string.Audio594062_activity_title);

        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Once a stub has been replaced by its inflated layout it is no longer in the view tree,
        // so this block runs only on a fresh layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it. A null
            // result hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons to listener.
        if (playButton == null) {
            // The buttons are cached so updatePlayPauseButtons can reuse them; a null field is
            // looked up again here and there.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The prev, next, shuffle and repeat buttons are not cached. Their clicks reach onClick,
        // which tells them apart by view id.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The list is assumed to exist in the layout. setHasFixedSize tells RecyclerView that
        // adapter changes never alter the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still at its initial -1.
        if (shareSourceId == -1) {
            shareSourceId = StationUtils.getStationId(this);
        }

        // Get information passed in saved instance state.
        boolean trackInfoPending;
        // trackInfoPending is true when the saved state had the info dialog open or had a lookup
        // in progress. Its only use is choosing the playlist max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each value is read back under the same key that onSaveInstanceState writes it with.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back into the title view at once, before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored so the refresh spinner and the refresh action come
            // back. They are also the values the manager-busy branch below keeps, since that
            // branch recomputes them only on a fresh start.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get track to start automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no automatic start. The value is used later by updateAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false after onCreate. No method of this class sets it true.
        startPlayPending = false;

        // Set up our playlist. We must do this before we start the music service.
        if (!Audio594062_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we're using an expandable playlist.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio594062_track_types, R.array.Audio594062_track_files);
            // Expandable playlists are fetched asynchronously by the playlist manager service.
            // Non-expandable ones are built here at once from the resource arrays.
            if (playlistIsExpandable) {
                // Launch command to obtain the expandable playlist.
                needRefreshAction = true;
                // A cached playlist up to a day old is accepted normally. While a
                // track-info dialog is open or pending, 0 is passed instead.
                long maxAgeInMillisecs = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // Only starts the manager service, so the playlist field stays null for now. It is
                // filled when PLAYLIST_LOADED arrives, or after PLAYLIST_NOT_LOADED triggers
                // expandPlaylist and PLAYLIST_EXPANDED follows.
                loadPlaylist(maxAgeInMillisecs);

            } else {
                // Get regular, non-expandable playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its template the same id, so the fixed and the expanded
                // builds of this screen's playlist carry one id.
                playlistBuilder.id = "Audio594062/playlist_3";
                Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this, R.array.Audio594062_track_files,
                                                            R.array.Audio594062_track_titles,
                                                            R.array.Audio594062_track_descriptions,
                                                            R.array.Audio594062_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The playlist field is still null here, so both modes come from the saved
                // preferences. With nothing stored they are SEQUENTIAL and OFF.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the owner class; expandPlaylist builds its template with the
                // same id.
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                // Creates the adapter, restores the scroll position and starts a cache sync. The
                // audio service is not bound yet, so the autoplay step waits for
                // onServiceConnected.
                updateAdapter();
            }
        } else {
            // On a fresh start nothing was restored, so the flags are computed from the resources.
            // On recreation the restored values above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio594062_track_types, R.array.Audio594062_track_files);
            }
            // Only expansion shows the spinner. A load in progress runs without it and leads to
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (Audio594062_PlaylistManager.isExpanding(this)) {
                // Playlist is being processed in background. Show Refresh progress indicator.
                showRefreshIndicator();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start ad reloader
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored in displayRotation for the rest of the activity.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the accent from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a real color.
        applyColors(-1);

    }

    /**
     * A colorSwatch of -1 reads the accent from the toolbar theme, and any other value becomes the
     * accent directly. Color.WHITE has the int value -1, so a white body text color from
     * onToolbarSwatchReady also takes the theme path. When the theme attribute resolves to 0,
     * accentColor keeps its previous value.
     */
    private void applyColors(int colorSwatch) {
        // Apply colors to various views
        if (colorSwatch == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId));
            }
        } else {
            accentColor = colorSwatch;
        }

        // normalColor starts equal to accentColor and is replaced by the style's normal color when
        // a toolbar theme exists; getToolbarNormalColor receives the accent as input.
        normalColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            normalColor = ThemeUtils.getToolbarNormalColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId), accentColor);
        }

        // Playback buttons and labels get accentColor. The shuffle and repeat indicators start in
        // normalColor, and updateShuffleIcon and updateRepeatIcon switch them to accentColor when
        // a mode is on. Each view that is missing from the layout is skipped.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    // Override from AndromoActivity.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Color.WHITE means no swatch color, so the control bar keeps its background.
        if (swatchColor != Color.WHITE) {
            // The swatch is kept in primaryColor and painted as the background of the control bar.
            primaryColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(primaryColor);
            }
        }

        // Runs whether or not the swatch is used, so icons and text follow bodyTextColor; see
        // applyColors for how a value of -1 is treated.
        applyColors(bodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type label reported to the base class's analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio594062_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventKey() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }



    /**
     * Called when the activity is becoming visible to the user. Follows onCreate
     * or, if the application was stopped, onRestart. it is followed by
     * onResume.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so that a preference change made elsewhere takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound in one step and unbound together in onStop, which is why one
        // bindPending flag covers both connections.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action with PLAYER_TYPE 0 is delivered through the bind intent.
            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // runs later on the main thread.
            Intent intent = new Intent("com.valvaLin.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start. onStop unregisters it and sets the
        // field back to null so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            // Set up receiver for service broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.valvaLin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvaLin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvaLin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvaLin.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Set up receiver for ringtone service broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.valvaLin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvaLin.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up receiver for playlist manager broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.exampledev.Audio594062.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet, so this first call resets the controls to
        // their no-track state; onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Check if we can go to parent.
     * @return True if we can switch to the parent
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full options menu is inflated first, and the share and refresh items are then kept
        // or removed according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the prepared menu to the base class's own variant of this method with the
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        // Runs each time the menu opens, so the checked entry always follows the current shuffle
        // and repeat modes. For example, SEQUENTIAL checks shuffle_mode_off and ONE_TRACK checks
        // repeat_mode_single.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_on;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;

        // Items not handled here, and the shuffle items, which leave handled false, also reach the
        // base class through the final return.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh playlist
                saveListPosition();
                // The list position is saved first, so that when PLAYLIST_EXPANDED arrives,
                // updateAdapter scrolls back to the same row through restoreListPosition.
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share a message
                String shareMessage = "";
                // When the service has a track, its now-playing text and the current item's
                // shareable URI are joined. For example, text "Song" and URI "u" make
                // listening_to("Song") followed by " u". A now-playing text equal to the no_track
                // placeholder is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    // Get now playing text.
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, text);
                    }

                    // Add track URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    }

                } else {
                    // Without a service track, the playlist's current item is labelled by
                    // formatTrackLabel instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = formatTrackLabel(currentItem);
                    }
                }
                // If both paths above left the message empty, the station name is used.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationUtils.getStationName(this, shareSourceId));
                }

                // A plain-text ACTION_SEND intent started directly, so the system picks the
                // receiving app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                // Stop playing
                if(audioService!=null){
                    // Sent as a command to the service class, whichever subclass it is.
                    startService(new Intent(audioService.getStopAction(), null, Audio594062.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is set here, and returning false also lets the base class see the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Play tracks in random order.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Set repeat mode.
                if (playlist != null) {
                    // The repeat items count as handled only when a playlist exists; otherwise the
                    // base class gets them.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class sees only items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed. The counterpart to
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's player state and current index are stored every
        // time the screen pauses.
        saveListPosition();
        // Reset on each pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is reloaded in the same container that onCreate filled.
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable) {
            if (!Audio594062_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling before unbinding lets the task's loops stop at their next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are released even if onServiceConnected never ran, which bindPending
        // covers. audioService itself is left set until onDestroy.
        if (serviceBound || bindPending) {
            // Close the service.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that setTrackTitle and updatePlayerUi look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;

        // The spinner is hidden now because PLAYLIST_EXPANDED arrives only while the receivers are
        // registered.
        hideRefreshIndicator();
        // onServiceConnected starts the blinking again while paused.
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks do not act after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance; // True if we are retaining during rotation
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);
        // Stored only when a lookup is in progress, which is how onCreate tells that a lookup must
        // start again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand dynamic playlist if necessary.
        if (playlistIsExpandable) {
            // Only screens with an expandable playlist refresh their ads on restart.
            AdManager.refresh();

            // Get expandable playlist
            PlaylistStatus plStatus = Audio594062_PlaylistManager.readStatus(this);
            // An expanded playlist is expanded again. A saved one is loaded if it is no older than
            // a day.
            if (plStatus == PlaylistStatus.EXPANDED) {
                // An EXPANDED status expands again, and the return skips loading. A SAVED status
                // loads a file up to a day old. Any other status does nothing.
                expandPlaylist();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only defers to the base class.
        super.onBackPressed();
    }

    /**
     * Expand and save the expandable playlist.
     */
    private void expandPlaylist() {
        // Expand the expandable playlist.
        Intent intent = new Intent("com.exampledev.Audio594062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594062_PlaylistManager.class);
        // An empty template with this screen's id, modes and owner class is handed to the manager
        // before the service starts. The intent then names the resource arrays, the file to save
        // to and the request to save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio594062/playlist_3";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio594062_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.exampledev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594062_track_files);
        intent.putExtra("com.exampledev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594062_track_titles);
        intent.putExtra("com.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594062_track_descriptions);
        intent.putExtra("com.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594062_track_types);
        intent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", "Audio594062_playlist.json");
        intent.putExtra("com.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        startService(intent);
        showRefreshIndicator();
    }

    private void updateAdapter() {
        // Returns early if the list view is missing.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both its click listener and its
        // context-menu listener. Later calls only give the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594062));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        restoreListPosition();
        // Each adapter update starts a new sync so the rows' cache states match the playlist just
        // installed.
        startCacheSync();

        // An automatic start happens only when the service is stopped, or paused on a different
        // playlist. For example, with autoPlayTrack 2, a service paused on this same playlist
        // keeps its track and the request is dropped. Either way autoPlayTrack goes back to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns when there is nothing to start, which leaves startPlayPending untouched.
                return;
            }
            startPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as a click with no valid adapter position, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist cursor moves first. The item is then taken from the adapter, so an
            // index the adapter cannot resolve starts nothing.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // Start playing the item.
                audioService.setPlaylist(playlist);
                // Playback starts from the beginning of the track rather than from a remembered
                // position.
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);

                // The PLAY command names the track by index in the playlist just handed to the
                // service.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio594062.this, audioService.getClass());
                intent.putExtra("com.valvaLin.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nullify titleView and update the player UI
                titleView = null;
                // When the service is not bound, the same PLAY intent also binds it, and
                // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the LocalService instance
            LocalBinder binder = (LocalBinder) service;
            // The service instance is taken from the binder's reference. The checks below also
            // allow it to be null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service on this screen's playlist makes the current-time label blink.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is the same as this one, the
            // screen adopts the service's instance, so both share one object and the adapter shows
            // it. If the service holds nothing, it gets the screen's playlist. A different,
            // non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // Unlike updateAdapter, the automatic start here does not look at the service's
                // state: a pending track is always started, and autoPlayTrack takes priority over
                // startPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            // The mode icons are refreshed after the connection, since getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The cache service instance comes from the same kind of binder as the audio service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Load up the cache.
            cacheService.setCurrent("audio_cache.dat");
            // Works on the cache file selected by setCurrent just above.
            cacheService.mergeAndDelete("Audio594062_cache.dat");
            // Covers the case where the playlist was ready before the cache service connected;
            // updateAdapter covers the opposite order.
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache listener is dropped together with the connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvaLin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The Playlist Manager has loaded the expandable playlist.
                boolean serviceHadThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the playlist field changes. When the saved
                // preferences are unavailable, they therefore fall back to the old playlist's
                // modes rather than the manager's. serviceHadThisPlaylist above is also computed
                // against the old playlist, and it is true when the service has no playlist or the
                // same one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio594062_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    // Use shuffle and repeat modes to match our playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new playlist first reaches the service, which keeps the current track
                    // where it can, and only then the adapter and the icons.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();

                    // The loaded playlist, now carrying this screen's modes, is written back
                    // through the manager.
                    savePlaylist();

                    if (serviceHadThisPlaylist) {
                        // When the service had this playlist or none, it is given the new playlist
                        // a second time and its start position is reset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Update start status indicator
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resources instead,
                // which also shows the spinner.
                expandPlaylist();
            } else if ("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist and shuffle modes.
                boolean serviceHadThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio594062_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    // Use shuffle and repeat modes to match our playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();

                    if (serviceHadThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager reported no current playlist.
                hideRefreshIndicator();
            } else if ("com.exampledev.Audio594062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.exampledev.Audio594062.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.exampledev.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the exact name of a PlaylistStatus constant and throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                    // visible effect: it hides the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                // These broadcasts affect only the current playlist.
                return;
            }

            if ("com.valvaLin.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.valvaLin.extra.STATE");
                intent.getIntExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of an AudioService.State constant. valueOf
                // throws for an unknown name and throws NullPointerException if the extra is
                // missing.
                AudioService.State playerState = AudioService.State.valueOf(statusString);

                switch (playerState) {
                    case Stopped:
                        // On Stopped the progress and time are reset and blinking ends. A real
                        // title is blanked to "", while the no_track placeholder or a null title
                        // is left alone.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Update icon and start blinking
                        updatePlayPauseButtons(false);
                        // On Paused the play button is shown and the current-time label starts
                        // blinking.
                        startBlinking();
                        break;

                    case Playing:
                        // Update icon and stop blinking
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // On Preparing the title shows the service's now-playing text and the
                        // progress shows zero before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so that each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valvaLin.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar.
                if (seekBar != null) {
                    // The same value drives the seek bar and the time label, so it must be in the
                    // unit of the getDuration value that updatePlayerUi uses as the seek bar's
                    // maximum.
                    int position = intent.getIntExtra("com.valvaLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title bar.
                String nowPlayingText = intent.getStringExtra("com.valvaLin.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. A non-empty text arriving
                // while the service is stopped blanks a title that already shows something other
                // than the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && (audioService.getState() == AudioService.State.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.valvaLin.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.valvaLin.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message, and a missing message
                // leaves the title as it is.
                String errorText = intent.getStringExtra("com.valvaLin.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // A BroadcastReceiver for broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferred Repeat mode:
        //     1. Saved Repeat mode.
        //     2. Repeat mode already set in current playlist.
        //     3. Repeat mode already set in audio service.
        //     4. Off.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode returns null only when getPrefs returns null; with no stored value
        // it gives OFF. The playlist, service and OFF fallbacks below therefore apply only when
        // the preferences are unavailable.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferred Shuffle mode:
        //    1. Saved shuffle mode.
        //    2. Shuffle mode already set in current playlist.
        //    3. Shuffle mode already set in audio service.
        //    4. Sequential.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // As with repeat mode, the fallbacks apply only when getPrefs returns null; with no stored
        // value the saved mode is SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Private to this app. The REPEAT_MODE and PLAYLIST_MODE entries live here, separate from
        // the list position kept by getPreferences.
        return getSharedPreferences("com.valvaLin.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode value, String statusMessage) {
        // The new mode reaches the service, the playlist, the icon and the stored preference in
        // that order. commit writes synchronously, so the next getRepeatMode call reads the new
        // value.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        // Only the indicator button passes a message; the options menu passes null and shows no
        // toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode value, String statusMessage) {
        // Choosing SHUFFLE shuffles this screen's playlist again every time, even when it was
        // already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            // The service's playlist is shuffled on its own only when its order differs from this
            // screen's. When both fields hold the same object, hasSameOrder keeps it from being
            // shuffled a second time.
            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Return null if we have no preferences.
        SharedPreferences prefs = getPrefs();
        // The stored name must be a RepeatMode constant, or valueOf throws. A missing entry falls
        // back to the name of OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // Return null if we have no preferences.
        SharedPreferences prefs = getPrefs();
        // The stored name must be a ShuffleMode constant, or valueOf throws. A missing entry falls
        // back to the name of SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, and a missing listIndex
        // scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and it is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Without a playlist only the scroll index is written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index builds no menu, so every item added below carries a valid track index
        // as its item id.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The info item is offered only when the playlist returns an item for the index.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each set-as-sound and share item needs its flag, and the ringtone item also needs a
        // phone device.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(MENU_GROUP_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;
        // The item id carries the track index set in onCreateItemContextMenu, and -1 means there is
        // no track.
        int trackIndex = item.getItemId();
        // The group id chooses the action.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound requires write-settings access first and storage
                        // permission after that. Without write-settings access the request waits
                        // in pendingPermissionCode and pendingTrackIndex until onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MENU_GROUP_SET_AS_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MENU_GROUP_SET_AS_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The text comes from formatTrackLabel, with the station name as a
                        // fallback. A missing playlist or item shows an error toast and starts
                        // nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareMessage = formatTrackLabel(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            StationUtils.getStationName(this, shareSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_ITEM:
                    // Play this item.
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STREAM_ITEM:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_RESTART_ITEM:
                    // If the track is the one the service is on, playback seeks to 0 and its cache
                    // priority is reset. For any other track only the cache priority is reset, and
                    // only when the cache service is bound. The rows are redrawn when either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getCacheKey(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getCacheKey(trackIndex), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE_ITEM:
                    // A pause is sent only for the track the service is on in this same playlist;
                    // any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio594062.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP_ITEM:
                    // A stop needs the same playlist and the current track; a stop from another
                    // row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio594062.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable tracks that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from RequestCodes.
                            // PendingIntents that differ only in extras count as the same, so the
                            // distinct codes keep earlier download requests from being
                            // overwritten.
                            int requestId = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // The PLAY intent carries everything the service needs to start this
                            // track after the download, even if this screen is gone by then: track
                            // index, playlist id, manager action prefix and optional title.
                            Intent playIntent = new Intent("com.valvaLin.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valvaLin.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.valvaLin.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.valvaLin.extra.PLAYLIST_MANAGER_PREFIX", Audio594062_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.valvaLin.extra.TITLE", title);
                            }

                            // Set up intent used to load the expandable playlist.
                            Intent loadPlaylistIntent = Audio594062_PlaylistManager.createLoadIntent(this, "Audio594062_playlist.json");
                            // A second pending intent lets the service ask the manager to load the
                            // saved playlist file.
                            playIntent.putExtra("com.valvaLin.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise an
                                // AudioCacheService DOWNLOAD command carries the URI with AUTOPLAY
                                // true and the pending play intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start the cache service with the download request.
                                    Intent intent = new Intent("com.valvaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valvaLin.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valvaLin.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvaLin.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same checks as above, but without a play intent. An unbound cache
                        // service gets AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Start the cache service with the download request, without autoplay.
                                Intent intent = new Intent("com.valvaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvaLin.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valvaLin.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // A bound cache service deletes directly, and otherwise a DELETE
                            // command is sent.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                // Start the cache service with the delete request.
                                Intent intent = new Intent("com.valvaLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvaLin.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // showDialog makes the base class call onCreateDialog and then
                            // onPrepareDialog, and onPrepareDialog starts the lookup for
                            // pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above counts as handled, even when its checks stopped it from
            // acting. Unknown groups have already returned through super.
            retval = true;
        }

        // A track index of -1 leaves retval false, so the base class handles the item.
        return retval || super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        boolean retval = false;
        // Before API 23 (M) there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }

        return retval;
    }

    private void setAsSoundWithPermission(int permissionCode, int trackIndex) {
        // Save the call's parameters, ask for WRITE_EXTERNAL_STORAGE permission if needed,
        // and continue setting the sound once permission is granted.

        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        // Granted storage access sets the sound at once and clears the pending state. When a
        // rationale is due, a dialog explains first and its OK button asks. Otherwise the system
        // prompt is shown directly, and its result arrives in onRequestPermissionsResult with the
        // group id as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group id, 1 to 3, which
                                        // onRequestPermissionsResult turns back into a sound type.
                                        ActivityCompat.requestPermissions(Audio594062.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // permissionCode is a set-as-sound group id, mapped here to the matching
            // RingtoneManager type.
            switch (permissionCode) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
           pendingPermissionCode = -1;
           pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Show explanation of why we need the permission.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the set-as-sound groups. An interrupted request gives an empty
        // grantResults array, which sets no sound. Any other code goes to the base class.
        switch (permissionCode) {
            case PERM_REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
        }

        // Reset pending call
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_START_WRITE_SETTINGS_PERMISSION_FOR_SET_AS_SOUND = 50;
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // Save the call's parameters and ask for permission to continue setting the sound.

        pendingPermissionCode = permissionCode;
        // The request is kept in the fields while the user is away on the settings screen.
        pendingTrackIndex = trackIndex;
        // A positive answer opens the settings screen. A negative answer, or dismissing the
        // dialog, drops the pending request.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the write-settings screen for this
                                // package. Its result comes back under that request code, and the
                                // result code is ignored, so onActivityResult checks
                                // canWriteSettings again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvaLin"));
                                startActivityForResult(intent, REQUEST_START_WRITE_SETTINGS_PERMISSION_FOR_SET_AS_SOUND);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Cleared right away, so an activity saved after this point does not restart the lookup.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler because this can be called from a task
            // callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a new one whose onPrepareDialog starts again. The scroll offset resets to 0
                    // for the new content.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(audioItem.uri);
                }
            });
        }
    }

    // True if metadata has not already failed for this stream.
    private boolean isNewStreamUri(String uri) {
        // This returns false for a null URI and for the URI stored in lastFailedStreamUri after an
        // empty metadata result.
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class calls this once per id and keeps the dialog until removeDialog, so
        // trackInfoView stays the view that onPrepareDialog and onSaveInstanceState read.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner stays up while the lookup runs. Cancelling it cancels
                // the task and clears the pending state.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // When no task is running, the cancel only dismisses the dialog and leaves
                        // it registered.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, including when the base class restores dialogs after
        // recreation, so the text is always refilled from the fields. The title falls back to the
        // track_has_no_title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // This block and the album, year, shoutcast and description blocks below each show
                // or hide a heading view, a line view and a text view together. Any view missing
                // from the layout is skipped.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        if (scrollView != null) {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Takes a snapshot of pendingItem, because showTrackInfo and the failure paths clear
            // the field.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // lastFailedStreamUri holds the URI of the last stream whose metadata came back
                    // null or empty, so that stream is not queried again. Its info is then shown
                    // from the item alone.
                    if (isNewStreamUri(audioItem.uri)) {
                        pendingItem = audioItem;
                        // Live streams are asked for stream metadata by URI. The listener later
                        // reports back through the static helpers below.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio594062_StreamMetadataListener(this, audioItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream that failed before is shown from the item alone; fillTrackInfo then
                    // takes its branch without metadata.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingItem = audioItem;
                MetadataCallback tagListener = new Audio594062_TrackMetadataCallback(this, audioItem);
                // Tracks bundled as assets are read through an asset file descriptor. Other tracks
                // are read from their URI by StreamInfoTask.
                if (audioItem.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // A dialog restored after a rotation comes before the manager has answered;
                        // its current playlist is the one this screen shows.
                        Playlist shown = playlist != null ? playlist : Audio594062_PlaylistManager.getCurrentPlaylist();
                        String folder = shown != null ? shown.folder : null;
                        // The playlist folder, when set, prefixes the asset name. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3", while an empty or
                        // null folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for an asset it cannot open, and the catch
                        // below handles it.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and the track is shown without
                        // tag data.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio594062_ShowUntaggedTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask tagTask = new StreamInfoTask(tagListener);
                pendingTask = tagTask;
                tagTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, for example a progress dialog restored with nothing saved,
            // the unavailable message is posted instead.
            if (handler != null) {
                handler.post(new Audio594062_TrackInfoUnavailable(this));
            }
        }
    }

    // The track-info callbacks Audio594062_StreamMetadataListener, Audio594062_TrackMetadataCallback and
    // Audio594062_ShowUntaggedTrackInfo call these.

    static void showStreamTrackInfo(Audio594062 activity, AudioItem item, StreamMetadata metadata) {
        // Lets the callback classes reach this private method.
        activity.showTrackInfo(item, metadata);
    }

    static void clearPendingLookup(Audio594062 activity) {
        // Clears the lookup state without touching any dialog.
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio594062 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio594062 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    // Continue with pendingPermissionCode and pendingTrackIndex once settings may be written.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. Its result code is not used; access is
        // checked again with canWriteSettings.
        switch (requestCode) {
            case REQUEST_START_WRITE_SETTINGS_PERMISSION_FOR_SET_AS_SOUND:
                if (canWriteSettings()) {
                    // Continues the saved request, which now moves on to the storage-permission
                    // step in setAsSoundWithPermission.
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage must be mounted, a playlist must exist, the
        // index must resolve to an item, the item must not be a live stream, and a ringtone needs
        // a phone device. The first failing check shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index gives null here and shows the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream cannot be set as a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's folder and the sound type go to SetRingtoneService. Its
                // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.valvaLin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Every caller passes one of these three types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; a read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String formatTrackLabel(AudioItem item) {
        // Title is mandatory. Artist, album and year may be missing.
        String text = "";
        // Example: title "T", artist "A", no album and year "C" give "T (A, C)", followed by a
        // space and the URI if it is shareable, all wrapped in listening_to. With no title, the
        // URI alone is wrapped; with no item, an empty string is wrapped.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With artist "A" and year "C" but no album the label reads "T (A, C)". With album
                // "B" and year "C" but no artist it reads "T (B, C)". With none of the three, no
                // brackets are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, so an empty label still yields that
        // string's fixed text.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            // Handle item clicks
            if (itemId == R.id.play) {
                // The play button restarts the service on this screen's playlist at its current
                // index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio594062.this, audioService.getClass());
                    intent.putExtra("com.valvaLin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio594062.this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio594062.this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service is playing this playlist, prev and next are sent to it.
                // Otherwise only the local playlist cursor moves, and the rows are redrawn to show
                // it.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio594062.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio594062.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL advance marks the step as a user action rather than the end of a
                        // track.
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void showRefreshIndicator() {
        // Without the menu item, the request is kept in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start the indicator when the menu is ready.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            // The pending request is cleared too, so a menu built later shows no spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // True if the audio service is playing our playlist.
    private boolean isCurrentPlaylist() {
        // isSameAs decides whether the service's playlist is this screen's. Most playback
        // broadcasts and controls act only when this is true.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Update the player ui elements, such as the seekbar, play button, and time indicator.
     * Or hide or reset these elements.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the title view was reset or the
                    // title shows the no_track placeholder or nothing.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, and the controls show 0:00.
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    i = audioService.getDuration();
                    if (i != -1) {
                        setTotalTime(TimeFormatter.format(i));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Update the UI every second if the music is playing.
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs after one second and posts itself
                        // again for as long as playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Hook up seekbar to listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's playlist;
                        // progress set from code is ignored here.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with the service on another playlist, every control is reset
                // and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts a CacheSyncTask for this screen once the playlist and the cache service are both there. */
    private void startCacheSync() {
        // Called from updateAdapter and from cacheConnection, so a sync starts as soon as both the
        // playlist and the cache service exist.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Updates the cache status of the playlist items in the background.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it off the main thread.
         */
        Audio594062 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true when any cache entry is changed, and onPostExecute then redraws the
            // list.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The two preferences are read once per run and apply to every item.
                boolean useSdCardCache = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                boolean serviceHasThisPlaylist = false;

                if (activity.audioService != null) {
                    // Stop checking items if the task is cancelled.
                    serviceHasThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the service is not on this playlist, an empty item stands in for the
                    // service's item, so no list item matches it.
                    AudioItem serviceItem = serviceHasThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem it = activity.playlist.getItem(i);
                        if (it == null) {
                            continue;
                        }

                        String uriString = it.uri;
                        boolean audioItemIsPlaying = it.isSame(serviceItem);
                        if (activity.cacheService.isLoaded(uriString)) {
                            boolean updateDb = false;
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            // An entry marked downloaded loses that mark when keeping downloads is
                            // off or its file is missing. For example, an entry whose file was
                            // deleted becomes not downloaded.
                            if (cacheItem.downloaded) {
                                if (!useSdCardCache || activity.cacheService == null || cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    updateDb = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (useSdCardCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.State.NONE);
                                }
                                updateDb = true;
                            }

                            CacheItem.State cacheItemStatus = cacheItem.state;

                            // Queued items resume only when auto-download is enabled and the
                            // item is a downloadable track that is not a live stream.
                            if (autoDownloadEnabled && cacheItemStatus == CacheItem.State.QUEUED) {
                                if (it.isDownloadable() && !it.type.isLiveStream()) {
                                    activity.cacheService.download(it.uri);
                                }
                            } else if (cacheItemStatus == CacheItem.State.PLAYING || cacheItemStatus == CacheItem.State.STREAMING) {
                                if (!serviceHasThisPlaylist || !audioItemIsPlaying) {
                                    activity.cacheService.setState(uriString, CacheItem.State.STOPPED);
                                    updateDb = true;
                                }
                            }

                            if (updateDb) {
                                changed = true;
                            }
                        }
                        // The item the service is on gets STREAMING, PLAYING or PAUSED to match
                        // the service, and this counts as a change on every run.
                        if (serviceHasThisPlaylist && audioItemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uriString, CacheItem.State.STREAMING);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.State.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uriString, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Stop checking items if the task is cancelled.
                    int trackCount = activity.playlist.size();
                    // With no audio service, only the downloaded-file checks run; no playback
                    // states are set.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem it = activity.playlist.getItem(i);
                        if (it == null) {
                            continue;
                        }

                        String uriString = it.uri;
                        if (activity.cacheService.isLoaded(uriString)) {
                            boolean updateDb = false;
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            if (cacheItem.downloaded) {
                                if (!useSdCardCache || activity.cacheService == null || cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    updateDb = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (useSdCardCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.State.NONE);
                                }
                                updateDb = true;
                            }

                            if (updateDb) {
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn on the main thread only when something changed and the task was
            // not cancelled.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed) {
                RecyclerView listView = activity.recyclerView;
                if (listView != null) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            // A playing state counts only when the service is on this playlist. For example,
            // playback from another screen's playlist still shows the play button here.
            isPlaying = isCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SHUFFLE keeps the current drawable and tints it with accentColor. Every other value
            // restores the plain shuffle drawable in normalColor.
            switch (shuffleMode) {
                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            // OFF and unknown values show the plain repeat icon in normalColor. ONE_TRACK switches
            // to the repeat-one drawable in accentColor.
            switch (repeatMode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(String totalTime) {
        // Looked up on first use and then cached, unlike seekBar and titleView, which onStop
        // clears.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the title view cannot be found, so onSaveInstanceState
        // and the placeholder checks still see it.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Each run of the blink runnable shows or hides the current-time label and flips blinkVisible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Stops the blinker and leaves the label visible. Nothing happens until the label has been
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Starts the repeated visibility toggle on the label.
            blinker.start();
        }
    }

    private void resetProgress() {
        // The same reset that the Stopped state applies: progress 0 and 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons follow getShuffleMode and getRepeatMode, which read the saved preferences
        // first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Metadata that is missing or is the StreamMetadata.empty() instance, compared by
        // reference, leaves only the item's title. Otherwise a non-empty song title is added after
        // two line separators, for example "Station", a blank line and then "Song". The listener
        // counts and bitrate fill the shoutcast section, and artist, album and year are always
        // cleared.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status is shown as online.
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
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hand the newly loaded playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. A service with no
        // playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service holds another object, the new playlist must be the same list or
                // the method returns unchanged. The current index is then recovered: if the old
                // index is -1 or no longer points at the service's item, that item is looked up by
                // equality and then by URI, and a valid result becomes the new current index.
                if (!oldServicePlaylist.isSameObject(playlist)) {
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldServicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                // Items didn't match completely. Try by URI.
                                oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's state is copied onto the playlist before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Repeats once a second only while the service reports playing; a pause or stop ends
            // the chain until updatePlayerUi posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);

                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void loadPlaylist(long maxAgeInMillisecs) {
        // Asks the manager to load the saved playlist file if it is not older than
        // maxAgeInMillisecs; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadExpandedIntent = new Intent("com.exampledev.Audio594062.PlaylistManager.action.LOAD", null, this, Audio594062_PlaylistManager.class);
        loadExpandedIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", "Audio594062_playlist.json");
        // The manager receives the maximum age together with the file name. Callers pass
        // DateUtils.DAY_IN_MILLIS or 0.
        loadExpandedIntent.putExtra("com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadExpandedIntent);
    }

    private void savePlaylist() {
        Intent saveExpandedIntent = new Intent("com.exampledev.Audio594062.PlaylistManager.action.SAVE", null, this, Audio594062_PlaylistManager.class);
        saveExpandedIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", "Audio594062_playlist.json");
        // The playlist is given to the manager before the SAVE command starts, so the command has
        // a playlist to write to the file.
        Audio594062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveExpandedIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a list screen rather than a detail screen for the base class.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Keeps the base class from applying its custom window color on this screen.
        return false;
    }

    // Override from AndromoActivity.
    @Override
    protected void onUserLeaveHint() {
    }
}
