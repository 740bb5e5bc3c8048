/*
 * Shows an audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * keeps per-track download state in step with a bound AudioCacheService. The playlist is either
 * built directly from string-array resources or, when expandable, obtained from
 * Audio593691_PlaylistManager: requestPlaylistLoad and expandPlaylist send intents, and
 * PlaylistManagerReceiver takes the manager's static current playlist, reapplies the saved shuffle
 * and repeat modes and hands it to the service. Service state reaches the controls through local
 * broadcasts caught by AudioServiceReceiver. onStart binds both services and registers the
 * receivers, and onStop saves the playlist and undoes both. Ringtone actions go through a
 * write-settings then write-storage permission chain held in permissionRequestCode and
 * permissionTrackIndex, while track-info requests run a background lookup that fills the track
 * fields read by onPrepareDialog.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity acts as click listener for the transport buttons and as both item-click and
 * context-menu listener for the adapter, which refreshAdapter constructs with this activity in
 * each role.
 */
@SuppressWarnings("deprecation")
public class Audio593691 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
      AudioListAdapter.OnItemContextMenuListener
{
   private static boolean the_pro_plus_version = true;
   /**
    * Sent as MAX_AGE_MILLISECS when loading the saved playlist JSON.
    */
   private static final long the_refresh_delay = DateUtils.DAY_IN_MILLIS;
   /**
    * One file name is passed to the playlist manager for load, save and expand, so all three work
    * on the same saved JSON; context group 11 also uses it to build the nested load intent.
    */
   private static final String the_playlist_filename = "Audio593691_playlist.json";


   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
    * about the "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }


   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio593691_activity_title);
   }


   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   /**
    * Lowercases the fixed type name and appends the suffix, giving "audio_event" on every call.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }


   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }


   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }


   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }


   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }


   /**
    * Sets up controls and the list, restores saved state, reads the auto-play request from the
    * launch intent, then obtains a playlist. That happens either synchronously from resources or
    * by asking the playlist manager to load, and the manager answers later through
    * PlaylistManagerReceiver. The saved flags must be read before the load request, because they
    * choose its max age.
    */
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      // Must be set here, before onStart, which registers all three receivers through this
      // manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio593691_activity_title);

      // Explicitly inflate the music_controls layout
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of
         // taking a new id from the stub.
         stub.setInflatedId(View.NO_ID);
         final View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      ///////////////////////// Media service controls
      ///////////////////////////////////////////////////////////////////////////////

      // click listeners
      if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
      // Buttons are cached in fields so setPlayPauseVisibility can toggle them later; the null
      // checks let a layout leave either button out.
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      // Next/Previous
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      // Shuffle/repeat indicators
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      ///////////////////////// Playlist view manager
      ///////////////////////////////////////////////////////////////////

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip re-measuring itself when its contents change, which
      // happens on every notifyDataSetChanged in this class.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 means not yet resolved. The id is looked up once and then used for the station name
      // in share fallbacks.
      if (stationId == -1)
      {
         stationId = StationUtils.getStationId(this);
      }

      // Becomes true when a track-info lookup was saved in the bundle; together with
      // showingTrackInfo it makes the playlist load request carry a max age of 0 instead of one
      // day.
      boolean trackInfoLookupPending = false;

      if (icicle != null)
      {
         showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

         // The key must match the one onSaveInstanceState writes; renaming one side alone loses
         // the value silently.
         lastFailedStreamUri = icicle.getString("LastBad7Html");
         // A non-null item means the progress dialog was up at save time; onPrepareDialog uses it
         // to start the lookup again when Android re-shows that dialog.
         pendingItem = icicle.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            trackInfoLookupPending = true;
         }

         trackTitle = icicle.getString("TrackInfoTitle");
         trackAlbum = icicle.getString("TrackInfoAlbum");
         trackArtist = icicle.getString("TrackInfoArtist");
         trackYear = icicle.getString("TrackInfoYear");
         trackShoutcast = icicle.getString("TrackInfoShoutcast");
         trackDescription = icicle.getString("TrackInfoDescription");

         // Defaults to 0, so the track-info dialog opens scrolled to the top when no position was
         // saved.
         trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

         statusText = icicle.getString("StatusText");
         if (statusText != null)
         {
            // Restore displayed track title
            setTitleText(statusText);
         }

         // These two flags let onCreateOptionsMenu show the refresh spinner again if a refresh was
         // still running before recreation.
         startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = icicle.getBoolean("NeedRefreshAction");
         playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 means no auto-play request. A non-negative index is consumed once, by refreshAdapter
         // or by onServiceConnected, and then reset to -1.
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Cleared on every create, so the play-first branches in refreshAdapter and
      // onServiceConnected run only if something sets this flag later.
      playFirstOnConnect = false;

      // If the manager is already loading or expanding, for example after a rotation, no new
      // request goes out; the running one broadcasts its result to PlaylistManagerReceiver.
      if (!Audio593691_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Statically defined playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio593691_track_types, R.array.Audio593691_track_files);
         if (playlistExpandable)
         {
            // Expand playlist, then start actual loading
            needRefreshAction = playlistExpandable;
            long max_age = 0;

            // Example: a plain start sends max_age = DAY_IN_MILLIS, 86,400,000 ms. A restore with
            // the info dialog open or a lookup pending sends 0.
            if (!showingTrackInfo && !trackInfoLookupPending)
            {
               max_age = the_refresh_delay;
            }

            requestPlaylistLoad(max_age);
         }
         else
         {
            // Non-expandable path: the whole list is built here on the UI thread from the four
            // parallel resource arrays, so no manager broadcast follows and the adapter is filled
            // at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio593691/playlist_0";
            builder.addTracks(this, R.array.Audio593691_track_files, R.array.Audio593691_track_titles,
                  R.array.Audio593691_track_descriptions, R.array.Audio593691_track_types);
            builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            // The owner class name is stored in the playlist, and expandPlaylist sets it the same
            // way.
            builder.ownerClass = getClass().getName();
            playlist = builder.build();
            refreshAdapter();
         }
      }
      else
      {
         // A null icicle means a new instance while the manager is still running, so the flags a
         // bundle would restore are recomputed from the resources.
         if (icicle == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593691_track_types, R.array.Audio593691_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Ensure that the refresh progress stays as long as the loader is running
         if (Audio593691_PlaylistManager.isExpanding(this))
         {
            showRefreshPending();
         }
      }

      // Hardware volume keys then adjust the music stream even while nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdContainer);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         // rotation keeps its initial -1 when no default display is returned.
         rotation = display.getRotation();
      }

      // -1 makes applyThemeColors take its colours from the toolbar theme instead of from a given
      // value.
      applyThemeColors(-1);
   }


   /**
    * Sets primaryColor to the given colour, or to the toolbar theme's accent when color is -1,
    * then derives secondaryColor from the theme's normal colour. It tints play, pause, prev, next
    * and the time and title texts with primary, and the shuffle and repeat indicators with
    * secondary. -1 is also opaque white (0xFFFFFFFF), so a white title colour from
    * onToolbarSwatchReady takes the theme branch too.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int toolbarStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         // When the theme attribute does not resolve (0), primaryColor keeps its previous value,
         // initially 0xDFFFFFFF.
         if (toolbarStyleRes != 0)
         {
            this.primaryColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.obtainToolbarStyle(this, toolbarStyleRes));
         }
      }
      else
      {
         this.primaryColor = color;
      }
      // secondaryColor stays equal to primaryColor unless a toolbar style resolves just below.
      this.secondaryColor = this.primaryColor;


      int toolbarStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarStyleRes != 0)
      {
         this.secondaryColor = ThemeUtils.getToolbarNormalColor(ThemeUtils.obtainToolbarStyle(this, toolbarStyleRes), this.primaryColor);
      }
      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null)
      {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null)
      {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView viewText = (TextView) findViewById(R.id.track_title);
      if (viewText != null)
      {
         viewText.setTextColor(this.primaryColor);
      }
      viewText = (TextView) findViewById(R.id.time_current);
      if (viewText != null)
      {
         viewText.setTextColor(this.primaryColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null)
      {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null)
      {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      // Indicators start in secondaryColor; updateShuffleIcon and updateRepeatIcon switch them to
      // primaryColor while their mode is active.
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null)
      {
         view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      viewText = (TextView) findViewById(R.id.time_total);
      if (viewText != null)
      {
         viewText.setTextColor(this.primaryColor);
      }
   }


   /**
    * Called with the palette result for the toolbar. It keeps the swatch for the controls
    * background and re-tints the controls, passing the title text colour to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
   {
      // Color.WHITE means no swatch was found. The background is then left as it is, but the text
      // colours are still applied.
      if (swatchColor != Color.WHITE)
      {
         this.swatchColor = swatchColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(this.swatchColor);
         }
      }
      applyThemeColors(titleTextColor);
   }


   /**
    * Binds both services and registers the three local receivers; onStop undoes each step. Every
    * registration is guarded by a null or flag check, so a repeated onStart without onStop does
    * not register or bind twice. It ends by refreshing the seek bar from whatever state is known
    * now.
    */
   public void onStart()
   {
      super.onStart();

      // The player type is read again on every start, so changes made on other screens take effect
      // here.
      playerType = PodcastPreferences.getPlayerType(this);

      // Audio session
      if (!serviceBound && !serviceBinding)
      {
         // Set before bindService returns; onServiceConnected sets serviceBound later, so a second
         // onStart in between does not bind again.
         serviceBinding = true;
         Intent audioIntent = new Intent("com.valvaLin.audio.action.START", null, this, AudioService.class);
         // Player type 0 is also sent by the play button and by context group 11.
         audioIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
         bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
         // The cache service is bound in the same step, so serviceBound and serviceBinding also
         // decide whether onStop unbinds it.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      // Filter for audio service status changes
      if (audioServiceReceiver == null)
      {
         IntentFilter audioServiceFilter = new IntentFilter("com.valvaLin.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.valvaLin.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.valvaLin.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.valvaLin.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }

      // Filter for set ringtone service broadcasts
      if (setRingtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.valvaLin.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.valvaLin.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }

      // Filter for playlist manager broadcasts
      if (playlistManagerReceiver == null)
      {
         IntentFilter playlistManagerFilter =
               new IntentFilter("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.valvaLin.Audio593691.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
         }
      }

      // Before the service has connected on a first start, audioService is null, which gives the
      // disabled seek bar and no_track title.
      updateSeekBarState();
   }


   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists depend on the manager's saved file. EXPANDED starts another
      // expansion, which saves afterwards, SAVED reloads with the one-day max age, and any other
      // status does nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio593691_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            // Save expanded playlist, then reload it
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            requestPlaylistLoad(the_refresh_delay);
         }
      }
   }


   public void onResume()
   {
      super.onResume();
   }


   public void onBackPressed()
   {
      super.onBackPressed();
   }


   public void onPause()
   {
      super.onPause();

      // Runs on every pause, so refreshAdapter can return to this scroll position later and the
      // player state and current index are persisted.
      saveListPosition();

      configurationChanging = false;
   }


   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdContainer);
   }


   public void onStop()
   {
      super.onStop();

      // Skipped while the manager is saving or expanding; expandPlaylist already asks the manager
      // to save after expanding.
      if (playlistExpandable && !Audio593691_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Cancelling with interrupt lets a running sync stop at its next isCancelled check, and
      // onPostExecute then skips the list redraw.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both connections are released together because onStart binds them together; clearing the
      // flags lets the next onStart bind again.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioServiceConnection);
         unbindService(cacheServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unregister broadcast receivers
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping the cached views makes later updates look them up again; a null titleView also
      // makes the next updateSeekBarState replace the title with the service's now-playing text.
      titleView = null;
      seekBar = null;
      cancelRefreshIndicator();
      // Stops the blinking; onServiceConnected starts it again while paused.
      stopBlinking();
   }


   /**
    * Stops any running track-info task and drops the lookup item and service reference before the
    * base class tears the activity down.
    */
   public void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }


   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is under way; the base class's retained object is
      // returned unchanged.
      configurationChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   /**
    * Each key written here is read back in onCreate under the same name, and renaming only one
    * side loses that value without an error.
    */
   @Override
   public void onSaveInstanceState(Bundle icicle)
   {
      super.onSaveInstanceState(icicle);

      // With a pending item saved, onCreate sets trackInfoLookupPending. Preparing the progress dialog
      // then uses pendingItem to start the lookup again.
      if (pendingItem != null)
      {
         // Save pending item so track info can be resumed
         icicle.putParcelable("GettingTrackInfo", pendingItem);
      }

      icicle.putString("LastBad7Html", lastFailedStreamUri);
      icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll is read from the live dialog only while it is showing; otherwise
      // TrackInfoScrollY is not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         // Save scroll position on track info
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      icicle.putString("TrackInfoTitle", trackTitle);
      icicle.putString("TrackInfoAlbum", trackAlbum);
      icicle.putString("TrackInfoArtist", trackArtist);
      icicle.putString("TrackInfoYear", trackYear);
      icicle.putString("TrackInfoShoutcast", trackShoutcast);
      icicle.putString("TrackInfoDescription", trackDescription);

      icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      icicle.putBoolean("NeedRefreshAction", needRefreshAction);

      icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

      icicle.putString("StatusText", statusText);
   }


   @Override
   protected void onRestoreInstanceState(Bundle icicle)
   {
      super.onRestoreInstanceState(icicle);
   }


   @Override
   protected void onUserLeaveHint()
   {
   }


   /**
    * Asks the playlist manager service to expand the resource-defined playlist. It first installs,
    * as the manager's current playlist, a playlist built with this screen's id and modes but no
    * added tracks, then passes the four resource array ids and the file name. The result returns
    * as PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      // Expand the url playlist in the Playlist Manager service
      Intent intent = new Intent("com.valvaLin.Audio593691.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio593691_PlaylistManager.class);

      // Put builder values in the playlist manager
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio593691/playlist_0";
      builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClass = getClass().getName();
      Audio593691_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.valvaLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593691_track_files);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593691_track_titles);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593691_track_descriptions);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593691_track_types);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.FILENAME", Audio593691.the_playlist_filename);

      // Has the manager write the expanded list to the shared file, so a later LOAD with a max age
      // can be served from it.
      intent.putExtra("com.valvaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner on the refresh item stays until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
      // cancelRefreshIndicator.
      showRefreshPending();
   }


   /**
    * Puts the current playlist into the list, creating the adapter on first use, then restores the
    * scroll, starts a cache sync and finally honours one pending play request. autoPlayIndex takes
    * precedence over playFirstOnConnect, and nothing plays unless the service is stopped, or
    * paused on another playlist.
    */
   @SuppressWarnings("rawtypes")
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         // Create new adapter
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593691));
      }
      else
      {
         // Update existing adapter contents
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      startCacheSync();

      if (playlist != null && audioService != null)
      {
         if (autoPlayIndex >= 0)
         {
            boolean isRunningPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused and not this list.
            // Example: paused on this same list leaves the paused track alone and starts nothing.
            if (audioService.isStopped() || audioService.isPaused() && !isRunningPlaylist)
            {
               playTrackAt(autoPlayIndex);
            }
            // Cleared even when nothing was started, so the launch intent's track is auto-played
            // at most once.
            autoPlayIndex = -1;
         }
         else if (playFirstOnConnect)
         {
            boolean isRunningPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isRunningPlaylist)
            {
               playTrackAt(0);
            }
         }
         else
         {
            // With no pending request it returns before playFirstOnConnect is touched.
            return;
         }
         playFirstOnConnect = false;
      }
   }


   /**
    * Negative indices are ignored; any other index plays the tapped row.
    */
   @Override
   public final void onItemClick(int itemIndex)
   {
      if (itemIndex < 0)
      {
         return;
      }

      playTrackAt(itemIndex);
      getEventName();
      getActivityTitleForAnalytics();
   }


   /**
    * Selects index in this screen's playlist, hands that list to the service and sends a play
    * intent for the index with startPosition 0 and no position restore. It returns early when the
    * adapter has no item at index, and sends nothing when the service is not bound.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = adapter.getItem(index);
      }
      if (item == null)
      {
         return;
      }

      if (audioService != null)
      {
         audioService.setPlaylist(playlist);

         audioService.startPosition = 0;
         audioService.setRestorePosition(false);

         // The intent targets the bound service's runtime class with that service's own play
         // action.
         Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intentPlay.putExtra("com.valvaLin.extra.TRACK_INDEX", index);
         startService(intentPlay);

         // Clear cached title view
         titleView = null;

         // serviceBound is false after a disconnect; binding again with the play intent
         // reconnects, and onServiceConnected then refreshes the controls.
         if (!serviceBound)
         {
            // Wait for connection
            serviceBinding = true;
            bindService(intentPlay, audioServiceConnection, BIND_AUTO_CREATE);
         }
         else
         {
            // Service already bound
            updateSeekBarState();
         }
      }
   }


   /**
    * Private preferences file shared by screens that open the same name, holding the shuffle and
    * repeat mode names; the scroll position and player state go to getPreferences instead.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.valvaLin.AudioActivity", Context.MODE_PRIVATE);
   }


   /**
    * Applies mode to the service and to this screen's playlist, updates the icon and persists the
    * mode name under REPEAT_MODE with a synchronous commit. notice appears as a toast only when
    * non-empty; menu selections pass null and change the mode silently.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String notice)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIcon(mode);

      // Persist
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString(REPEAT_MODE, mode.name());
            ed.commit();
         }
      }

      if (notice != null && notice.length() > 0)
      {
         showToast(notice);
      }
   }


   /**
    * Applies mode to the screen's playlist and to the service's playlist. For SHUFFLE the screen
    * list is shuffled first, and the service list is shuffled only if its order now differs from
    * the screen list or there is no screen list, so two lists already in the same order are not
    * shuffled apart.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String notice)
   {
      // Modify actual and service playlists
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist srvc_list = null;
      if (audioService != null)
      {
         srvc_list = audioService.getPlaylist();
      }
      if (srvc_list != null)
      {
         srvc_list.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean shuffleServiceList = false;
            if (playlist != null)
            {
               if (!srvc_list.hasSameOrder(playlist))
               {
                  shuffleServiceList = true;
               }
            }
            else
            {
               shuffleServiceList = true;
            }

            if (shuffleServiceList)
            {
               srvc_list.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // Persist
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString(PLAYLIST_MODE, mode.name());
            ed.commit();
         }
      }

      if (notice != null && notice.length() > 0)
      {
         showToast(notice);
      }
   }


   /**
    * Preference first. Because loadRepeatModePref returns OFF whenever preferences exist and no
    * value is stored, the playlist, service and OFF fallbacks run only when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Retrieve from persisted prefs
      Playlist.RepeatMode mode = loadRepeatModePref();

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


   private Playlist.ShuffleMode getShuffleMode()
   {
      // Retrieve from persisted prefs
      Playlist.ShuffleMode mode = loadShuffleModePref();

      // loadShuffleModePref falls back to SEQUENTIAL, so these fallbacks are reached only when
      // getPrefs() returns null.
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


   private Playlist.RepeatMode loadRepeatModePref()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
         // constant; an absent key gives OFF.
         mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      return mode;
   }


   private Playlist.ShuffleMode loadShuffleModePref()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Same rule as the repeat mode. A stored name that no longer matches a ShuffleMode
         // constant throws, and an absent value gives SEQUENTIAL.
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return mode;
   }


   /**
    * Scrolls to the saved first-visible row, default 0, from the per-activity preferences that
    * saveListPosition writes.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int position = prefs.getInt(LIST_INDEX, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }
   }


   /**
    * Stores the first completely visible row, or 0 when no row is fully visible (NO_POSITION is
    * -1), together with the playlist's player state name and current index.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
         {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(LIST_INDEX, position);

               // Also save playlist state
               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }


   /**
    * Drops share and refresh when they do not apply and keeps refreshMenuItem only while refresh
    * is offered. If showRefreshPending ran before the menu existed, startProgressWhenReady is set
    * and the spinner starts now.
    */
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // needRefreshAction is true only for expandable playlists, as set in onCreate.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshPending();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }


   /**
    * Checks the submenu entries that match the current modes each time the menu opens, so changes
    * made with the indicator buttons show here too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
         if (shuffleSubmenu != null)
         {
            int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem checkable = shuffleSubmenu.findItem(checkId);
            if (checkable != null)
            {
               checkable.setChecked(true);
            }
         }
      }
      Playlist.RepeatMode repeatMode = getRepeatMode();
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatSubmenu = repeatItem.getSubMenu();
         if (repeatSubmenu != null)
         {
            int checkId = R.id.repeat_mode_off;
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves the OFF entry checked.
            switch (repeatMode)
            {
               case ONE_TRACK:
                  checkId = R.id.repeat_mode_single;
               break;

               case ALL_TRACKS:
                  checkId = R.id.repeat_mode_all;
               break;

               default:
               break;
            }
            MenuItem checkable = repeatSubmenu.findItem(checkId);
            if (checkable != null)
            {
               checkable.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * The shuffle entries leave handled false, so after changing the mode the item is still passed
    * to the base class. Repeat entries count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;

         case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
         break;

         case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
         break;

         case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
         break;

         // Saving the scroll first lets refreshAdapter restore the same row once PLAYLIST_EXPANDED
         // arrives.
         case R.id.refresh:
            // Refresh from URL
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
         break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
         break;

         // Message precedence: the service's now-playing text plus a shareable uri when the
         // service has a track, then buildNowPlaying for the selected item, then the station name.
         // Example: now-playing "Song" with shareable uri U gives listening_to("Song") followed by
         // a space and U.
         case R.id.share:
            String msg = "";

            if (this.audioService != null && this.audioService.hasTrack())
            {
               // Based on currently playing track
               String nowPlaying = audioService.getNowPlayingText();
               // The no_track placeholder is excluded, so it is never shared as a title.
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                     !nowPlaying.equals(getString(R.string.no_track)))
               {
                  msg = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem playingItem = this.audioService.getCurrentItem();
               if (playingItem != null && playingItem.hasShareableUri())
               {
                  if (msg.length() > 0)
                  {
                     msg += " ";
                  }
                  msg += playingItem.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
               // Based on current track
               msg = this.buildNowPlaying(this.playlist.getCurrentItem());
            }

            if (msg.length() == 0)
            { // fall back to at least tell about the current show
               String current_show = StationUtils.getStationName(this, stationId);
               msg = getString(R.string.listening_to, current_show);
            }

            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(msgIntent);
            handled = true;
         break;

         // Stop needs a bound service; the item counts as handled even when no service is bound.
         case R.id.stop:
            if (audioService != null)
            {
               Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intentStop);
            }
            handled = true;
         break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }


   /**
    * True only while the service is bound and its playlist matches this screen's. It gates
    * seeking, prev/next routing, play/pause visibility and every AudioServiceReceiver update.
    */
   private boolean isCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }


   /**
    * Each action is added with its action code as the group id and the row index as the item id;
    * onContextItemSelected switches on the group and reads the index back from getItemId.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      if (playlist == null || !playlist.isValidIndex(index))
      {
         return;
      }

      // Context menu bound to existing item
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // Track info (group 6) is offered only when the index resolves to an item.
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone options only valid on mobile devices
      if (this.ringtoneEnabled && isPhone())
      {
         // isPhone counts a device with no telephony service as a phone, so the ringtone entry
         // appears there too.
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled)
      {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled)
      {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled)
      {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }


   /**
    * Returns true for every known group, even when the group's flag is off and nothing happens.
    * Unknown groups and an item id of -1 go to the base class.
    */
   public boolean onContextItemSelected(MenuItem mi)
   {
      Intent intent;
      int index = mi.getItemId();
      AudioItem item;

      if (index == -1)
      {
         return super.onContextItemSelected(mi);
      }

      switch (mi.getGroupId())
      {
         // Ringtone, notification and alarm share one chain: with settings writable it goes
         // straight to the storage permission step, otherwise it asks for write-settings first.
         // The group number travels on as the ringtone type code 1, 2 or 3.
         case 1: // Ringtone
            if (!this.ringtoneEnabled)
            {
            }
            else if (canWriteSettings())
            {
               requestWriteStoragePermission(1, index);
            }
            else
            {
               requestWriteSettingsPermission(1, index);
            }
         break;

         case 2: // Notification Sound
            if (!this.notificationEnabled)
            {
            }
            else if (canWriteSettings())
            {
               requestWriteStoragePermission(2, index);
            }
            else
            {
               requestWriteSettingsPermission(2, index);
            }
         break;

         case 3: // Alarm Sound
            if (!this.alarmEnabled)
            {
            }
            else if (canWriteSettings())
            {
               requestWriteStoragePermission(3, index);
            }
            else
            {
               requestWriteSettingsPermission(3, index);
            }
         break;

         case 4: // Share
            intent = null;
            if (this.shareEnabled)
            {
               if (playlist != null)
               {
                  item = this.playlist.getItem(index);
                  if (item != null)
                  {
                     String msg = this.buildNowPlaying(item);
                     if (msg.length() == 0)
                     { // fall back to at least tell about the current show
                        String current_show = StationUtils.getStationName(this, stationId);
                        msg = getString(R.string.listening_to, current_show);
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }
         break;

         case 6: // Show Track Info
            if (playlist != null)
            {
               item = this.playlist.getItem(index);
               if (item != null)
               {
                  // pendingItem is the input to onPrepareDialog's progress-dialog branch, which
                  // starts the lookup when the dialog is shown.
                  pendingItem = item;
                  showDialog(IDD_GETTING_TRACK_INFO);
               }
            }
         break;

         // Downloads the track and plays it when the download finishes. piPlay wraps a play intent
         // for the index, and that intent carries a second PendingIntent that reloads the saved
         // playlist file. Missing items, items that are not downloadable and live streams are
         // skipped.
         case 11: // Cache track and play it afterwards
            if (playlist != null)
            {
               item = this.playlist.getItem(index);

               // Disable for local tracks and live streams
               if (item == null || !item.isDownloadable() || item.type.isLiveStream())
               {
                  break;
               }

               // Separate request codes keep the two PendingIntents distinct, because
               // PendingIntent matching ignores extras and would otherwise return the same one.
               int requestId = RequestCodes.next();

               Playlist runList = playlist;
               String trackTitle = item.title;
               Intent playIntent = new Intent("com.valvaLin.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.valvaLin.extra.TRACK_INDEX", index);
               playIntent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
               if (runList != null)
               {
                  playIntent.putExtra("com.valvaLin.extra.PLAYLIST_ID", runList.id);
               }
               playIntent.putExtra("com.valvaLin.extra.PLAYLIST_MANAGER_PREFIX", Audio593691_PlaylistManager.getActionPrefix());
               if (trackTitle != null && !trackTitle.isEmpty())
               {
                  playIntent.putExtra("com.valvaLin.extra.TITLE", trackTitle);
               }
               intent = Audio593691_PlaylistManager.createLoadIntent(this, the_playlist_filename);
               playIntent.putExtra("com.valvaLin.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), intent, 0));
               PendingIntent piPlay = PendingIntent.getService(this, requestId, playIntent, 0);
               if (piPlay != null)
               {
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                  // AUTOPLAY true carries the same piPlay.
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(item.uri, false, true, piPlay);
                  }
                  else
                  {
                     Intent intentService = new Intent("com.valvaLin.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intentService.putExtra("com.valvaLin.extra.FROM_URI", item.uri);
                     intentService.putExtra("com.valvaLin.extra.AUTOPLAY", true);
                     intentService.putExtra("com.valvaLin.extra.AUTOPLAY_INTENT", piPlay);
                     startService(intentService);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         break;

         // Same download path as group 11 without a play intent; the intent fallback sends
         // AUTOPLAY false.
         case 12: // Queue download only, no play
            if (playlist != null)
            {
               item = this.playlist.getItem(index);
               // Disable for local tracks and live streams
               if (item == null || !item.isDownloadable() || item.type.isLiveStream())
               {
                  break;
               }
               if (audioCacheService != null)
               {
                  audioCacheService.download(item.uri);
               }
               else
               {
                  Intent intentService = new Intent("com.valvaLin.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  intentService.putExtra("com.valvaLin.extra.FROM_URI", item.uri);
                  intentService.putExtra("com.valvaLin.extra.AUTOPLAY", false);
                  startService(intentService);
               }
            }
         break;

         // Cancelling needs the bound cache service and has no intent fallback.
         case 13: // Cancel the download
            if (playlist != null && audioCacheService != null)
            {
               item = this.playlist.getItem(index);
               if (item != null)
               {
                  audioCacheService.cancelDownload(item.uri);
               }
            }
         break;

         case 14: // Start playback
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
         break;

         case 15: // Start playback from current
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
         break;

         // Pause and stop act only when the service runs this screen's list and index is its
         // current track; a click on another row does nothing.
         case 16: // Pause playback
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startPosition = 0;
                  audioService.setRestorePosition(false);

                  Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intentPause);
               }
            }
         break;

         case 17: // Stop playback
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startPosition = 0;
                  audioService.setRestorePosition(false);

                  Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intentStop);
               }
            }
         break;

         // If index is the playing track it restarts at 0; in both cases a bound cache service
         // gives its cache key priority 0. The list redraws only when one of these happened.
         case 18: // Set high priority for tracks to cache or play first
            boolean handled = false;
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(index))
               {
                  audioService.startPosition = 0;
                  audioService.setRestorePosition(false);

                  audioService.seekTo(0);

                  if (audioCacheService != null)
                  {
                     audioCacheService.setPriority(playlist.getCacheKey(index), 0);
                  }
                  handled = true;
               }
               else
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.setPriority(playlist.getCacheKey(index), 0);
                     handled = true;
                  }
               }
               if (handled)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         break;

         // Deletes through the bound cache service when connected, or with a DELETE intent to the
         // cache service otherwise.
         case 19: // Delete Cached File
            if (playlist != null)
            {
               item = this.playlist.getItem(index);
               if (item != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.delete(item.uri);
                  }
                  else
                  {
                     intent = new Intent("com.valvaLin.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.valvaLin.extra.FROM_URI",
                           item.uri);
                     startService(intent);
                  }
               }
            }
         break;

         default:
            return super.onContextItemSelected(mi);
      }

      return true;
   }


   /**
    * Records the pending action in permissionRequestCode and permissionTrackIndex. If storage
    * permission is granted it applies the action at once, otherwise it requests permission with
    * the ringtone type (1 to 3) as request code, showing a rationale dialog first when Android
    * asks for one. The fields return to -1 once the action is applied or declined.
    */
   private void requestWriteStoragePermission(int ringtoneType, int trackIndex)
   {
      permissionRequestCode = ringtoneType;
      permissionTrackIndex = trackIndex;

      int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionState != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Uses the request code recorded when the dialog opened, so
                        // onRequestPermissionsResult can tell ringtone, notification and alarm
                        // apart.
                        ActivityCompat.requestPermissions(Audio593691.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                     }
                     break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                     }
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
         }
      }
      else
      {
         // A ringtoneType outside 1 to 3 matches no case but still clears the pending fields
         // below.
         switch (ringtoneType)
         {
            case 1:
            {
               setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
               setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
               setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }


   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }


   /**
    * Request codes 1, 2 and 3 are the ringtone types from requestWriteStoragePermission; a granted
    * first result applies the stored track index with the matching RingtoneManager type.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
         break;
      }

      // Cleared after every result, granted or denied, including codes passed to the base class.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }


   /**
    * Records the pending action and asks the user to allow system-settings writes. OK opens the
    * system write-settings screen for this package with request code 50, and onActivityResult
    * re-checks and continues to the storage step.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
   {
      permissionRequestCode = ringtoneType;
      permissionTrackIndex = trackIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri is built from a fixed package name, which has to equal the
                  // installed application id for the screen to open for this app.
                  intent.setData(Uri.parse("package:com.valvaLin"));
                  startActivityForResult(intent, 50);
               }
               break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
               break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      });
   }


   /**
    * Before API 23 (M) the permission is granted at install, so this returns true; from M on it
    * asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }


   // The track-info callbacks Audio593691_StreamMetadataListener, Audio593691_TrackMetadataCallback and
   // Audio593691_ShowUntaggedTrackInfo call these.

   static void showStreamTrackInfo(Audio593691 activity, AudioItem item, StreamMetadata metadata)
   {
      activity.showTrackInfo(item, metadata);
   }

   /**
    * Clearing both fields means onSaveInstanceState saves no pending item, so a recreation does
    * not start the lookup again.
    */
   static void clearPendingLookup(Audio593691 activity)
   {
      activity.pendingTask = null;
      activity.pendingItem = null;
   }

   /**
    * Resets the saved scroll so the next info dialog opens at the top.
    */
   static void resetTrackInfoScroll(Audio593691 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   /**
    * removeDialog discards the managed dialog, so the next showDialog runs onCreateDialog again
    * with a new view.
    */
   static void removeTrackInfoDialog(Audio593691 activity)
   {
      activity.removeDialog(IDD_TRACK_DATA);
   }

   /**
    * Clears the pending lookup at once, then on the UI thread through handler dismisses the
    * progress dialog, fills the track fields from the item and stream metadata and opens the info
    * dialog. Artist, album and year are set to empty strings here, so onPrepareDialog hides those
    * sections.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               // Dismiss waiting dialog
               removeDialog(IDD_GETTING_TRACK_INFO);

               String line_sep = System.getProperty("line.separator");

               // Both null and the StreamMetadata.empty() value (compared by reference) skip the
               // listener statistics, leaving only the item title with an empty shoutcast section.
               if (metadata != null && metadata != StreamMetadata.empty())
               {
                  if (metadata.getSongTitle().length() > 0)
                  {
                     // Example: item title "Radio X" and song "Tune" give "Radio X", a blank line,
                     // then "Tune".
                     trackTitle = item.title + line_sep + line_sep + metadata.getSongTitle();
                  }
                  else
                  {
                     trackTitle = item.title;
                  }

                  // Any non-zero status counts as online.
                  int statusTextRes = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                  int currentListeners = metadata.currentListeners;
                  int uniqueListeners = metadata.uniqueListeners;
                  int peakListeners = metadata.peakListeners;
                  int maxListeners = metadata.maxListeners;
                  int bitrate = metadata.bitrate;

                  trackShoutcast = new StringBuilder().append(getString(statusTextRes)).append(line_sep)
                                                      .append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)).append(line_sep)
                                                      .append(getString(R.string.metadata_peak_listeners, peakListeners)).append(line_sep)
                                                      .append(getString(R.string.metadata_max_listeners, maxListeners)).append(line_sep)
                                                      .append(getString(R.string.metadata_bitrate, bitrate)).toString();
               }
               else
               {
                  trackTitle = item.title;
                  trackShoutcast = "";
               }

               // Streams give no tag data, so these sections are blanked rather than keeping
               // values from an earlier lookup.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";

               trackDescription = item.description;

               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(IDD_TRACK_DATA);

               isNewStreamUri(item.uri);
            }
         });
      }
   }


   /**
    * False for null or for the uri recorded as last failing; onPrepareDialog uses it to decide
    * whether to fetch stream metadata.
    */
   private boolean isNewStreamUri(String uri)
   {
      return uri != null && !uri.equals(lastFailedStreamUri);
   }


   /**
    * Creates each managed dialog once; its content is filled in onPrepareDialog, which runs on
    * every showDialog. The track-info view is kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState.
    */
   @Override
   protected Dialog onCreateDialog(final int id)
   {
      switch (id)
      {
         case IDD_TRACK_DATA:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  // Both OK and cancel clear showingTrackInfo, so a later save no longer records
                  // the dialog as open.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();

         case IDD_GETTING_TRACK_INFO:
            final ProgressDialog progressBox = new ProgressDialog(this);
            progressBox.setMessage(getString(R.string.getting_track_info));
            progressBox.setIndeterminate(true);
            progressBox.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface box)
               {
                  // Acts only while a task is running; cancelling with no task closes the dialog
                  // and leaves pendingItem set.
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(IDD_GETTING_TRACK_INFO);
                  }
               }
            });
            return progressBox;
      }

      return super.onCreateDialog(id);
   }


   /**
    * For IDD_TRACK_DATA it shows each section only when its text is non-empty, with a fallback for
    * a missing title. For IDD_GETTING_TRACK_INFO it starts the lookup for pendingItem, so the
    * lookup begins whenever that dialog is shown, including when Android shows it again after
    * recreation.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case IDD_TRACK_DATA:
            // Skips filling when the dialog is not meant to be open or its view has not been
            // created.
            if (!showingTrackInfo || trackInfoView == null)
            {
               break;
            }

            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
               if (trackTitle != null && trackTitle.length() > 0)
               {
                  text.setText(trackTitle);
               }
               else
               {
                  text.setText(getString(R.string.track_has_no_title));
               }
            }

            View title_header = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            TextView para = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.VISIBLE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.VISIBLE);
               }
               if (para != null)
               {
                  para.setText(trackArtist);
                  para.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.GONE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.GONE);
               }
               if (para != null)
               {
                  para.setVisibility(View.GONE);
               }
            }

            title_header = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            para = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.VISIBLE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.VISIBLE);
               }
               if (para != null)
               {
                  para.setText(trackAlbum);
                  para.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.GONE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.GONE);
               }
               if (para != null)
               {
                  para.setVisibility(View.GONE);
               }
            }

            title_header = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            para = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.VISIBLE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.VISIBLE);
               }
               if (para != null)
               {
                  para.setText(trackYear);
                  para.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.GONE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.GONE);
               }
               if (para != null)
               {
                  para.setVisibility(View.GONE);
               }
            }

            title_header = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            para = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.VISIBLE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.VISIBLE);
               }
               if (para != null)
               {
                  para.setText(trackShoutcast);
                  para.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.GONE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.GONE);
               }
               if (para != null)
               {
                  para.setVisibility(View.GONE);
               }
            }

            title_header = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            para = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0)
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.VISIBLE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.VISIBLE);
               }
               if (para != null)
               {
                  para.setText(trackDescription);
                  para.setVisibility(View.VISIBLE);

                  final ScrollView scroller = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                  if (scroller != null)
                  {
                     // Restore the saved scroll position once laid out
                     scroller.post(new Runnable()
                     {
                        public void run()
                        {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (title_header != null)
               {
                  title_header.setVisibility(View.GONE);
               }
               if (underline != null)
               {
                  underline.setVisibility(View.GONE);
               }
               if (para != null)
               {
                  para.setVisibility(View.GONE);
               }
            }

         break;
         // The lookup kind depends on the item: live streams fetch stream metadata, assets are
         // read by file descriptor, and anything else gets a stream info probe.
         case IDD_GETTING_TRACK_INFO:
            AudioItem item = this.pendingItem;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String trackURL = item.uri;
                  // A live stream fetches metadata only when its url differs from
                  // lastFailedStreamUri. A repeat request for the same url shows the dialog at once
                  // without listener statistics.
                  if (isNewStreamUri(trackURL))
                  {
                     pendingItem = item;

                     StreamMetadataTask task = new StreamMetadataTask(new Audio593691_StreamMetadataListener(this, item));
                     // Stored so the progress dialog's cancel and onDestroy can stop the task.
                     pendingTask = task;
                     task.execute(new String[] { trackURL });
                  }
                  else
                  {
                     handler.post(new Audio593691_ShowUntaggedTrackInfo(this, item));
                  }
               }
               else
               {
                  pendingItem = item;

                  MetadataCallback metadataCallback = new Audio593691_TrackMetadataCallback(this, item);

                  // Bundled assets go through AssetTagTask on an opened file descriptor; every
                  // other non-stream uri goes to StreamInfoTask.
                  if (item.isAsset())
                  {
                     AssetTagTask task = new AssetTagTask(metadataCallback);
                     pendingTask = task;
                     try
                     {
                        String path = item.uri;
                        // A dialog restored after a rotation comes before the manager has
                        // answered; its current playlist is the one this screen shows.
                        Playlist shown = playlist != null ? playlist : Audio593691_PlaylistManager.getCurrentPlaylist();
                        String playlistFolder = shown != null ? shown.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder))
                        {
                           // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                           // empty folder opens "a.mp3" directly.
                           path = new StringBuilder().append(playlistFolder).append("/").append(item.uri).toString();
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[] { afd });
                     }
                     catch (IOException e)
                     {
                        // On an open failure the lookup is dropped and
                        // Audio593691_TrackInfoUnavailable is posted in place of a result.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                           handler.post(new Audio593691_TrackInfoUnavailable(this));
                        }
                     }
                  }
                  else
                  {
                     StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                     pendingTask = streamInfoTask;
                     streamInfoTask.execute(new String[] { item.uri });
                  }
               }
            }
            else
            {
               // With no pending item, for example after a restore without one, the unavailable
               // notice is posted as well.
               if (handler != null)
               {
                  handler.post(new Audio593691_TrackInfoUnavailable(this));
               }
            }
         break;
      }
   }


   /**
    * Request code 50 returns from the write-settings screen. If writing is now allowed and an
    * action is still pending, the chain moves on to the storage permission; otherwise the pending
    * action is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
            if (!canWriteSettings())
            {
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
            else
            {
               if (permissionRequestCode != -1 && permissionTrackIndex != -1)
               {
                  requestWriteStoragePermission(permissionRequestCode, permissionTrackIndex);
               }
            }
         break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }


   /**
    * A missing telephony service also yields true, so only a reported PHONE_TYPE_NONE counts as
    * not a phone.
    */
   private boolean isPhone()
   {
      final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telManager == null ? true : telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }


   /**
    * Checks in order: storage mounted, playlist present, index valid with an item, not a live
    * stream, and a phone for ringtones. Each failure shows a toast. On success the item, playlist
    * folder and type go to SetRingtoneService, which answers with broadcasts to
    * SetRingtoneReceiver.
    */
   private void setRingtoneOrSound(int index, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Notification and alarm sounds are still allowed on non-phone devices; only the
               // ringtone type is refused.
               if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.valvaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.valvaLin.SetRingtoneService.RINGTONE_TYPE", type);

               startService(intent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Maps the three RingtoneManager types to their labels.
    */
   private String getTypeLabel(int type)
   {
      String typeLabel = null;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
         break;

         case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
         break;

         case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
         break;

         // Any other type throws, so callers must pass one of the three types above.
         default:
            throw new IllegalArgumentException(new StringBuilder().append("Invalid type: ").append(String.valueOf(type)).toString());
      }
      return typeLabel;
   }


   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }


   /**
    * Builds "title (artist, album, year)" from the parts present, appends the uri when shareable,
    * uses the bare uri when there is no title and wraps the result in listening_to. Example: title
    * "T" with album "A", no artist and no year gives "T (A)"; a null item still returns
    * listening_to with an empty argument.
    */
   private String buildNowPlaying(AudioItem item)
   {
      String nowPlaying = "";

      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            StringBuilder descriptions = new StringBuilder();
            descriptions.append(title);
            // The parentheses appear only when at least one of artist, album or year is non-empty,
            // and the parts are joined with ", ".
            if (hasArtist || hasAlbum || hasYear)
            {
               descriptions.append(" ");
               descriptions.append("(");
               if (hasArtist)
               {
                  descriptions.append(artist);
                  if (hasAlbum)
                  {
                     descriptions.append(", ");
                     descriptions.append(album);
                  }
                  if (hasYear)
                  {
                     descriptions.append(", ");
                     descriptions.append(year);
                  }
               }
               else if (hasAlbum)
               {
                  descriptions.append(album);
                  if (hasYear)
                  {
                     descriptions.append(", ");
                     descriptions.append(year);
                  }
               }
               else if (hasYear)
               {
                  descriptions.append(year);
               }
               descriptions.append(")");
            }
            if (item.hasShareableUri())
            {
               nowPlaying = descriptions.toString() + " " + item.uri;
            }
            else
            {
               nowPlaying = descriptions.toString();
            }
         }
         else
         {
            String link = item.uri;
            if (link != null && link.length() > 0)
            {
               nowPlaying = item.uri;
            }
         }
      }

      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;
   }


   /**
    * Handles the transport and indicator buttons. Play, pause and stop need a bound service, while
    * prev and next fall back to moving the selection in the screen's list when the service is
    * running another list.
    */
   public void onClick(View source)
   {
      if (source != null)
      {
         int sourceId = source.getId();
         if (sourceId == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);

               // Unlike playTrackAt, the restore-position setting is left as the service has it.
               audioService.startPosition = 0;

               // Plays the playlist's current index, or 0 when there is no playlist.
               int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.valvaLin.extra.TRACK_INDEX", listIndex);
               intent.putExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (sourceId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (sourceId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (sourceId == R.id.prev)
         {
            // When the service runs this list, prev and next go to the service. Otherwise only the
            // selection in the screen's list moves and the list redraws, without starting
            // playback.
            if (isCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (sourceId == R.id.next)
         {
            if (isCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.TrackAdvance.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (sourceId == R.id.indicator_shuffle)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (sourceId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
               default:
               break;
            }
         }
      }
   }


   /**
    * Swaps the refresh item for a progress view; before the menu exists it sets
    * startProgressWhenReady so onCreateOptionsMenu shows the progress view later.
    */
   private void showRefreshPending()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      }
      else
      {
         // If this call comes too soon after onCreateOptionsMenu, the menu isn't ready
         startProgressWhenReady = true;
      }
   }


   /**
    * Restores the normal refresh icon and clears the deferred request, so a later menu creation
    * does not show the spinner.
    */
   private void cancelRefreshIndicator()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      startProgressWhenReady = false;
   }


   /**
    * Enables the seek bar only while the bound service runs this screen's list. With a track it
    * sets the maximum to the duration, fills position, total time and title, starts the one-second
    * progress updater while playing and installs the touch listener. Otherwise everything resets
    * to 0:00 and the no_track title, blinking stops and the list redraws.
    */
   private void updateSeekBarState()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null)
      {
         return;
      }

      if (audioService != null && isCurrentPlaylist())
      {
         seekBar.setEnabled(true);

         if (audioService.hasTrack())
         {
            // Show currently playing track
            seekBar.setMax(audioService.getDuration());

            if (titleView == null || // first connection
                  statusText == null || // title was not set
                  statusText.equals(getString(R.string.no_track))) // title is NO_TRACK
            {
               setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            // -1 from the service means no known position and is shown as 0:00; a -1 duration
            // likewise shows 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
            {
               setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
               setTotalTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
            }
         }
         else
         {
            seekBar.setProgress(0);
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
               // Seeks only for user touches and only while the service runs this list;
               // setProgress calls from code arrive with fromTouch false and never seek.
               if (fromTouch && audioService != null)
               {
                  if (isCurrentPlaylist())
                  {
                     audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }


            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }


            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
         });

         // audioService is non-null in this branch, so the buttons follow the service's playing
         // state.
         setPlayPauseVisibility(audioService.isPlaying());
      }
      else
      {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         setPlayPauseVisibility(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");

         setTitleText(getString(R.string.no_track));
         stopBlinking();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }


   /**
    * Sends LOAD to the playlist manager with the shared file name and maxAge as MAX_AGE_MILLISECS.
    * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
    * PlaylistManagerReceiver expand from resources instead.
    */
   private void requestPlaylistLoad(long maxAge)
   {
      Intent intent = new Intent("com.valvaLin.Audio593691.PlaylistManager.action.LOAD", null, this, Audio593691_PlaylistManager.class);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.FILENAME", the_playlist_filename);

      intent.putExtra("com.valvaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(intent);
   }


   private void savePlaylist()
   {
      Intent intent = new Intent("com.valvaLin.Audio593691.PlaylistManager.action.SAVE", null, this, Audio593691_PlaylistManager.class);
      intent.putExtra("com.valvaLin.PlaylistManager.extra.FILENAME", the_playlist_filename);

      // The manager saves its static current playlist, so this screen's list is installed there
      // before the SAVE intent goes out.
      Audio593691_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }


   private void setPlayPauseVisibility(boolean isPlaying)
   {
      // Pause shows only when playing and the service runs this list; in every case exactly one of
      // the two buttons is visible.
      isPlaying = isPlaying && isCurrentPlaylist();

      if (playButton == null)
         playButton = ((ImageButton) findViewById(R.id.play));
      if (playButton != null)
      {
         if (isPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      if (pauseButton != null)
      {
         if (isPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }


   /**
    * SHUFFLE keeps the current drawable and tints it primaryColor; every other mode resets the
    * shuffle drawable and tints it secondaryColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
            case SHUFFLE:
               shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
            default:
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }


   /**
    * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable in
    * primaryColor, and OFF or any other mode the plain drawable in secondaryColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeat_mode)
   {
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         switch (repeat_mode)
         {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
            default:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }


   /**
    * Reuses one Toast, so fast mode changes replace its text instead of queueing several toasts.
    */
   private void showToast(String notice)
   {
      if (notice != null && notice.length() > 0)
      {
         if (infoToast == null)
            infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (infoToast != null)
         {
            infoToast.setText(notice);
            infoToast.show();
         }
      }
   }


   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }


   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }


   /**
    * Records the title in statusText, which onSaveInstanceState saves and which updateSeekBarState
    * and AudioServiceReceiver compare with no_track.
    */
   private void setTitleText(String title)
   {
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(title);
   }


   /**
    * The time view is made visible after stopping, so a blink cycle cannot leave it hidden.
    */
   private void stopBlinking()
   {
      if (blinkHandler != null && currentTimeView != null)
      {
         blinkHandler.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }


   /**
    * False without a bound cache service or with a null or empty name; otherwise checks the file
    * at the path the cache service gives.
    */
   private boolean cacheFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }


   // Hands the given playlist to the service, keeping the playing track selected
   private void syncServicePlaylist(Playlist list)
   {
      if (audioService != null && list != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.prepareMerge();
            // When the service already holds this screen's playlist object, no index mapping is
            // needed and only the state and the hand-over below happen.
            if (!serviceList.isSameObject(playlist))
            {
               // A service list for another playlist is left alone and nothing is handed over.
               if (!serviceList.isSameAs(list))
               {
                  return;
               }
               // If the service's current index no longer points at the playing item, the index is
               // looked up again in the new list, first by item and then by uri. Example: a reload
               // that moves the playing item from row 2 to row 5 selects 5.
               int current = serviceList.getCurrentIndex();
               if (current == -1 || !AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem()))
               {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null)
                  {
                     current = list.indexOf(playingItem);
                     if (current == -1)
                     {
                        current = list.indexOfUri(playingItem.uri);
                     }
                  }
                  else
                  {
                     current = -1;
                  }
               }
               // -1 or an index outside the new list leaves the new list's selection unchanged.
               if (list.isValidIndex(current))
               {
                  list.setCurrentIndex(current);
               }
            }
            // The new list takes the service's player state so the adapter can show the playing
            // row correctly.
            list.playerState = audioService.getState();
         }
         audioService.setPlaylist(list);
         audioService.startPosition = 0;
      }
   }


   /**
    * Applies service broadcasts to the controls and the list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts are dropped unless the service runs this screen's list, so another list's
         // playback never changes these controls.
         if (!isCurrentPlaylist())
         {
            return;
         }

         if ("com.valvaLin.broadcast.STATE_CHANGED".equals(action))
         { // Update play/pause/stop views based on state

            String stateValue = intent.getStringExtra("com.valvaLin.extra.STATE");
            intent.getIntExtra("com.valvaLin.extra.PLAYER_TYPE", 0);
            // A missing or unrecognised STATE extra makes valueOf throw.
            AudioService.State state = AudioService.State.valueOf(stateValue);

            switch (state)
            {
               // Preparing already shows the pause button and zeroes the position, before playback
               // has started.
               case Preparing:
                  if (audioService != null)
                  {
                     setTitleText(audioService.getNowPlayingText());
                  }
                  setPlayPauseVisibility(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               break;

               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  setPlayPauseVisibility(false);
                  stopBlinking();

                  // A stop blanks a real title but leaves the no_track placeholder in place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTitleText("");
                  }
               break;

               case Playing:
                  updateSeekBarState();
                  setPlayPauseVisibility(true);
                  stopBlinking();
               break;

               // Paused starts the blinking time display; the Playing, Preparing and Stopped cases
               // stop it.
               case Paused:
                  setPlayPauseVisibility(false);
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
               break;

               default:
               break;
            }

            // Every state change redraws the list so the row indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.valvaLin.broadcast.POSITION_CHANGED".equals(action))
         { // Update progress bar to new position

            if (seekBar != null)
            {
               int progress = intent.getIntExtra("com.valvaLin.extra.SEEK_POSITION", 0);

               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormatter.format(progress));
            }
         }
         else if ("com.valvaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.valvaLin.extra.NOW_PLAYING_TEXT");
            if (nowPlaying == null || nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.no_track);
            }
            else
            {
               // While the service is stopped and a real title is shown, a new now-playing text is
               // blanked, matching the Stopped handling above.
               if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlaying = "";
               }
            }

            setTitleText(nowPlaying);
         }
         else if ("com.valvaLin.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.valvaLin.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.valvaLin.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTitleText(errorMessage);
            }
         }
      }
   }


   // Starts a CacheSyncTask for this screen once the playlist and the cache service are both there.
   private void startCacheSync()
   {
      if (playlist != null && audioCacheService != null)
      {
         // Each call starts a new task, and onStop cancels only the one last stored in
         // cacheSyncTask.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   ///////////////////////// Background task to sync cached state to UI views
   ///////////////////////// ////////////////

   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
   {
      /**
       * Set before execute; the background thread reads the activity's playlist and both services
       * through this reference.
       */
      Audio593691 activity;


      /**
       * Walks the playlist and reconciles each cached entry with the files and the player.
       * Downloaded marks whose file is gone are cleared, DOWNLOADED entries are confirmed or reset
       * to NONE, queued items are downloaded when auto-download is on, and stale PLAYING or
       * STREAMING states become STOPPED. Returns whether anything changed, so onPostExecute knows
       * whether to redraw.
       */
      @Override
      protected final Boolean doInBackground(Object[] params)
      {
         boolean changed = false;
         Playlist list = activity.playlist;
         if (list != null && activity.audioCacheService != null)
         {
            // Read once per run, so a preference change takes effect on the next sync.
            boolean keepDownloadsEnabled = CachePreferences.isKeepDownloadsEnabled();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean runningThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service runs another list, the playing item is AudioItem.empty() and
               // each row's isSame test compares with that value.
               AudioItem playingItem = runningThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String URI = item.uri;
                     boolean isPlayingItem = item.isSame(playingItem);

                     if (activity.audioCacheService.isLoaded(URI))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(URI);
                        if (cacheItem.downloaded)
                        {
                           // With keep-downloads off, itemExists is false whatever the disk holds,
                           // so every downloaded mark is cleared.
                           boolean itemExists = keepDownloadsEnabled && activity.cacheFileExists(cacheItem.fileName);
                           if (!itemExists)
                           {
                              activity.audioCacheService.setDownloaded(URI, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                        {
                           boolean itemExists = keepDownloadsEnabled && activity.cacheFileExists(cacheItem.fileName);
                           if (itemExists)
                           {
                              activity.audioCacheService.setDownloaded(URI, true);
                           }
                           else
                           {
                              activity.audioCacheService.setState(URI, CacheItem.State.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.State state = cacheItem.state;
                        if (autoDownloadEnabled && (state == CacheItem.State.QUEUED))
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                        else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                        {
                           // A PLAYING or STREAMING mark survives only on the item the service is
                           // playing from this list.
                           if (!runningThisPlaylist || !isPlayingItem)
                           {
                              activity.audioCacheService.setState(URI, CacheItem.State.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The playing item's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. Any other service state skips the item
                     // without counting a change.
                     if (runningThisPlaylist && isPlayingItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setState(URI, CacheItem.State.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setState(URI, CacheItem.State.PLAYING);
                           }
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                           {
                              continue;
                           }
                           activity.audioCacheService.setState(URI, CacheItem.State.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            }
            else
            { // Update cache state without a running service
               // Without a service only the downloaded marks are reconciled, and playback states
               // are left unchanged.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String URI = item.uri;

                     if (activity.audioCacheService.isLoaded(URI))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(URI);
                        if (cacheItem.downloaded)
                        {
                           boolean itemExists = keepDownloadsEnabled && activity.cacheFileExists(cacheItem.fileName);
                           if (itemExists)
                           {
                              continue;
                           }
                           activity.audioCacheService.setDownloaded(URI, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.State.DOWNLOADED)
                           {
                              continue;
                           }
                           boolean itemExists = keepDownloadsEnabled && activity.cacheFileExists(cacheItem.fileName);
                           if (itemExists)
                           {
                              activity.audioCacheService.setDownloaded(URI, true);
                           }
                           else
                           {
                              activity.audioCacheService.setState(URI, CacheItem.State.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }


      @Override
      protected final void onPostExecute(Boolean result)
      {
         // After cancellation the result is ignored, and the list redraws only when something
         // changed.
         if (!isCancelled() && result && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }


      @Override
      protected final void onCancelled()
      {

      }
   }

   ///////////////////////// Broadcast receiver for AudioCacheService
   ///////////////////////////////////////////////////////////////////

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   ///////////////////////// Broadcast receiver for SetRingtoneService completion
   ///////////////////////////////////


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.valvaLin.SetRingtoneService.RINGTONE_SET".equals(action))
         {

         }
         else if ("com.valvaLin.SetRingtoneService.ERROR".equals(action))
         {

         }
      }
   }

   ///////////////////////// Broadcast receiver for Audio593691_PlaylistManager completion
   ///////////////////////// /////////////


   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Computed before playlist is replaced, so it compares the service with the previous
         // screen list: true when the service has no list or holds the old one.
         boolean serviceTakesThisList = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

         if ("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         { // Load successful

            // Save current repeat and shuffle settings, then apply to new list
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            Playlist.ShuffleMode shuffle_mode = getShuffleMode();

            // The modes read just above come from the old list's fallbacks before the new list
            // replaces playlist.
            Playlist list = Audio593691_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeat_mode;
               playlist.shuffleMode = shuffle_mode;

               syncServicePlaylist(playlist);

               // Ensure that there is something to display
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Save the playlist to json file
               savePlaylist();

               // Reattaches the new list when the service had none or held the old one, covering a
               // service list that syncServicePlaylist left alone.
               if (serviceTakesThisList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updateSeekBarState();

               // Resumes the blinking time display when the reload finds the service paused on
               // this list.
               if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
               {
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
               }
            }
         }
         else if ("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         { // Load failed
            // A failed load falls back to expanding from resources, and the expansion saves its
            // result for the next load.
            expandPlaylist();
         }
         else if ("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Save current repeat and shuffle settings, then apply to new list
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            Playlist.ShuffleMode shuffle_mode = getShuffleMode();

            Playlist list = Audio593691_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeat_mode;
               playlist.shuffleMode = shuffle_mode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (serviceTakesThisList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            cancelRefreshIndicator();
         }
         else if ("com.valvaLin.Audio593691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         { // Save successful
         }
         else if ("com.valvaLin.Audio593691.PlaylistManager.broadcast.ERROR".equals(action))
         { // Load, save or expand error
            String dataStatus = intent.getStringExtra("com.valvaLin.PlaylistManager.extra.STATUS");
            if (dataStatus == null)
            {
               return;
            }
            // A STATUS that is not a PlaylistStatus constant makes valueOf throw.
            PlaylistStatus errorStatus = PlaylistStatus.valueOf(dataStatus);

            switch (errorStatus)
            {
               case ERROR_SAVING:
               break;

               case ERROR_LOADING:
               break;

               case ERROR_EXPANDING:
                  // Only an expansion error stops the refresh spinner; load and save errors leave
                  // the screen as it is.
                  cancelRefreshIndicator();
               break;

               default:
               break;
            }
         }
      }
   }


   /**
    * Milliseconds between progressUpdater runs.
    */
   private static final int PROGRESS_UPDATE_INTERVAL = 1000;
   private static final String REPEAT_MODE = "REPEAT_MODE";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

   /**
    * Keys in the activity's own preferences file from getPreferences, written by saveListPosition.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String CURRENT_TRACK = "currentTrack";
   private static final String PLAYER_STATE = "playerState";

   // Dialog ids
   static final int IDD_TRACK_DATA = 2;
   /**
    * Distinct values are required because onCreateDialog and onPrepareDialog switch on them.
    */
   static final int IDD_GETTING_TRACK_INFO = 3;

   /**
    * -1 until onCreate resolves it; share actions use it for the station-name fallback.
    */
   int stationId = -1;

   private LocalBroadcastManager broadcastManager;
   /**
    * -1 in both means no ringtone action is waiting on a permission.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   private PlayerType playerType = PlayerType.STREAM;

   private Toast infoToast = null;

   /**
    * White with alpha 0xDF, used until the theme or the swatch supplies colours.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   private int swatchColor;
   private String statusText;

   /**
    * Flag indicating whether we have called bind on the service.
    */
   private boolean serviceBound = false;
   /**
    * True from bindService until onStop; together with serviceBound it stops onStart and onStop
    * from binding or unbinding twice.
    */
   private boolean serviceBinding = false;

   /**
    * Each flag gates a context-menu entry and is checked again when that entry is selected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Blink phase, flipped on every BlinkHandler tick.
    */
   private boolean progressVisible = false;

   /**
    * Created with the activity on the UI thread, so runnables posted to it run there; track-info
    * results use it to touch views.
    */
   private final Handler handler = new Handler();

   private CacheSyncTask cacheSyncTask;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   boolean showingTrackInfo;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;

   /**
    * Non-null while a track-info lookup is requested or running; it is saved across recreation.
    */
   AudioItem pendingItem;
   LoaderTask pendingTask;
   /**
    * volatile gives threads other than the UI thread a current view of this value.
    */
   volatile String lastFailedStreamUri;

   /**
    * Scroll offset for the description in the info dialog; onPrepareDialog scrolls back to it
    * after layout.
    */
   int trackInfoScrollY;
   private boolean configurationChanging;
   private boolean playlistExpandable;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   // Toggles the current time view to make it blink
   private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
   {
      // Each tick flips visibility: a tick with progressVisible false hides the time view and the
      // next one shows it.
      public void run()
      {
         if (currentTimeView != null)
         {
            if (progressVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            progressVisible = !progressVisible;
         }
      }
   });
   private View trackInfoView;

   /**
    * -1 means no pending auto-play; set from the launch intent extra.
    */
   private int autoPlayIndex = -1;

   /**
    * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu shows
    * it and clears the flag.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;

   private MenuItem refreshMenuItem;
   /**
    * On connect it takes the service from the binder's serviceRef, selects the shared cache file,
    * calls mergeAndDelete with this screen's cache file name and starts a sync now that the cache
    * is reachable.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {

      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The cast assumes the cache service returns a LocalBinder; any other binder type throws
         // ClassCastException here.
         audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
         cacheBound = true;

         audioCacheService.setCurrent("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio593691_cache.dat");
         startCacheSync();
      }


      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheListener = null;
      }
   };

   private boolean cacheBound;
   private AudioCacheListener cacheListener;
   /**
    * Connection is where the screen's list and the service's list meet: an empty service receives
    * this screen's list, and a service already running the same list replaces the screen's object
    * with its own. Then one pending play request runs and the indicators refresh.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {

      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
         serviceBound = true;

         updateSeekBarState();

         if (audioService != null && isCurrentPlaylist() &&
               audioService.getState() == AudioService.State.Paused)
         {
            if (blinkHandler != null)
            {
               blinkHandler.start();
            }
         }

         // Now is time to start play for the given list
         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList == null || serviceList.size() == 0)
            {
               // Newly started service; attach selected playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setRestorePosition(false);
            }
            else if (playlist.isSameAs(serviceList))
            {
               // From here on playlist and the service list are one object, so index changes made
               // by the service show in the adapter.
               playlist = serviceList;

               // Refresh list so selected position indicator changes
               audioService.startPosition = 0;
               audioService.setRestorePosition(false);

               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(serviceList);
               }
            }

            // An auto-play index wins, and clearing both requests makes a later refreshAdapter
            // start nothing more.
            if (autoPlayIndex >= 0)
            {
               // This start playback request takes priority.
               playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
               playTrackAt(0);
               playFirstOnConnect = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }


      // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };
   /**
    * Display rotation read in onCreate; -1 when no display was returned.
    */
   private int rotation = -1;
   private boolean playFirstOnConnect;
   /**
    * Reads the service position and reposts itself only while the service is playing, so it stops
    * on its own after a pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         // Stops at once if the service reference or the seek bar was dropped, for example by
         // onStop.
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
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            // Keep updating while playing
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
            }
         }
      }
   };
}
