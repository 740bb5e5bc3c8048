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
import android.support.v4.app.ActivityCompat;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the music control buttons and as both item callbacks of
 * AudioListAdapter, which is why refreshPlaylistView passes this activity to the adapter three
 * times.
 */
public class Audio594058
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener
{

//----------------------------------------------------------------------------
//          Parent labels
//----------------------------------------------------------------------------

    private static boolean enabledFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the reachability test to the shared checker, passing this activity and the
        // fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reads the localized title that onCreate also uses for the toolbar, so analytics and the
        // toolbar show the same text.
        return getString(R.string.Audio594058_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // A list screen rather than a detail screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain R.id.recycler, because onCreate calls setHasFixedSize
        // on the looked-up RecyclerView without a null check; the stub, buttons and ad layout are
        // all null-checked.
        setContentView(R.layout.audio_main);
    }


//----------------------------------------------------------------------------
//          Standard activity methods
//----------------------------------------------------------------------------

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState current activity state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onStart registers all three receivers through this manager, so it has to be set here
        // before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594058_activity_title);

        // Inflate the music controls layout so its views are accessible
        // in the activity.

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The stub is given its layout in code, so the music controls can change without
            // changing audio_main.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the music_controls layout
            // instead of taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);

            // Inflation replaces the stub in its parent, so later lookups of the stub's id find
            // the inflated root only if that root carries the same id.
            View inflated = stub.inflate();

            if (inflated == null)
            {
                // Hides the stub when inflation gives no view.
                stub.setVisibility(View.GONE);
            }
        }

        // Register for callbacks from playlist controls.

        if (playButton == null)
        {
            // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
            // their visibility; the lookup is skipped when a field is already set.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next only need the click listener, so they are not kept in fields.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // The shuffle and repeat indicators are buttons too; onClick toggles the modes when they
        // are tapped.
        ImageButton shuffleModeButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
        {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton =
                findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
        {
            repeatModeButton.setOnClickListener(this);
        }


        // Set up the RecyclerView which will hold the playlist.

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView must exist here; setHasFixedSize lets it skip relayout when only item
        // contents change.
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept so saveListState can read the first fully visible row and
        // restoreListPosition can scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and is fetched once; it is only used to name the station in share
        // text.
        if (stationId == -1)
        {
            stationId = StationUtils.getStationId(this);
        }

        // Check the saved state for active dialogs.

        boolean showTrackInfoFlag;

        // Each key read here is written by onSaveInstanceState, so renaming a key means changing
        // both methods.
        if (savedInstanceState != null)
        {
            showTrackInfoFlag =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // Set before any dialog is restored, since onPrepareDialog fills the track info view
            // only while this flag is true.
            showingTrackInfo = showTrackInfoFlag;

            // Restores lastFailedStreamUri under the same key that onSaveInstanceState writes.
            lastFailedStreamUri =
                    savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata lookup was running when the activity was destroyed;
            // the flag is forced true so the saved playlist is loaded whatever its age.
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                showTrackInfoFlag = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            // 0 keeps the dialog at the top when no scroll position was saved.
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title text back on screen before the service has reconnected and sent
            // updates.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Remembers that the refresh spinner was requested before the menu existed, so
            // onCreateOptionsMenu can show it.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here because the manager-busy branch below recomputes this flag only when
            // there is no saved state.
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            // A fresh start never restores the track info dialog.
            showTrackInfoFlag = false;
        }

        // Get autostart argument if specified

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track to start; a value of 0 or more is used once, by
            // refreshPlaylistView or onServiceConnected, then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle the activity decides how to get its playlist now; when it is
        // busy, the manager's broadcast will deliver the playlist later.
        if (!Audio594058_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist must be expanded depends only on the track type and file
            // resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio594058_track_types,
                                          R.array.Audio594058_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists are loaded asynchronously; playlist stays null until
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                handleExpandablePlaylist(showTrackInfoFlag);
            }
            else
            {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // Uses the same id as expandPlaylist, so both ways of building the playlist
                // produce playlists with one identity.
                builder.id = "Audio594058/playlist_1";

                // The four arrays are read in parallel: element i of each array describes track i.
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.addTracks(
                                this,
                                R.array.Audio594058_track_files,
                                R.array.Audio594058_track_titles,
                                R.array.Audio594058_track_descriptions,
                                R.array.Audio594058_track_types);

                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, so the new playlist
                // keeps the user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();

                playlist = resourceBuilder.build();

                // A resource playlist is ready at once, so the list is filled without waiting for
                // the manager.
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the saved needRefreshAction and playlistExpandable values stand; only
            // a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio594058_track_types,
                                R.array.Audio594058_track_files);
            }

            // Shows the spinner while the manager is expanding; the spinner goes away when
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Audio594058_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Set volume for Play and Pause button clicks in activity while
        // we are not playing.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.

        LinearLayout ad_layout = findViewById(R.id.contentAdLayout);
        // The ad layout is passed as found, which may be null if audio_main has no
        // contentAdLayout.
        AdManager.loadContentAd(this, ad_layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        // displayRotation keeps -1 when no display is returned.
        if (display != null)
        {
            // Stores the rotation at creation time.
            displayRotation = display.getRotation();
        }

        // White means no swatch yet, so the controls take their colors from the toolbar theme
        // until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Color.WHITE means no swatch: activeColor takes the toolbar theme's accent color, or keeps
     * its value when no theme resolves. inactiveColor starts at activeColor and is replaced by the
     * theme's control-normal color, with activeColor as fallback, whenever the theme attr resolves.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == Color.WHITE)
        {
            // Without a swatch color, take the primary color of the
            // toolbar_theme attr if one exists.

            int theme_resId =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A resolved resource id of 0 means the attr is not set; activeColor then keeps its
            // current value, which is its field initializer on first call.
            if (theme_resId != 0)
            {
                activeColor = ThemeUtils.getToolbarAccentColor(
                        ThemeUtils.obtainToolbarStyle(this, theme_resId));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // inactiveColor is reset on every call, so a theme that stops resolving leaves both colors
        // equal.
        inactiveColor = activeColor;

        // The attr is resolved again here because the first lookup sits inside the white-only
        // branch.
        int theme_resId =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme_resId != 0)
        {
            inactiveColor = ThemeUtils.getToolbarNormalColor(
                    ThemeUtils.obtainToolbarStyle(this, theme_resId), activeColor);
        }

        // The play button is an ImageButton, which is an ImageView, so the same id works for
        // tinting.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN replaces the color of every opaque pixel with activeColor while keeping the
            // icon's shape.
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = findViewById(R.id.track_title);
        if (trackText != null)
        {
            trackText.setTextColor(activeColor);
        }

        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null)
        {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // The mode indicators use inactiveColor and the other controls activeColor.
            // updateShuffleIcon and updateRepeatIcon later switch the indicators between the two
            // by mode.
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null)
        {
            totalText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A white swatch leaves the controls' background unchanged. textColor is passed on, and
        // white there falls back to the theme.
        if (swatchColor != Color.WHITE)
        {
            // The swatch is stored and painted onto the inflated music controls layout.
            controlsColor = swatchColor;

            // After inflation the stub is gone, so this lookup finds a view only if the inflated
            // controls root carries the music_controls id; otherwise the background stays
            // unchanged.
            LinearLayout musicControlsLayout =
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(controlsColor);
            }
        }

        // Called for every swatch, white or not, so the text and icon colors are refreshed each
        // time.
        applyToolbarTheme(textColor);
    }


    // Starts loading the expandable playlist.

    private void handleExpandablePlaylist(boolean showTrackInfoFlag)
    {
        // Keeps the refresh item in the options menu, since only expandable playlists can be
        // refreshed.
        needRefreshAction = true;

        // If the track info dialog is being restored, load the saved
        // playlist whatever its age.

        if (!showingTrackInfo && !showTrackInfoFlag)
        {
            // Accepts a saved playlist up to one day old (86,400,000 ms); an older one produces
            // PLAYLIST_NOT_LOADED, which starts an expansion.
            loadPlaylistWithin(ONE_DAY_MILLISECS);
        }
        else
        {
            loadPlaylistWithin(0L);
        }
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action and player type 0 are given to the bind intent, which also names
            // AudioService explicitly.
            Intent intent = new Intent("com.valvaLin.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);

            // Both bindings use BIND_AUTO_CREATE, so each service is created if it is not running
            // and the connection callbacks fill audioService and cacheService.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain explicit intent; cacheConnection starts the
            // cache refresh once it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so every onStart registers a fresh one.
        if (audioServiceReceiver == null)
        {
            // The audio service sends updates whenever its state, position,
            // track or now playing text changes.

            IntentFilter serviceFilter =
                    new IntentFilter(
                            "com.valvaLin.broadcast.STATE_CHANGED");

            // Together these five actions cover state, now playing text, position, track and error
            // events from the audio service.
            serviceFilter.addAction(
                    "com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction(
                    "com.valvaLin.broadcast.POSITION_CHANGED");
            serviceFilter.addAction(
                    "com.valvaLin.broadcast.TRACK_CHANGED");
            serviceFilter.addAction(
                    "com.valvaLin.broadcast.ERROR");
            serviceFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver,
                                                  serviceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The Ringtone receiver is notified of async Ringtone Setting
            // operations and the final results.

            IntentFilter setRingtoneFilter =
                    new IntentFilter(
                            "com.valvaLin.SetRingtoneService.RINGTONE_SET");

            // Results of SetRingtoneService, started by setTrackAsSound, arrive through these two
            // actions.
            setRingtoneFilter.addAction(
                    "com.valvaLin.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                                  setRingtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // The PlaylistManagerReceiver is notified of async playlist
            // loading, saving and expanding operations.

            IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED carry no playlist; the receiver reads the
            // result from the manager's static current playlist.
            playlistManagerFilter.addAction(
                    "com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.example.player.Audio594058.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                                                  playlistManagerFilter);
            }
        }

        // Before the service connects this disables the seek bar and shows the no-track state;
        // onServiceConnected calls it again once a service is available.
        updateControls();
    }

    /**
     * Called after onStop(), when user returns to activity.
     * Always followed by onStart().
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable playlists are rebuilt from resources only in onCreate, so nothing is
        // reloaded for them here.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // The status the manager last recorded decides whether to expand again or reload the
            // saved file.
            PlaylistStatus playlistStatus =
                    Audio594058_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // An EXPANDED status leads to a fresh expansion, and the return skips the load
                // below.
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                // After a save, the saved playlist is loaded if it is at most a day old.
                loadPlaylistWithin(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the activity goes into the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the scroll position and current track even if the process is
        // later killed.
        saveListState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // while a configuration change is recreating the activity.
        configChanging = false;
    }

    /**
     * Called when the ad can be loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate used.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the current playlist to disk.

        if (playlistExpandable && !Audio594058_PlaylistManager.isSavingOrExpanding(this))
        {
            // Hands the current playlist to the manager and starts the SAVE action.
            savePlaylist();
        }

        // Stop any pending cache refresh task.

        if (cacheTask != null)
        {
            // Cancelling with true interrupts the background refresh, and the reference is dropped
            // so startCacheTask builds a new task next time.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we have a connection to the service, then free it.

        if (serviceBound || bindRequested)
        {
            // Both connections are unbound together because onStart binds them together.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            // Resetting both flags lets the next onStart bind again.
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up and wait to be re-bound to the service...

        trackTitleText = null;
        // The seek bar reference is dropped; progressUpdater stops rescheduling itself once it
        // sees null, and updateControls finds the bar again.
        seekBar = null;

        // The menu spinner is hidden, and startProgressWhenReady is cleared, on every stop.
        hideRefreshAction();
        // onServiceConnected starts the blinking again while paused.
        stopBlinking();
    }

    /**
     * Called just before the activity is terminated.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // Stops a running metadata lookup so its callback does not reach a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Only the reference is dropped; the binding was already released in onStop.
        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This runs during a configuration change, before the activity is destroyed and recreated;
        // onPause clears the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called before the activity may be killed so that it can save its
     * current state.
     *
     * @param savedInstanceState bundle to hold instance state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Parcelling the pending item lets onCreate know that a lookup was running and restore the
        // dialog state.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView because only the view knows
        // how far the user scrolled.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                // When the dialog is not showing, no scroll key is written and onCreate falls back
                // to 0.
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The displayed fields are saved whether or not the dialog is showing; onPrepareDialog
        // uses them only while showingTrackInfo is true.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                            startProgressWhenReady);
        // Saved so the recreated activity keeps or drops the refresh item the same way.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                            playlistExpandable);

        // Restored in onCreate through setTrackTitle, so the title appears at once after rotation.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The empty body keeps any superclass onUserLeaveHint from running.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private void expandPlaylist()
    {
        // The application context is used so the service start does not depend on this activity's
        // lifetime.
        Intent expandPlaylistIntent =
                new Intent("com.example.player.Audio594058.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio594058_PlaylistManager.class);

        // The manager receives a playlist with this screen's id, update mode, modes and owner
        // class but without tracks; the track arrays are passed as extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio594058/playlist_1";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Must be set before startService, since the manager works on its static current playlist.
        Audio594058_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager reads the files, titles, descriptions and track types from these resource
        // ids.
        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594058_track_files);
        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594058_track_titles);
        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594058_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594058_track_types);

        // Need the filename so we can save it after expanding.

        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Tells the manager to write the expanded playlist to PLAYLIST_FILENAME, so a later LOAD
        // within a day finds it.
        expandPlaylistIntent.putExtra(
                "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandPlaylistIntent);

        // Show the expanding playlist progress indicator icon.

        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context, item click
            // listener and context menu listener.
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio594058));
        }
        else
        {
            // Later calls only swap the playlist into the existing adapter, so it can update its
            // rows without being replaced.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position is restored after the adapter has the new playlist, and the cache
        // refresh then updates each row's download state.
        restoreListPosition();
        startCacheTask();

        // Auto-play needs both a playlist and a connected service; otherwise the pending request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // isSameAs tells whether the service already plays this screen's playlist.
                boolean thisPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is preparing, or is paused on a different playlist;
                // for example a paused service on this same playlist is left alone.
                if (audioService.isPreparing() ||
                        audioService.isPaused() && !thisPlaylistIsCurrent)
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing played, so the requested track is started at most
                // once.
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                boolean thisPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                        audioService.isPaused() && !thisPlaylistIsCurrent)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Returns without touching playFirstPending when there is nothing to start.
                return;
            }

            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int holderPosition)
    {
        // Negative positions, such as the -1 a holder reports after removal, are ignored.
        if (holderPosition < 0)
        {
            return;
        }

        playTrackAt(holderPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int holderPosition)
    {
        // The playlist's current index moves even when no service is connected, so the row
        // highlight follows the tap.
        if (playlist != null)
        {
            playlist.setCurrentIndex(holderPosition);
        }

        // The item is fetched through the adapter, so the position is an adapter position.
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item =
                (adapter != null)
                        ? adapter.getItem(holderPosition) : null;

        // Nothing is sent to the service when the item is missing or the service is not yet
        // connected.
        if (item != null && audioService != null)
        {
            // The service takes this playlist and starts the track from its beginning rather than
            // from a restored position.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            // The intent uses the service's own play action and class, so it reaches the running
            // service instance.
            Intent startPlayerIntent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());

            startPlayerIntent.putExtra(
                    "com.valvaLin.extra.TRACK_INDEX",
                    holderPosition);

            // startService keeps the service running after this activity unbinds in onStop.
            startService(startPlayerIntent);

            // Nulling the title view makes updateControls replace the title with the service's now
            // playing text.
            trackTitleText = null;

            if (!serviceBound)
            {
                // This will cause updateControls to be called.

                bindRequested = true;
                // onServiceConnected will call updateControls, so it is not called here.
                bindService(startPlayerIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named file, separate from the per-activity preferences that hold the list position.
        return getSharedPreferences("com.valvaLin.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    private void applyRepeatMode(
            Playlist.RepeatMode mode, String message)
    {
        // The service, the activity's playlist and the icon are all updated, so the mode holds
        // whether or not the service plays this playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right after.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the repeat button passes a message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void applyShuffleMode(
            Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the playlist; switching to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a different object from this screen's, so it gets the mode
        // separately.
        Playlist servicePlaylist =
                (audioService != null) ?
                        audioService.getPlaylist() :
                        null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled unless hasSameOrder matches this playlist.
                // Without an activity playlist, it is always shuffled.
                boolean differentTracks =
                        (playlist != null)
                                ? !servicePlaylist.hasSameOrder(playlist)
                                : true;

                if (differentTracks)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon is updated even when there is no playlist yet, so the control shows the chosen
        // mode.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * @return Repeat Mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks below apply only when no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * @return Shuffle Mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, a missing preference reads as SEQUENTIAL, so the later fallbacks apply
        // only without a preferences object.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Load previous repeat mode...

        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            String repeatName =
                    preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Load previous shuffle mode...

        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            String shuffleModeName =
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return mode;
    }

    private void restoreListPosition()
    {
        // getPreferences uses a file tied to this activity class, apart from the shared mode
        // preferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Without a saved value the list starts at row 0.
            int positionIndex =
                    preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    private void saveListState()
    {
        // Record the current scroll position in preferences so we can
        // restore it on the next activation.

        if (layoutManager != null)
        {
            // The first completely visible row is saved, so restoring it never leaves a half-shown
            // row at the top.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, and is stored
            // as 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The player state and current index are stored by enum name and int
                        // alongside the scroll index.
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the activity may be stopped.
                    editor.commit();
                }
            }
        }
    }


    //------------------------------------------------------------------------
    //              Options Menu
    //------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the flag set, the share item is shown on the toolbar with its share icon; otherwise
        // it is removed from the menu.
        if (shareButtonEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item, and its reference is needed by
        // showRefreshAction and hideRefreshAction.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now that the item is available.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // With no refresh item the spinner requests just set the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu options menu
     * @return true if the options menu is to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checkbox menu items corresponding to the current
        // shuffle and repeat modes.

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleModeSubMenu.findItem(menuId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuId;

                // OFF and any unlisted mode both check the repeat-off item.
                switch (mode)
                {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(menuId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item menu item
     * @return Return false to allow normal menu processing to proceed.
     * Return true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean answer = false;


        int itemId = item.getItemId();

        switch (itemId)
        {
            // Stop is sent only when the service is connected, but the selection is consumed
            // either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    startService(stopIntent);
                }
                answer = true;
                break;
            case R.id.goto_current_track:
                // The item always shows the no-current-track message.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                answer = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion
                // result.
                saveListState();

                // Starts a fresh expansion and shows the spinner until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                answer = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the selection is not consumed and goes on to the superclass.
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    answer = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // answer stays false for both shuffle items, so the selection is also passed to
                // super.onOptionsItemSelected.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // If the playlist is playing, then we share what is playing.

                String shareText = "";

                // While the service has a track, the share text is built from the now playing text
                // and, if shareable, the current item's uri.
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    // The placeholder no-track text is not shared.
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(
                                R.string.listening_to, track);
                    }

                    AudioItem currentItem =
                            audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // The station name is the last fallback when nothing else produced text.
                if (shareText.length() == 0)
                {
                    String stationName =
                            StationUtils.getStationName(
                                    this, stationId);

                    shareText = getString(
                            R.string.listening_to, stationName);
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                answer = true;
                break;
        }

        if (answer)
        {
            // Consume the selection so it isn't processed again.
            answer = true;
        }
        else
        {
            // Allow normal menu processing to proceed.
            answer = super.onOptionsItemSelected(item);
        }

        return answer;
    }

    private boolean isCurrentPlaylist()
    {
        // The service's playlist can be replaced from the playlist
        // manager, so compare it with the activity's playlist.

        boolean thisPlaylistIsPlaying = false;

        // False whenever the service or the playlist is missing, so callers that see true can use
        // audioService directly.
        if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()))
        {
            thisPlaylistIsPlaying = true;
        }

        return thisPlaylistIsPlaying;
    }

    /**
     * Called to display the context menu for the specified
     * playlist item.
     *
     * @param menu     menu to build
     * @param position of interest
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // The group id tells onContextItemSelected which action was chosen and the item id
                // carries the playlist position back; group 6 is track info.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with telephony.

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                // Groups 2, 3 and 4 are notification sound, alarm sound and share; each is shown
                // only when its flag is set.
                menu.add(2,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item the menu item that was selected
     * @return true to consume it here or false if default processing allowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean answer = false;

        // The item id is the playlist position stored by onCreateItemContextMenu.
        int position = item.getItemId();
        // INVALID_POSITION (-1) sends the selection straight to the superclass.
        if (position != ListView.INVALID_POSITION)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1: // Ringtone
                    if (ringtoneEnabled)
                    {
                        // Where settings can be written, the storage permission is handled next;
                        // otherwise the write-settings dialog comes first and onActivityResult
                        // resumes the chain with the same group and position.
                        if (canWriteSettings())
                        {
                            // The group number doubles as the request code, 1 for ringtone, so
                            // onRequestPermissionsResult knows which sound type to set.
                            requestStoragePermission(1, position);
                        } else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    answer = true;
                    break;
                case 2: // Notification
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Code 2 ends in TYPE_NOTIFICATION.
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    answer = true;
                    break;
                case 3: // Alarm
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Code 3 ends in TYPE_ALARM.
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    answer = true;
                    break;
                case 4: // Share
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        // Errors are reported with toasts and no intent is started.
                        if (playlist != null)
                        {
                            AudioItem selectedItem =
                                    playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                // describeTrack wraps the title, details and shareable uri in the
                                // listening_to text.
                                String shareText = describeTrack(selectedItem);

                                // The station name is used when the description turns out empty.
                                if (shareText.length() == 0)
                                {
                                    String stationName =
                                            StationUtils.getStationName(
                                                    this, stationId);

                                    shareText = getString(
                                            R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG
                                          ).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    answer = true;
                    break;
                default:
                    // Groups other than 1 to 4 are handled by this inner switch, which passes
                    // unknown groups to the superclass.
                    switch (groupId)
                    {
                        case 6: // Track Info
                        {
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null)
                                {
                                    // The selected item is stored before showing the progress
                                    // dialog, because onPrepareDialog reads trackInfoItem to start
                                    // the lookup.
                                    trackInfoItem = selectedItem;

                                    // The lookup starts from onPrepareDialog, and the result
                                    // replaces this dialog with the track info dialog.
                                    showDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                        answer = true;
                        break;
                        case 11: // download and play
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(
                                        position);

                                // Only downloadable items that are not live streams are fetched.
                                if (audioItem != null && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream())
                                {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next, so different downloads do not share one
                                    // PendingIntent.
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;

                                    // This PLAY intent is wrapped below and started once the
                                    // download finishes.
                                    Intent startIntent =
                                            new Intent("com.valvaLin.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);

                                    startIntent.putExtra(
                                            "com.valvaLin.extra.TRACK_INDEX",
                                            position);
                                    startIntent.putExtra(
                                            "com.valvaLin.extra.PLAYER_TYPE",
                                            0);

                                    // A local copy of the field is checked again; it is already
                                    // non-null here.
                                    if (playlist != null)
                                    {
                                        startIntent.putExtra(
                                                "com.valvaLin.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }

                                    // The prefix lets the service address this playlist manager's
                                    // actions.
                                    startIntent.putExtra(
                                            "com.valvaLin.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio594058_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty())
                                    {
                                        startIntent.putExtra(
                                                "com.valvaLin.extra.TITLE", title);
                                    }

                                    // Lets the service reload the playlist
                                    // when it starts playing.

                                    Intent loadIntent =
                                            Audio594058_PlaylistManager.createLoadIntent(
                                                    this, PLAYLIST_FILENAME);

                                    startIntent.putExtra(
                                            "com.valvaLin.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this,
                                                    RequestCodes.next(),
                                                    loadIntent,
                                                    0));

                                    // Flags 0 keep an existing PendingIntent with the same request
                                    // code and intent as is.
                                    PendingIntent pendingIntent =
                                            PendingIntent.getService(this,
                                                                     requestCode,
                                                                     startIntent,
                                                                     0);

                                    if (pendingIntent != null)
                                    {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with the autoplay extras is started.
                                        if (cacheService != null)
                                        {
                                            cacheService.downloadFile(
                                                    audioItem.uri,
                                                    false,
                                                    true,
                                                    pendingIntent);
                                        }
                                        else
                                        {

                                            Intent intent =
                                                    new Intent(
                                                            "com.valvaLin.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                            intent.putExtra(
                                                    "com.valvaLin.extra.FROM_URI",
                                                    audioItem.uri);

                                            intent.putExtra(
                                                    "com.valvaLin.extra.AUTOPLAY",
                                                    true);

                                            intent.putExtra(
                                                    "com.valvaLin.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);

                                            startService(intent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            answer = true;
                            break;
                        }
                        case 12: // download
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(
                                        position);

                                if (audioItem != null && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream())
                                {
                                    // Same path without autoplay: a direct call when bound,
                                    // otherwise an intent with AUTOPLAY false.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent =
                                                new Intent("com.valvaLin.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                        intent.putExtra("com.valvaLin.extra.FROM_URI", audioItem.uri);

                                        intent.putExtra("com.valvaLin.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }

                            answer = true;
                            break;
                        }
                        case 13: // cancel caching
                        {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            if (playlist != null && cacheService != null)
                            {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null)
                                {
                                    cacheService.cancelDownload(selectedItem.uri);
                                }
                            }
                            answer = true;
                            break;
                        }
                        case 14:
                        case 15:
                        {
                            // Both groups play the chosen row through the same path as a tap.
                            playTrackAt(position);

                            getEventName();
                            getActivityTitleForAnalytics();
                            answer = true;
                            break;
                        }
                        case 16: // rewind and pause
                        {
                            // Pause and stop act only when the service holds this playlist and
                            // isCurrentIndex holds for the position. The selection is consumed either
                            // way.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position))
                            {
                                // The next start of this track will begin at zero instead of a
                                // restored position.
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);

                                Intent intent =
                                        new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                                startService(intent);
                            }

                            answer = true;
                            break;
                        }
                        case 17: // rewind and stop
                        {
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);

                                // Stop is sent under the same checks as pause and with the start
                                // position also reset to zero.
                                Intent intent =
                                        new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                                startService(intent);
                            }

                            answer = true;
                            break;
                        }
                        case 18: // make priority
                        {
                            if (audioService != null && playlist != null)
                            {
                                boolean prioritySet = false;

                                // For the track that is playing, playback also rewinds to zero; in
                                // both branches the cache key gets priority 0.
                                if (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setRestorePosition(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null)
                                    {
                                        cacheService.setPriority(
                                                playlist.getCacheKey(position), 0);
                                    }
                                    prioritySet = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setPriority(
                                            playlist.getCacheKey(position), 0);
                                    prioritySet = true;
                                }

                                // The rows are redrawn only when a priority was set, so a missing
                                // cache service leaves the list as is.
                                if (prioritySet)
                                {
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();

                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            answer = true;
                            break;
                        }
                        case 19: // delete
                        {
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null)
                                {
                                    // A bound cache service deletes directly; otherwise a DELETE
                                    // intent with the uri is started.
                                    if (cacheService != null)
                                    {
                                        cacheService.delete(selectedItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent =
                                                new Intent("com.valvaLin.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                        intent.putExtra("com.valvaLin.extra.FROM_URI", selectedItem.uri);
                                        startService(intent);
                                    }
                                }
                            }

                            answer = true;
                            break;
                        }
                        default:
                            answer = super.onContextItemSelected(item);
                            break;
                    }
                    break;
            }
        }
        else
        {
            // An invalid position goes straight to the superclass handling.
            answer = super.onContextItemSelected(item);
        }

        return answer;
    }

    // Setting audio tracks as system sounds requires storage and, on
    // Android 6.0 and later, write settings permissions.

    private int pendingRequestCode = -1;
    /**
     * Both pending values are -1 when no sound change is waiting; they survive the trip through
     * the permission dialogs and the settings screen.
     */
    private int pendingTrackIndex = -1;

    private void requestStoragePermission(int requestCode, int index)
    {
        // Stored first, because the rationale dialog and onRequestPermissionsResult read these
        // fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int check = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (check != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees the explanation
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int choice)
                            {
                                switch (choice)
                                {
                                    // Any button other than OK, including the negative button,
                                    // drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code, 1 to 3, goes with the system
                                        // request, so onRequestPermissionsResult maps it back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio594058.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the system prompt is shown at once with the caller's request
                // code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound is set now; for example code 3 with index 5
            // sets track 5 as the alarm sound.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing the pending values means a later settings result does not repeat the
            // action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        // Both buttons share one listener, which tells them apart by the button constant.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);

        // The cancel listener handles back or outside taps, which dismiss without either button.
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so the length check
                // comes before reading element 0.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        // The pending values are cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int index)
    {
        // Stored so onActivityResult can continue to the storage step once the user returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            // Any button but OK drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user can allow this package to
                                // modify system settings.
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse(
                                        "package:" + getPackageName()));

                                // The user's choice comes back to onActivityResult with request
                                // code 50.
                                startActivityForResult(intent,
                                                       WRITE_SETTINGS_PERMISSION_REQUEST);
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean answer = false;

        // Before Android 6.0 there is no separate write-settings permission, so the answer is
        // true.
        if (android.os.Build.VERSION.SDK_INT <
                android.os.Build.VERSION_CODES.M)
        {
            answer = true;
        }
        else
        {
            // On 6.0 and later Settings.System.canWrite reports whether this app may write system
            // settings.
            answer = Settings.System.canWrite(this);
        }

        return answer;
    }

    // For Intent callbacks.

    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            // resultCode is not consulted; the permission itself is checked again after returning
            // from the settings screen.
            if (canWriteSettings())
            {
                // Continues to the storage permission step with the group and position stored
                // before leaving.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // The request is dropped if the user did not grant write settings.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always forwarded, including for the write-settings request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog result = null;

        switch (dialogId)
        {
            // Managed dialogs are created once and reused until removeDialog; onPrepareDialog
            // refills the view every time it is shown.
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder
                        builder =
                        new android.support.v7.app.AlertDialog.Builder(
                                this);

                builder.setCancelable(true);

                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // dialog as open and onPrepareDialog from filling it.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
            }
            break;
            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                // Indeterminate, since the metadata tasks report no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, drops the item and removes the dialog so
                        // the next lookup builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                result = progressDialog;
            }
            break;
            default:
            {
                result = super.onCreateDialog(dialogId);
            }
            break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case TRACK_INFO_DIALOG:
                // The view is filled only while showingTrackInfo is true and the dialog view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView =
                            trackInfoView.findViewById(
                                    R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the no-title text.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(
                                    getString(
                                            R.string.track_has_no_title));
                        }
                    }
                    View artistHeading =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView artistText =
                            trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider line and text are shown or hidden together,
                    // so an empty value leaves no blank heading.
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(
                                    R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(
                                    R.id.album_line);
                    TextView albumText =
                            trackInfoView.findViewById(R.id.album_text);

                    // Album follows the same show or hide rule as artist.
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(
                                    R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            trackInfoView.findViewById(R.id.year_text);

                    // Year follows the same rule.
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream statistics built by shoutcastInfoFrom follow the same rule.
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(
                                    R.id.description_line);

                    TextView descriptionText = trackInfoView
                            .findViewById(R.id.description_text);

                    // The description uses the same rule and also restores the scroll offset.
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog.

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(
                                            R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting waits until the view has been laid out, since scrolling
                                // before layout has no effect; the offset is the restored value or
                                // the 0 set by showTrackInfo.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Copied because trackInfoItem is cleared by showTrackInfo and by the cancel
                // listener while the task runs.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // A live stream is fetched again unless its uri equals lastFailedStreamUri. In
                    // that case the dialog opens at once with an empty result.
                    if (item.type.isLiveStream())
                    {
                        // Live streams are only fetched again if the uri
                        // is not the last one that gave a bad result.

                        if (isNewStreamUri(item.uri))
                        {
                            trackInfoItem = item;

                            // The listener is given the activity and item and reports back through
                            // showStreamTrackInfo; the task is stored so it can be cancelled.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio594058_StreamMetadataListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // With the empty result the dialog shows only the item's title and
                            // description.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // One callback serves both the asset tag task and the stream info task.
                        MetadataCallback callback = new Audio594058_TrackMetadataCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetTagTask task = new AssetTagTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String uri = item.uri;
                                // A dialog restored after a rotation comes before the manager has
                                // answered; its current playlist is the one this screen shows.
                                Playlist shown = playlist != null ? playlist : Audio594058_PlaylistManager.getCurrentPlaylist();
                                String folder = shown != null ? shown.folder : null;

                                // A folder is prefixed with a slash, for example folder "music"
                                // and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                                // leaves the uri as is.
                                String path = (folder != null && !"".equals(folder))
                                        ? folder + "/" + uri
                                        : uri;

                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, for example when it is stored compressed,
                                // which the catch below handles.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                // The lookup state is cleared so the progress dialog's cancel
                                // handler finds no task.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    // Posted so the untagged info is shown after onPrepareDialog
                                    // has returned.
                                    handler.post(new Audio594058_ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Without an item there is nothing to look up, so the unavailable message
                        // is posted.
                        handler.post(new Audio594058_TrackInfoUnavailable(this));
                    }
                }
                break;
        }
    }

    // The track-info callbacks Audio594058_StreamMetadataListener, Audio594058_TrackMetadataCallback and
    // Audio594058_ShowUntaggedTrackInfo call these.

    static void showStreamTrackInfo(Audio594058 activity, AudioItem item, StreamMetadata metadata)
    {
        // Forwards to the private showTrackInfo, so the callback classes need no access to it.
        activity.showTrackInfo(item, metadata);
    }

    static void clearPendingLookup(Audio594058 activity)
    {
        // Lets a callback mark the lookup as finished without showing anything.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio594058 activity)
    {
        // Lets a callback start the next dialog at the top.
        activity.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio594058 activity)
    {
        // Removing the dialog makes the next showDialog build it again from onCreateDialog.
        activity.removeDialog(TRACK_INFO_DIALOG);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata loadResult)
    {
        // Cleared before posting so the progress dialog's cancel handler no longer sees a running
        // task.
        trackInfoTask = null;

        trackInfoItem = null;

        if (handler != null)
        {
            // The Handler was created with the activity, so the runnable runs on its thread and
            // background callbacks can call this method.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed first so it does not stay under the
                            // track info dialog.
                            removeDialog(GET_TRACK_INFO_DIALOG);

                            // The result is compared by reference with StreamMetadata.empty().
                            if (loadResult != null &&
                                    loadResult != StreamMetadata.empty())
                            {
                                String lineSeparator =
                                        System.getProperty("line.separator");

                                // A song title is appended after a blank line, for example
                                // "Station", a blank line, then "Song".
                                if (loadResult.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.title
                                            + lineSeparator
                                            + lineSeparator
                                            + loadResult.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }

                                // Only real stream metadata fills the statistics section.
                                shoutcastInfoFrom(loadResult, lineSeparator);
                            }
                            else
                            {
                                trackInfoTitle = item.title;

                                // An empty string hides the statistics section in onPrepareDialog.
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked here, which hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;

                            // A new result always starts at the top of the dialog.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            // The dialog is shown after every field is set, because
                            // onPrepareDialog reads them as it shows.
                            showDialog(TRACK_INFO_DIALOG);

                            isNewStreamUri(item.uri);
                        }
                    }
            );
        }
    }

    private void shoutcastInfoFrom(StreamMetadata loadResult,
                                   String lineSeparator)
    {
        // Builds five lines joined by the platform line separator: online or offline, current and
        // unique listeners, peak, maximum and bitrate; a non-zero status counts as online.
        trackInfoShoutcast =
                getString(
                        (loadResult.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                        lineSeparator +
                        getString(R.string.metadata_current_listeners,
                                  loadResult.currentListeners,
                                  loadResult.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                                  loadResult.peakListeners) +
                        lineSeparator +
                        getString(R.string.metadata_max_listeners,
                                  loadResult.maxListeners) +
                        lineSeparator +
                        getString(R.string.metadata_bitrate,
                                  loadResult.bitrate);
    }

    // The uri of the last stream whose 7.html page gave a bad result.

    volatile String lastFailedStreamUri;

    /**
     * Returns true only for a non-null uri that differs from lastFailedStreamUri. While
     * lastFailedStreamUri is null, every non-null uri counts as new.
     */
    private boolean isNewStreamUri(String uri)
    {
        boolean answer = false;

        // A null uri is never new, so no lookup starts for it.
        if (uri != null)
        {
            if (!uri.equals(lastFailedStreamUri))
            {
                answer = true;
            }
        }

        return answer;
    }

    /**
     * Set in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until the
     * track info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Package access lets the track-info callbacks reset it through resetTrackInfoScroll.
     */
    int trackInfoScrollY;

    /**
     * The text shown in the dialog; each field is saved in the bundle and an empty or null value
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending or being prepared; it is parcelled into the saved state.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so onDestroy and the progress dialog's cancel handler can stop the lookup.
     */
    LoaderTask trackInfoTask;

    /**
     * The last non-white swatch color applied to the controls' background.
     */
    private int controlsColor;
    /**
     * Starts with the same value as activeColor until applyToolbarTheme sets both.
     */
    private int inactiveColor = -536870913;

    private void updateControls()
    {
        // Looked up again every time because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Controls are live only when a service is connected and playing or holding this
            // screen's playlist.
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Do initial updating of the controls...

                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration in the same units as
                    // getCurrentPosition, so progress and seekTo use one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text when no title view is known, no
                    // title is set, or the no-track text is shown.
                    if (trackTitleText == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track)))
                    {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 from the service means an unknown position, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 from the service means an unknown duration, also shown as 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(
                                TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts progressUpdater, which reschedules itself each second while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call and reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        if (fromTouch)
                        {
                            if (audioService != null)
                            {
                                // A drag seeks only while this playlist is the service's; the time
                                // text follows the thumb either way.
                                if (isCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                        TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Otherwise the controls go back to the idle state: disabled seek bar, play
                // button, 0:00 times and the no-track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private final static long ONE_DAY_MILLISECS =
            24L * 60L * 60L * 1000L;

    private void loadPlaylistWithin(long milliSeconds)
    {
        // The manager answers with PLAYLIST_LOADED when the file exists and is young enough,
        // otherwise with PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
        Intent loadListIntent =
                new Intent("com.example.player.Audio594058.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio594058_PlaylistManager.class);

        loadListIntent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The maximum age in milliseconds the saved file may have to be accepted.
        loadListIntent.putExtra(
                "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliSeconds);

        startService(loadListIntent);
    }

    private void savePlaylist()
    {
        // The manager writes its static current playlist to PLAYLIST_FILENAME and answers with
        // PLAYLIST_SAVED.
        Intent saveCurrentListIntent =
                new Intent("com.example.player.Audio594058.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio594058_PlaylistManager.class);

        saveCurrentListIntent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Set before startService so the manager saves this screen's playlist.
        Audio594058_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveCurrentListIntent);
    }

    // Shows the pause button only while this playlist is playing.

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist, so another
        // playlist playing still shows play here.
        boolean showPause =
                (playing && isCurrentPlaylist());

        // Found again if the field is null.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(
            Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorImage =
                findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorImage != null)
        {
            switch (mode)
            {
                // SEQUENTIAL uses inactiveColor and SHUFFLE uses activeColor. SHUFFLE keeps the
                // drawable already shown.
                case SEQUENTIAL:
                    // SEQUENTIAL, and any other mode, sets the shuffle drawable and the dim color.
                    shuffleIndicatorImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImage.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(
            Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorImage =
                findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImage != null)
        {
            switch (mode)
            {
                // OFF shows the plain repeat icon in the dim color.
                case OFF:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(inactiveColor,
                                                        PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one drawable in the active color.
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(activeColor,
                                                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS ends up tinted with activeColor, since the SRC_IN filter on the
                    // next line replaces this one.
                    repeatIndicatorImage.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicatorImage.setColorFilter(activeColor,
                                                        PorterDuff.Mode.SRC_IN);
                    break;
                // Any other mode is shown like OFF.
                default:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(inactiveColor,
                                                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        // Reads both modes from preferences so the icons match the stored choice even before any
        // playlist exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


//----------------------------------------------------------------------------
//          Private Helper Methods
//----------------------------------------------------------------------------

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so quick toggles replace the shown text instead of queuing
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // The time views are looked up once and then cached.
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored even if the view is missing, so onSaveInstanceState and the state checks see the
        // latest title.
        statusText = text;

        if (trackTitleText == null)
        {
            trackTitleText = findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    private void stopBlinking()
    {
        // Nothing happens until the current time view has been found.
        if (blinkHandler != null && currentTimeText != null)
        {
            blinkHandler.stop();
            // Left visible after stopping, since the blink may have stopped on its hidden phase.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    private void resetSeekBar()
    {
        // Found again after onStop nulled it.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service, a non-empty name and a file that exists at the
        // service's path for that name.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded playlist.

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; otherwise nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();

                // When the service already holds the activity's playlist object, only the player
                // state is copied; otherwise the current index is carried over.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A service playing a different playlist keeps it and is not touched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is used when it still points to the item the service
                    // is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // If they aren't synchronized, then resync them.

                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state follows the service so the adapter can show the right row
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Even a service without a playlist receives the new one, starting from zero.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


//----------------------------------------------------------------------------
//          Music Controller
//----------------------------------------------------------------------------

    /**
     * Class used to receive info about events from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore events of a service that plays another playlist.

            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("com.valvaLin.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws on a null or unknown state name, so the service must always send
                // this extra.
                String stateName =
                        intent.getStringExtra(
                                "com.valvaLin.extra.STATE");

                intent.getIntExtra(
                        "com.valvaLin.extra.PLAYER_TYPE",
                        0);

                // Update indicators based on new state...

                AudioService.State state =
                        AudioService.State.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the pause button, stops blinking and zeroes the progress
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped clears the title unless it already shows the no-track text.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                    {
                        // Playing goes through updateControls, which restarts the once-a-second
                        // progress updates.
                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        // Paused shows play and blinks the current time.
                        updatePlayPauseButtons(false);

                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row shows its new
                // state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valvaLin.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek position...

                if (seekBar != null)
                {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.valvaLin.extra.SEEK_POSITION", 0);

                    // The seek bar and time text follow the position sent by the service.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update Now Playing text...

                String
                        text =
                        intent.getStringExtra(
                                "com.valvaLin.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While stopped, new text is blanked unless the title already shows no-track,
                    // so a stopped player keeps an empty title.
                    if (audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.valvaLin.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.valvaLin.broadcast.ERROR".equals(action))
            {
                String message =
                        intent.getStringExtra(
                                "com.valvaLin.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    // Errors are shown in the title line.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.valvaLin.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valvaLin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder)
        {
            // The service object comes from the binder's serviceRef.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

            serviceBound = true;

            // The controls reflect the service at once, including the seek bar and play or pause
            // state.
            updateControls();

            // A paused service holding this playlist starts the time blinking right after
            // connecting.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist that isSameAs this one shares its instance
                // with the activity and adapter, so both see one current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        adapterSetPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service without tracks takes this screen's playlist; a service with a
                    // different non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // A pending auto-play is started now that the service exists, then cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;

                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrackAt(0);

                    playFirstPending = false;
                }
            }

            // Update the displayed shuffle and repeat modes,
            // even if we aren't playing yet.

            updateModeIcons();
        }

        private void adapterSetPlaylist(Playlist playlist)
        {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The cache service arrives the same way as the audio service, through serviceRef.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file before merging this screen's own cache file into it.
            cacheService.setCurrent("audio_cache.dat");

            cacheService.mergeAndDelete("Audio594058_cache.dat");
            // The cache task needs both the playlist and the cache service, so it is tried again
            // now.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // Drops the cache listener along with the binding.
            cacheListener = null;
        }
    };

    // Updates the playback time display once a second while playing.

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain ends when the service or seek bar is gone, for example after onStop nulls
            // the seek bar.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // A position of -1 is passed to setProgress, which clamps it to the bar's
                    // minimum.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reschedules itself only while playing, so a pause ends the chain until
                // updateControls starts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Toggles the visibility of the current time text.

    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time text between visible and hidden; BlinkHandler decides when
            // runs happen.
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service on the old playlist or on none takes the
                // new one.
                boolean serviceShouldTakeNewPlaylist =
                        (audioService != null) &&
                                (
                                        (audioService.getPlaylist() == null) ||
                                                (audioService.getPlaylist()).isSameAs(playlist)
                                );

                // The modes are read first and written onto the loaded playlist, so stored
                // preferences override what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The broadcast carries no playlist; the result is read from the manager's static
                // current playlist.
                Playlist pm_playlist =
                        Audio594058_PlaylistManager.getCurrentPlaylist();

                if (pm_playlist != null)
                {
                    playlist = pm_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index is kept in line with the new playlist before the
                    // list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded playlist, now with the stored modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (serviceShouldTakeNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service on this playlist blinks the time again.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState()
                            == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded playlist, but without a save here; the expand
                // intent already asked the manager to save after expanding.
                boolean serviceShouldTakeNewPlaylist =
                        (audioService != null) &&
                                (
                                        (audioService.getPlaylist() == null) ||
                                                (audioService.getPlaylist()).isSameAs(playlist)
                                );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm_playlist =
                        Audio594058_PlaylistManager.getCurrentPlaylist();

                if (pm_playlist != null)
                {
                    playlist = pm_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (serviceShouldTakeNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager had no playlist, so the spinner never sticks.
                hideRefreshAction();
            }
            else if ("com.example.player.Audio594058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.example.player.Audio594058.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String
                        status =
                        intent.getStringExtra(
                                "com.example.player.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus
                            playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error hides the spinner; save and load errors leave
                        // the screen as is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Starts a CacheRefreshTask once the playlist and the cache service are both there. */
    private void startCacheTask()
    {
        if (playlist != null && cacheService != null)
        {
            // A new task is built for every call, once a playlist and the cache service are both
            // present.
            cacheTask = new CacheRefreshTask();
            cacheTask.execute();
        }
    }

    /**
     * Refreshes the cache states of the playlist items in the background.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the main thread, and rows are redrawn only when the background pass changed
            // something.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            if (playlist != null && cacheService != null)
            {
                // Both preferences are read once per pass.
                boolean canUseStorage = CachePreferences.isKeepDownloadsEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // Play states are written only for the service's current item when the service
                    // holds this playlist.
                    boolean thisPlaylistIsCurrent =
                            playlist.isSameAs(audioService.getPlaylist());

                    // When another playlist is current, items are compared against
                    // AudioItem.empty() instead of a real item.
                    AudioItem currentItem = thisPlaylistIsCurrent
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSame(currentItem);

                            if (cacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A downloaded flag is cleared when kept downloads are disabled or
                                // the file is gone from disk.
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseStorage && cachedFileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is confirmed when the
                                    // file exists and storage may be used, and reset to NONE
                                    // otherwise.
                                    if (canUseStorage && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;

                                // Queued items start downloading only when CachePreferences allows it,
                                // and never for live streams or items that aren't cacheable.
                                if (canDownload && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                        && (!thisPlaylistIsCurrent || !isCurrent))
                                {
                                    cacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            if (thisPlaylistIsCurrent && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    // The current item shows STREAMING or PLAYING depending on how
                                    // the service plays it.
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setState(uri, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Items neither playing nor paused, for example while
                                    // preparing, keep their state and do not count as a change.
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    cacheService.setState(uri, CacheItem.State.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the download flags and states are reconciled.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Files still present with storage allowed are left alone.
                                    if (canUseStorage && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries are checked; other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (canUseStorage && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // True when any entry was changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private boolean isExternalStorageMounted()
    {
        boolean answer = false;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        if (state != null &&
                state.equals(Environment.MEDIA_MOUNTED))
        {
            answer = true;
        }

        return answer;
    }

    private boolean hasTelephony()
    {
        // Without a TelephonyManager the device is taken to have telephony.
        boolean answer = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();

            // PHONE_TYPE_NONE marks devices without a phone radio.
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                answer = false;
            }
        }

        return answer;
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Every failure case ends in a toast naming the sound type, except the missing item and
        // missing playlist cases, which use fixed messages.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // trackIndex is the playlist position from the context menu. An invalid one shows
                // the error toast below.
                AudioItem audioItem =
                        (playlist.isValidIndex(trackIndex)) ?
                                playlist.getItem(trackIndex) :
                                null;

                if (audioItem != null)
                {
                    // Live streams cannot become a system sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type and answers through SetRingtoneReceiver.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.valvaLin.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        intent.putExtra(
                                "com.valvaLin.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.valvaLin.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String answer = null;

        // Only the three RingtoneManager types used by this activity are accepted; any other value
        // throws.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                answer = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                answer = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                answer = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return answer;
    }

    private String describeTrack(AudioItem item)
    {
        String answer = "";

        if (item != null)
        {
            String track = item.title;

            // With a title, details go in parentheses in the order album, artist, year.
            if (track != null && track.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    // For example album empty, artist "A" and year "1999" give "Song (A, 1999)",
                    // and album "B" alone gives "Song (B)".
                    track += " (";

                    if (hasAlbum)
                    {
                        track += album;

                        if (hasArtist)
                        {
                            track += ", " + artist;
                        }

                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            track += artist;

                            if (hasYear)
                            {
                                track += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            track += year;
                        }
                    }

                    track += ")";
                }

                // A shareable uri is appended after a space.
                if (item.hasShareableUri())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }

                    track += item.uri;
                }

                answer = track;
            }
            else
            {
                // Without a title the uri is used, and an empty string when that is missing too.
                answer = item.uri;

                if (answer == null || answer.length() == 0)
                {
                    answer = "";
                }
            }
        }

        // The result is always wrapped in the listening_to string, including an empty description.
        answer = getString(
                R.string.listening_to, answer);

        return answer;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play hands this screen's playlist to the service each time, so play always
                // starts this playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startPlayerIntent =
                            new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    // The current index of the playlist is played; with no playlist index 0 is
                    // sent.
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;

                    startPlayerIntent.putExtra(
                            "com.valvaLin.extra.TRACK_INDEX",
                            trackIndex);

                    startPlayerIntent.putExtra(
                            "com.valvaLin.extra.PLAYER_TYPE",
                            0);

                    startService(startPlayerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop are sent to the running service through its own actions and
                // class.
                if (audioService != null)
                {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // A true result means audioService is connected, so the previous action goes to
                // the service.
                if (isCurrentPlaylist())
                {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Otherwise only the list's current index moves back, and the rows are
                        // redrawn to show it.
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                       null,
                                       this,
                                       audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Next uses the MANUAL advance mode when only the list is moved.
                        playlist.next(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle between sequential mode and
                // shuffle mode.

                Playlist.ShuffleMode mode = getShuffleMode();

                // Toggles between the two modes, with a toast confirming the new one.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Toggle between off, single, and all repeat modes.

                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (mode)
                {
                    case OFF:
                        applyRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


//----------------------------------------------------------------------------
//          Status Bar Methods
//----------------------------------------------------------------------------

    private MenuItem refreshItem;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Shows on the refresh item that an async task is running, or
     * remembers to do so once the menu is ready.
     */
    private void showRefreshAction()
    {
        // With a menu item available the spinner is shown at once; otherwise onCreateOptionsMenu
        // shows it later.
        if (refreshItem != null)
        {
            // The refresh_progress layout replaces the icon as the item's action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Call this to hide the Refresh item progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        // The pending flag is cleared too, so a later menu creation does not show the spinner.
        startProgressWhenReady = false;
    }


//----------------------------------------------------------------------------
//          Constants
//----------------------------------------------------------------------------

    private static final String PLAYLIST_FILENAME = "Audio594058_playlist.json";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the track-info callbacks use them
     * through package access.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;


//----------------------------------------------------------------------------
//          Members
//----------------------------------------------------------------------------

    int stationId = -1;

    /**
     * The title text last set through setTrackTitle, compared with the no-track text in several
     * places.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared in onDestroy; nearly every method checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    // Task that refreshes the cache states of the playlist.

    private CacheRefreshTask cacheTask;

    /**
     * -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;

    private AudioCacheListener cacheListener;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter; it can be replaced by the service's instance or by the
     * manager's loaded one.
     */
    private Playlist playlist;

    /**
     * Starts as STREAM and is read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is on screen.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Tint for the play, pause, navigation and time controls, and for active mode indicators.
     */
    private int activeColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested is set when a bind is started.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag decides whether its item appears in the context menu or options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * The visibility the next blink step will apply.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared whenever a pending track start has been handled.
     */
    private boolean playFirstPending;

    /**
     * True when the playlist comes from the manager rather than straight from resources.
     */
    private boolean playlistExpandable;
}
