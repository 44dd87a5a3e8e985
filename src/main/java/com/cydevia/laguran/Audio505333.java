/*
 * Shows one audio playlist with a play bar and drives playback through a bound AudioService,
 * following its state through local broadcasts. The playlist is built straight from four resource
 * string arrays or, when Playlist.isExpandable says so, requested from
 * Audio505333_PlaylistManager, whose load, expand and save results return as broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers; onStop saves,
 * unbinds and unregisters them, so each start is balanced. When activity and service hold the same
 * playlist, the activity takes over the service's object so both edit one instance. Context-menu
 * actions set system sounds behind permission checks, share, manage downloads and open track info
 * dialogs.
 */
package com.cydevia.laguran;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for every play-bar button and as both PlaylistAdapter callbacks, so
 * row taps reach onTrackSelected and long presses reach onTrackContextMenu, which builds the menu
 * that onContextItemSelected later decodes.
 */
public class Audio505333 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistActionListener {
  /**
   * One instance serves every Audio505333; isParentReachable asks it with the key "material".
   */
  private static AndromoActivity.ParentReachability parentReachability;
  
  static {
    Audio505333.parentReachability = new AndromoActivity.ParentReachability();
  }
  
  /**
   * Holds the last toolbar swatch that was not -1; applied as the background of the music controls
   * container.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists yet. updatePlaybackUi
   * and the Stopped handling compare it with the no_track string to decide whether the title may
   * be overwritten, and it is saved under "StatusText" across recreation.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; until then it is null,
   * which is why nearly every caller checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
   * binds again when it is false.
   */
  private boolean serviceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so no reconciliation pass outlives the visible activity.
   */
  private PlaylistCacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text shown by dialog 2. showTrackInfo or the TrackInfoTask
   * callback fills them, onPrepareDialog reads them, and onSaveInstanceState / onCreate carry them
   * across recreation so the open dialog can be refilled.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info dialog 3 is fetching; saved as a Parcelable under "GettingTrackInfo", and
   * finding it on restore makes onCreate load the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * Background fetch feeding the info dialog; cancelled when the progress dialog is cancelled or
   * the activity is destroyed, and cleared once its result arrives.
   */
  TrackInfoTask pendingTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
   * replays it once the menu item exists.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh menu item survives onCreateOptionsMenu; set for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
   * onSaveInstanceState only records the scroll offset when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader infoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from ResourceUtils, and it feeds
   * ResourceUtils.getDisplayName when share text would otherwise be empty.
   */
  int fallbackColor;
  /**
   * pendingPermissionCode and pendingPermissionTrack hold the menu group (1, 2 or 3) and track
   * index waiting on a permission answer. -1 means nothing pending; every path that completes or
   * abandons the request resets both to -1.
   */
  private int pendingPermissionCode;
  private int pendingPermissionTrack;
  /**
   * Reread from PodcastPreferences on every onStart; STREAM until then.
   */
  private PlayerType playerType;
  /**
   * Reused by showToast so rapid shuffle or repeat toggles replace the visible text rather than
   * queueing new toasts.
   */
  private Toast toast;
  /**
   * activeColor tints play-bar controls and enabled mode indicators, inactiveColor tints disabled
   * indicators; applyToolbarColors replaces both starting values.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * The four enabled flags gate the matching context-menu entries when the menu is built and are
   * checked again when an entry is chosen.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  /**
   * Compared by isNewStatusUrl to decide whether live-stream metadata is fetched; volatile because
   * it may be touched off the main thread, and saved under "LastBad7Html".
   */
  volatile String lastBadStatusUrl;
  private boolean shareMenuShown;
  /**
   * Handler() takes the constructing thread's looper, so info-task callbacks post through it to
   * touch dialogs and fields on that thread.
   */
  private final Handler handler;
  /**
   * Display rotation captured in onCreate; -1 until a display is found.
   */
  private int rotation;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
   * onServiceConnected or refreshPlaylistView first runs with both a service and a playlist plays
   * it and resets it to -1, so it plays once.
   */
  private int pendingAutoPlayTrack;
  /**
   * Connection for the player service bound in onStart and playTrack; connecting is where the
   * activity and service reconcile their playlists.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Refreshes the play bar first, then reconciles playlists, then performs any pending
    // auto-play; auto-play comes last so it uses the reconciled playlist.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service is reached through the binder's reference; a null result leaves audioService
      // null and skips everything that needs it below.
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          AudioService.State state = audioService.getState();
          // A paused session found on connect gets the blinking time display at once, matching
          // what the Paused broadcast would have done.
          if (state == AudioService.State.Paused) {
            startTimeBlink();
          }
        }
      }
      // If the service has no tracks it receives this playlist. If it already plays the same
      // playlist, the activity and adapter switch to the service's object so current index and
      // state stay shared; a different playlist in the service is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSame(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A pending track from the intent wins over autoPlayFirst, and both flags are cleared
        // after playing so a reconnect does not replay.
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Icons are refreshed after the service exists because getShuffleMode and getRepeatMode can
      // fall back to the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Makes "audio_cache.dat" the cache service's current file. With no cache map loaded it
    // switches straight away; with a map under another non-empty name, that map is registered and
    // saved under its own name before switching, so its entries are not lost.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      AudioCacheService cacheService = audioCacheService;
      if ("audio_cache.dat".length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
            if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
              cacheService.switchCache("audio_cache.dat", true);
            } else {
              AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
              cacheService.saveCache(cacheService.currentFilename);
              cacheService.switchCache("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.switchCache("audio_cache.dat", false);
        }
      }
      // Unless "Audio505333_cache.dat" was already found missing or is the current file,
      // AudioCacheLoader is started to merge it with MERGE_AND_DELETE set, running in the cache
      // service's context.
      cacheService = audioCacheService;
      if (("Audio505333_cache.dat".length() > 0) && (!AudioCacheService.wasNotFound(cacheService, "Audio505333_cache.dat")) &&
        (!"Audio505333_cache.dat".equals(cacheService.currentFilename))) {
        Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
        cacheIntent.putExtra("com.cydevia.laguran.extra.FILENAME", "Audio505333_cache.dat");
        cacheIntent.putExtra("com.cydevia.laguran.extra.MERGE_AND_DELETE", true);
        cacheService.startService(cacheIntent);
      }
    }
    
    // Losing the cache service also drops infoLoader.
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      infoLoader = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Each run flips the current-time view's visibility; because state starts false, the first run
    // hides it.
    private boolean state = false;
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (state) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        state = !state;
      }
    }
  });
  /**
   * Set from Playlist.isExpandable; chooses the playlist manager over the static arrays, and makes
   * onStop save and onRestart reload.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate; refreshPlaylistView keeps it set only while no service or playlist
   * is available to play track 0.
   */
  private boolean autoPlayFirst;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  private static boolean ready;
  static {
    Audio505333.ready = true;
  }
  
  /**
   * Updates the seek bar and time text from the service position, then reposts itself after 1000
   * ms only while playing, so it stops by itself once playback stops or the seek bar or service
   * goes away. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int mediaPos = audioService.getCurrentPosition();
          if (mediaPos != -1) {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText(TimeFormatter.format(mediaPos));
          } else {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Sets defaults that mean nothing pending: the -1 fields hold no permission request, no
   * auto-play track and no rotation yet.
   */
  public Audio505333() {
    fallbackColor = -1;
    pendingPermissionCode = -1;
    pendingPermissionTrack = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    activeColor = -536870913;
    inactiveColor = -536870913;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuShown = true;
    handler = new Handler();
    rotation = -1;
    pendingAutoPlayTrack = -1;
  }
  
  /**
   * A swatch of -1 leaves the controls background alone; the text colour is still applied, and -1
   * there makes applyToolbarColors use the toolbar theme instead.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRGB, int swatchTextRGB) {
    if (swatchRGB != -1) {
      toolbarColor = swatchRGB;
      LinearLayout musicControlsContainerView = findViewById(R.id.music_controls);
      if (musicControlsContainerView != null) {
        musicControlsContainerView.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(swatchTextRGB);
  }
  
  /**
   * Derives both tint colours and applies them to the play bar. With textColor -1 the active
   * colour comes from the toolbar theme's primary text colour; the inactive colour is then the
   * theme's secondary text colour computed from the active one, or equals it when no toolbar theme
   * resolves.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
      }
    } else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
    }
    // Transport buttons and time labels take the active colour; the shuffle and repeat indicators
    // start inactive until updateShuffleIcon and updateRepeatIcon recolour them for the current
    // mode.
    ImageView playImageView = findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    ImageView imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes reset the drawable and tint it inactive; SHUFFLE only recolours
   * to active.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint; ONE_TRACK switches
   * to the repeat-one drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * The request code is the menu group sent by setSoundWithPermission. Groups 1 and 2 pass through
   * as sound types, group 3 becomes type 4, which getSoundTypeName names the alarm sound. A denial
   * does nothing, and the pending fields are cleared for every request code, including those
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundForTrack(pendingPermissionTrack, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundForTrack(pendingPermissionTrack, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundForTrack(pendingPermissionTrack, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Needs write access to external storage before SetRingtoneService is started. The pending
   * fields are stored first so the dialog and the permission callback can find them; if the
   * permission is already granted the sound is set here and the fields are cleared.
   */
  private void setSoundWithPermission(int ringtoneType, int trackIndex) {
    pendingPermissionCode = ringtoneType;
    pendingPermissionTrack = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the user sees the explanation first and only OK leads to the
      // system request; Cancel, back or any other button clears the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio505333.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
      // Returning here leaves the pending fields set so onRequestPermissionsResult can finish the
      // job.
      return;
    }
    // Group 3 is translated to type 4, because getSoundTypeName rejects 3.
    switch (ringtoneType) {
      case 1:
        setSoundForTrack(trackIndex, 1);
        break;
      case 2:
        setSoundForTrack(trackIndex, 2);
        break;
      case 3:
        setSoundForTrack(trackIndex, 4);
        break;
    }
    pendingPermissionCode = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Pushes the mode to the service, the local playlist and the icon, then persists it under
   * "REPEAT_MODE" with a synchronous commit so the next readRepeatMode sees it. Menu callers pass
   * null text and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, unlike apply.
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0)) {
      showToast(statusText);
    }
  }
  
  /**
   * Negative indexes are ignored; valid taps play the track and log a "Play" analytics event.
   */
  @Override
  public final void onTrackSelected(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio505333");
  }
  
  /**
   * The menu item group encodes the action and the item id encodes the track index;
   * onContextItemSelected reads both back. The track-info entry is added only when the item
   * exists, and the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  /**
   * Builds the play bar, restores saved state, then gets a playlist in one of three ways: asking
   * the manager to load an expandable playlist, building one from resource arrays, or waiting for
   * a manager that is already busy.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio505333_activity_title);
    // The music controls are inflated into the ViewStub; if inflation yields nothing the stub is
    // hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id its own layout gives it.
      stub.setInflatedId(View.NO_ID);
      View trackView = stub.inflate();
      if (trackView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Get references to widgets.
    if (playButton == null) {
      // These lookups run after the stub is inflated so views in the inflated controls layout can
      // be found.
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // Initialize recycler view.
    recyclerView = findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Initialize activity state.
    if (fallbackColor == -1) {
      // Resolved once; a value other than -1 is kept.
      fallbackColor = ResourceUtils.resolveFallbackColor(this);
    }
    boolean restoredTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoredTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status text is written straight back to the title view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Only the auto-play track is taken from the intent; the notification flag is read without
      // being used.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // When the manager is already loading or expanding, no second request is sent; its result will
    // reach PlaylistManagerReceiver.
    if (!Audio505333_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It drops to 0 when a track info dialog was
        // open or being fetched before recreation.
        long maxAge = 1000L * 60 * 60 * 24;
        if ((showingTrackInfo) || (restoredTrackInfo)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        // Load static playlist data.
        Playlist.Builder pb = new Playlist.Builder(this);
        // The static path builds the playlist synchronously in onCreate, so the adapter has data
        // before the first frame.
        pb.name = "Audio505333/playlist_946219_804629_505333";
        pb.status = Playlist.Builder.Status.LOADING;
        String[] trackFiles = null;
        String[] trackTitles = null;
        String[] trackDescriptions = null;
        String[] trackTypes = null;
        Resources r = getResources();
        trackFiles = r.getStringArray(R.array.Audio505333_track_files);
        trackTitles = r.getStringArray(R.array.Audio505333_track_titles);
        trackDescriptions = r.getStringArray(R.array.Audio505333_track_descriptions);
        trackTypes = r.getStringArray(R.array.Audio505333_track_types);
        pb.items = null;
        pb.status = Playlist.Builder.Status.LOADING;
        boolean cancelled = false;
        // All four arrays must exist and have the same length; for example 3 files, 3 titles, 3
        // descriptions but 2 types leaves items null.
        if ((trackFiles != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null) &&
          (trackFiles.length == trackTitles.length) && (trackFiles.length == trackDescriptions.length) &&
          (trackFiles.length == trackTypes.length)) {
          pb.items = new ArrayList<>(trackFiles.length);
          int length = trackFiles.length;
          for (int i = 0; i < length; i++) {
            // Nothing in the loop changes pb.status, so it runs to the end unless status already
            // reads CANCELLED.
            if (pb.status == Playlist.Builder.Status.CANCELLED) {
              cancelled = true;
              break;
            }
            String trackFile = trackFiles[i];
            // valueOf throws IllegalArgumentException when a type string is not an AudioItem.Type
            // constant name.
            AudioItem.Type audioType = AudioItem.Type.valueOf(trackTypes[i]);
            AudioItem.Builder ib = new AudioItem.Builder();
            ib.uri = trackFile;
            ib.title = trackTitles[i];
            ib.description = trackDescriptions[i];
            ib.type = audioType;
            AudioItem audioItem = ib.build();
            pb.items.add(audioItem);
          }
        }
        // Timestamp and LOADED status are set only for a complete pass.
        if (!cancelled) {
          pb.timestamp = System.currentTimeMillis();
          pb.status = Playlist.Builder.Status.LOADED;
        }
        pb.updateMode = Playlist.UpdateMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        // The class name is used as the playlist id, the same id expandPlaylist gives the playlist
        // it seeds.
        pb.id = getClass().getName();
        playlist = pb.build();
        refreshPlaylistView();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation the saved values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        refreshNeeded = playlistExpandable;
      }
      // A manager still expanding shows the refresh spinner; if the menu does not exist yet,
      // progressPending defers it.
      if (Audio505333_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    // Rotation is recorded from the default display when one is available.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take colours from the toolbar theme until a swatch arrives.
    applyToolbarColors(-1);
  }
  
  /**
   * The saved preference wins. readShuffleMode returns null only when getPrefs gives null, and
   * only then does the chain fall back to the playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = readShuffleMode();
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
  
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = readRepeatMode();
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
   * Delegates to the shared ParentReachability with the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio505333_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Reads the class names from the activity_000_classes resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }
  
  /**
   * The scroll position, player state and current track are saved on every pause so
   * restoreListPosition can return to them.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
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
   * Request 50 comes back from the system write-settings page opened by
   * requestWriteSettingsPermission. If writing is now allowed and a request is pending,
   * setSoundWithPermission continues with the storage check; otherwise the pending fields are
   * cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending fields must be set; a request already cleared by a dialog is not resumed.
        if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
        }
      } else {
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Lower-casing "Audio" gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Binds the player with the START action and PLAYER_TYPE 0, then registers the three local
   * receivers and refreshes the play bar.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested stops a second bindService while the first connection is still pending.
    if ((!serviceBound) && (!serviceBindRequested)) {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.cydevia.laguran.audio.action.START", null,
        this, AudioService.class);
      startIntent.putExtra("com.cydevia.laguran.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters and
    // nulls it, so each start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.laguran.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.cydevia.laguran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.cydevia.laguran.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.cydevia.laguran.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.cydevia.laguran.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.laguran.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.cydevia.laguran.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    // The playlist manager's PLAYLIST_* and ERROR results arrive here while the activity is
    // started.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * Set whenever bindService is called and reset in onStop together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, releases the service connection and receivers, and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio505333_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // cancel(true) may interrupt the running doInBackground; the task's loops also stop when
    // isCancelled turns true.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still waiting for its connection is released too. Unbinding resets both flags so
    // that the next onStart binds again.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // Dropping titleView and seekBar makes the next updatePlaybackUi look them up again; a null
    // titleView also lets it rewrite the title from the service.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  
  /**
   * Reconciles cache records for every playlist item with the files on disk and with the player's
   * state, then refreshes the list if any record changed. The activity field must be set before
   * execute.
   */
  final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Back-reference read from the background thread; the task reads its playlist, services and
     * recycler view through it.
     */
    Audio505333 activity;
    
    /**
     * Returns true when at least one cache record was rewritten, which tells onPostExecute to
     * redraw rows.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean result = false;
      // Without a playlist or a cache service nothing is checked and the result is false.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available, because only file existence is tested.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean networkConnected = NetworkUtils.isConnected();
        AudioItem activeItem;
        if (activity.audioService != null) {
          // When another playlist is playing, an empty item stands in for the active one; any
          // match against it is harmless because every use of isSelected is paired with
          // isPlayingThisPlaylist.
          boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          if (isPlayingThisPlaylist) {
            activeItem = activity.audioService.getCurrentItem();
          } else {
            activeItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean isSelected = false;
              if ((activeItem != null) && (audioItem.uri != null) &&
                (activeItem.uri != null)) {
                // Both URIs are normalized and compared ignoring case, so two spellings of one
                // address mark the same row.
                String currentTrackUrl = AudioItem.normalizeUri(audioItem.uri);
                String activeTrackUrl  = AudioItem.normalizeUri(activeItem.uri);
                isSelected = currentTrackUrl.equalsIgnoreCase(activeTrackUrl);
              }
              if (activity.audioCacheService.contains(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // fix cached state if it doesn't match actual file state
                if (cacheItem.downloaded) {
                  // A record flagged downloaded whose file is missing, or whose storage is
                  // unavailable, is marked not ready.
                  boolean downloaded = false;
                  if (externalStorageAvailable) {
                    if ((activity.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }
                  if (!downloaded) {
                    activity.audioCacheService.markItemReady(fromUri, false);
                    result = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)  {
                  boolean downloaded = false;
                  if (externalStorageAvailable) {
                    if ((activity.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }
                  if (downloaded) {
                    activity.audioCacheService.markItemReady(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                  }
                  result = true;
                }
                // The follow-up checks use the status of the record fetched above.
                CacheItem.Status cacheItemState = cacheItem.status;
                // Queued items are re-requested while the network is up, but only when
                // downloadable and not live streams.
                if (networkConnected && (cacheItemState == CacheItem.Status.QUEUED)) {
                  if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                      activity.audioCacheService.requestDownload(audioItem.uri);
                    }
                  }
                } else if ((cacheItemState == CacheItem.Status.PLAYING) || (cacheItemState == CacheItem.Status.STREAMING)) {
                  if (!isPlayingThisPlaylist || !isSelected) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                    result = true;
                  }
                }
              }
              // The current row of this playlist takes STREAMING or PLAYING from the service, or
              // PAUSED when paused; a stopped service leaves it unchanged.
              if (isPlayingThisPlaylist && isSelected) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                  }
                  result = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                    result = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a player service only the file checks run; play-state marks are left alone.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              if (activity.audioCacheService.contains(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // fix cached state if it doesn't match the actual file state
                if (cacheItem.downloaded) {
                  boolean downloaded = false;
                  if (externalStorageAvailable) {
                    if ((activity.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }
                  if (!downloaded) {
                    activity.audioCacheService.markItemReady(fromUri, false);
                    result = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)  {
                  boolean downloaded = false;
                  if (externalStorageAvailable) {
                    if ((activity.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }
                  if (downloaded) {
                    activity.audioCacheService.markItemReady(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      }
      return result;
    }
    @Override
    protected final void onCancelled() {}
    /**
     * Cancelled tasks and passes that changed nothing leave the list as it is.
     */
    @Override
    protected final void onPostExecute(Boolean result) {
      if (!isCancelled()) {
        if (result) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
  
  /**
   * Asks the manager to load "Audio505333_playlist.json", accepting a stored copy up to maxAge
   * milliseconds old; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.action.LOAD", null, this, Audio505333_PlaylistManager.class);
    loadIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", "Audio505333_playlist.json");
    loadIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }
  
  /**
   * Rebuilds the playlist from the resource arrays in the manager's service, which saves it
   * afterwards and answers with PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    // start playlist refresh
    Intent expandIntent = new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505333_PlaylistManager.class);
    // The builder carries only name, modes and id; it is placed in the manager's static slot
    // before the intent is sent.
    Playlist.Builder pb = new Playlist.Builder(this);
    pb.name = "Audio505333/playlist_946219_804629_505333";
    pb.updateMode = Playlist.UpdateMode.AUTOMATIC;
    pb.shuffleMode = getShuffleMode();
    pb.repeatMode = getRepeatMode();
    pb.id = getClass().getName();
    Audio505333_PlaylistManager.setLoadedPlaylist(pb.build());
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505333_track_files);
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505333_track_titles);
    
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505333_track_descriptions);
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505333_track_types);
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", "Audio505333_playlist.json");
    // SAVE_AFTER_EXPANDING is why the EXPANDED handler does not call savePlaylist itself.
    expandIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpinner();
  }
  
  /**
   * Saves to "Audio505333_playlist.json"; the playlist travels through the manager's static slot
   * rather than the intent, and is placed there before startService.
   */
  private void savePlaylist() {
    // save the current playlist
    Intent saveIntent = new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.action.SAVE", null, this, Audio505333_PlaylistManager.class);
    saveIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", "Audio505333_playlist.json");
    Audio505333_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  /**
   * Broadcasts delivered to this receiver are ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing to do here.
    }
  }
  
  /**
   * Marks the track current locally, then asks the service to play it by index. Nothing is sent
   * when the adapter has no item at that index or no service is connected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item is looked up through the adapter, so a playlist not yet attached to it plays
    // nothing.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        // The service is handed this playlist before the play intent so TRACK_INDEX refers to it.
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.cydevia.laguran.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Clearing titleView makes the next updatePlaybackUi rewrite the title from the service.
        titleView = null;
        // A service reference without a live binding is bound again; otherwise the play bar is
        // refreshed at once.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }
  
  /**
   * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and a
   * phone radio for ringtones. Passing all starts SetRingtoneService with the item, the playlist
   * folder and the sound type; each failure shows a long toast instead.
   */
  private void setSoundForTrack(int trackIndex, int ringtoneType) {
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(trackIndex)) {
        audioItem = playlist.getItem(trackIndex);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
          // Only type 1 needs a phone radio; notification and alarm sounds pass on any device.
          if ((!hasPhoneRadio()) && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cydevia.laguran.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.cydevia.laguran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cydevia.laguran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps 1, 2 and 4 to their string names; any other type, 3 included, throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * Records the request, explains it, and on OK opens the system page for modifying settings; the
   * answer returns to onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    pendingPermissionCode = ringtoneType;
    pendingPermissionTrack = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the page for this application rather than the general list.
            intent.setData(Uri.parse("package:com.cydevia.laguran"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
      }
    });
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cydevia.laguran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.cydevia.laguran.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Clears the pending fetch, then posts the dialog work to the handler because it may be called
   * from a background task callback.
   */
  private void showTrackInfo(final AudioItem audioItem, final IcyMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(3);
          String shoutcast = "";
          if ((metadata != null) && (metadata != IcyMetadata.empty())) {
            String eol = System.getProperty("line.separator");
            // A non-empty metadata title is appended after a blank line, for example "Morning
            // Show" and "Song A" give "Morning Show", two line separators, then "Song A".
            if (metadata.getTitle().length() > 0) {
              trackInfoTitle = audioItem.title + eol + eol + metadata.getTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // Any non-zero serverStatus reads as online; status, listeners, peak, maximum and
            // bitrate follow on separate lines.
            shoutcast = metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = shoutcast;
          // Stream info has no artist, album or year, so those sections are hidden by
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          //noinspection deprecation
          showDialog(2);
          isNewStatusUrl(audioItem.uri);
        }
      });
    }
  }
  
  /**
   * These static helpers let other classes in the package reach this activity's private dialog
   * method and pending fields.
   */
  static void showStreamInfo(Audio505333 audio, AudioItem audioItem, IcyMetadata metadata) {
    audio.showTrackInfo(audioItem, metadata);
  }
  
  static void resetTrackInfoScroll(Audio505333 audio) {
    audio.trackInfoScrollY = 0;
  }
  
  static void clearPendingTask(Audio505333 audio) {
    audio.pendingTask = null;
  }
  
  static void clearPendingItem(Audio505333 audio) {
    audio.pendingItem = null;
  }
  
  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void mergePlayStates(Playlist newPlaylist) {
    // The service playlist's current index is carried over only if the service playlist is the
    // same as newPlaylist; a different playlist makes the method return without handing anything
    // over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        Playlist current = playlist;
        boolean equal = true;
        // Equality means the same object, or every field from name to shuffle order equal; a null
        // current playlist counts as different.
        if (current != servicePlaylist) {
          if (current instanceof Playlist) {
            if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
              || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
              || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
              || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentTrack, current.currentTrack)
              || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              equal = false;
            }
          } else {
            equal = false;
          }
        }
        // Differences are reconciled only when the service playlist is the same as the new one;
        // otherwise the method returns and the service keeps its list.
        if (!equal) {
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          // The service playlist's index is kept when it still points at the item the service is
          // playing.
          int index = servicePlaylist.getCurrentIndex();
          // Otherwise the playing item is searched for in newPlaylist, first by equals and then by
          // URI ignoring case; index stays -1 if neither matches.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index outside the new playlist leaves its current track unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied in both the equal and unequal cases.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached with no service playlist, equal playlists, or after reconciliation; resets the
      // service retry count.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }
  
  /**
   * Applies results from the playlist manager: a loaded or expanded playlist replaces the local
   * one, a missing one triggers expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (action != null) {
          if ("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: false when there is no service or the
            // service holds a different playlist, true when it holds none or the same one. A false
            // value also keeps audioService from being dereferenced below.
            boolean samePlaylist = true;
            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
              samePlaylist = false;
            }
            // Modes are read before the swap so the user's saved choices override whatever the
            // loaded file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio505333_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              mergePlayStates(playlist);
              refreshPlaylistView();
              updateShuffleIcon(getShuffleMode());
              updateRepeatIcon(getRepeatMode());
              // A freshly loaded playlist is saved straight back, refreshing the stored copy.
              savePlaylist();
              // Only a service already on this playlist, or on none, receives the new object.
              if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
              }
              updatePlaybackUi();
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  AudioService.State state = audioService.getState();
                  if (state == AudioService.State.Paused) {
                    startTimeBlink();
                  }
                }
              }
            }
          } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable stored copy, so the playlist is rebuilt from resources.
            expandPlaylist();
          } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED without saving, since the expand request asked the
            // manager to save; the refresh spinner stops whether or not a playlist arrived.
            boolean samePlaylist = true;
            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
              samePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio505333_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              mergePlayStates(playlist);
              refreshPlaylistView();
              updateShuffleIcon(getShuffleMode());
              updateRepeatIcon(getRepeatMode());
              if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
              }
            }
            stopRefreshSpinner();
          } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // do nothing, playlist is already stored in memory.
          } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status must name a PlaylistState constant; only ERROR_EXPANDING has an effect
            // here.
            String status = intent.getStringExtra("com.cydevia.laguran.PlaylistManager.extra.STATUS");
            if (status != null) {
              PlaylistState playlistState = PlaylistState.valueOf(status);
              switch (playlistState) {
                case ERROR_EXPANDING:
                  stopRefreshSpinner();
                  break;
                default:
                  break;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Playing counts only when the service is on this playlist; when both buttons exist exactly one
   * of play or pause is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean audioPlaying = playing;
    if (audioPlaying) {
      if (!isPlayingThisPlaylist()) {
        audioPlaying = false;
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (audioPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (audioPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Refetches the seek bar each time, since onStop clears it. With the service on this playlist it
   * shows position, duration and title and keeps the progress updater running; otherwise it resets
   * the bar, times and title and redraws rows.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // A service playing another playlist is treated like no service, so the bar does not show
      // foreign progress.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        int duration = -1;
        if (audioService.isActive()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no view is cached, no status is set, or the status is
          // the no_track text, so error messages and metadata titles survive.
          if ((titleView == null) || (statusText == null) ||
            (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int mediaPos = audioService.getCurrentPosition();
          if (mediaPos != -1) {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText(TimeFormatter.format(mediaPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Removing before posting keeps exactly one pending progress update.
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only when this playlist is the one playing; the time label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Resetting the blink leaves the current time visible.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Posts the blink task once after the blinker's interval and marks it running; a running blinker
   * is left alone.
   */
  private void startTimeBlink() {
    if (blinker != null) {
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.running = true;
      }
    }
  }
  
  /**
   * Needs the current-time view; the view is forced visible because the blink may have stopped on
   * its hidden phase.
   */
  private void resetTimeBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Stores the text before touching the view so statusText stays correct even before the title
   * view exists.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(s);
    }
  }
  
  private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }
  
  private void setTotalTimeText(String s) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }
  
  /**
   * Attaches or updates the adapter, restores scroll, then performs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as context and both listeners; later
    // calls swap its playlist.
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        // A pending track plays only when the service is stopped, or paused on another playlist; a
        // service paused on this playlist is not restarted. Either way the request is consumed.
        if (pendingAutoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
        } else if (autoPlayFirst) {
          boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
        } else {
          // With nothing to auto-play, autoPlayFirst is not touched.
          return;
        }
        autoPlayFirst = false;
      }
    }
  }
  
  /**
   * Share always shows as an action with its icon; refresh stays only when refreshNeeded is set,
   * and a deferred spinner request is applied once its item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Without a menu item yet, the request is remembered in progressPending.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }
  
  /**
   * Clears any deferred request as well as the visible spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }
  
  /**
   * The item id is the track index and the group id is the action, as set in onTrackContextMenu;
   * an id of -1 or an unknown group goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if (id != -1) {
      int menuId = item.getGroupId();
      switch (menuId) {
        case 1:
          if (!ringtoneEnabled) {
            break;
          }
          // Sounds need write-settings permission first; with it granted setSoundWithPermission
          // goes on to the storage check.
          if (canWriteSettings()) {
            setSoundWithPermission(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
          break;
        case 2:
          if (!notificationEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setSoundWithPermission(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
          break;
        case 3:
          if (!alarmEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setSoundWithPermission(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
          break;
        case 4:
          if (!shareEnabled) {
            break;
          }
          // The share text comes from buildListeningText, falling back to the listening_to string
          // with the display name if empty.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String shareText = buildListeningText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceUtils.getDisplayName(this, fallbackColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
          break;
        // Only records the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
        // the actual fetch.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              pendingItem = audioItem;
              //noinspection deprecation
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Fresh request codes keep each PendingIntent separate, because the system treats
              // two PendingIntents with the same request code and matching intent as one, ignoring
              // extras.
              int requestCode = IdGenerator.nextId();
              String title = audioItem.title;
              Intent playIntent = new Intent("com.cydevia.laguran.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.cydevia.laguran.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.cydevia.laguran.extra.PLAYER_TYPE", 0);
              playIntent.putExtra("com.cydevia.laguran.extra.PLAYLIST_ID", playlist.id);
              playIntent.putExtra("com.cydevia.laguran.extra.PLAYLIST_MANAGER_PREFIX", Audio505333_PlaylistManager.getPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.cydevia.laguran.extra.TITLE", title);
              }
              Intent loadIntent = Audio505333_PlaylistManager.createLoadIntent(this, "Audio505333_playlist.json");
              playIntent.putExtra("com.cydevia.laguran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              // The play intent, with the track, playlist id, manager prefix and a reload intent,
              // is wrapped for the cache service to fire once the download finishes.
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null) {
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true is sent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("com.cydevia.laguran.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.cydevia.laguran.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.cydevia.laguran.extra.AUTOPLAY", true);
                  intent.putExtra("com.cydevia.laguran.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio505333");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(audioItem.uri);
              } else {
                Intent intent = new Intent("com.cydevia.laguran.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cydevia.laguran.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.cydevia.laguran.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancellation is sent to FileDownloader only for QUEUED or DOWNLOADING items, along
          // with a timestamp and the current cache filename.
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              AudioCacheService cacheService = audioCacheService;
              String fromUri = audioItem.uri;
              if ((cacheService.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.Status cacheStatus = cacheService.cacheMap.getStatus(fromUri);
                if ((cacheStatus == CacheItem.Status.QUEUED) ||
                  (cacheStatus == CacheItem.Status.DOWNLOADING)) {
                  Intent cancelIntent = new Intent("com.cydevia.laguran.FileDownloader.action.CANCEL", null,
                    cacheService.getApplicationContext(), FileDownloader.class);
                  cancelIntent.putExtra("com.cydevia.laguran.extra.FROM_URI", fromUri);
                  cancelIntent.putExtra("com.cydevia.laguran.extra.TIMESTAMP", System.currentTimeMillis());
                  cancelIntent.putExtra("com.cydevia.laguran.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                  cacheService.startService(cancelIntent);
                }
              }
            }
          }
          break;
        case 14:
          // Groups 14 and 15 both play the track and log a "Play" event.
          playTrack(id);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio505333");
          break;
        case 15:
          playTrack(id);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio505333");
          break;
        case 16:
          if ((audioService != null) && (playlist != null)) {
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            boolean selectedTrack = playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(id));
            if (selectedTrack) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          break;
        case 17:
          if ((audioService != null) && (playlist != null)) {
            boolean selectedTrack = playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(id));
            if (selectedTrack) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean selectedTrack = playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(id));
            // For the current track the service seeks to 0 and the stored resume position is
            // reset; for any other track only the resume position is reset, which needs the cache
            // service.
            boolean notifyNeeded = false;
            if (selectedTrack) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setResumePosition(playlist.getItemUri(id), 0);
              }
              notifyNeeded = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setResumePosition(playlist.getItemUri(id), 0);
                notifyNeeded = true;
              }
            }
            if (notifyNeeded) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.cydevia.laguran.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cydevia.laguran.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Saves the first fully visible row, or 0 when none is, plus the player state and current index,
   * to this activity's own preferences with a synchronous commit.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  /**
   * Scrolls back to the saved row; 0 when none was saved.
   */
  private void restoreListPosition() {
    int index = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  
  /**
   * Named preference file holding the shuffle and repeat modes, separate from getPreferences,
   * which is keyed to this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.cydevia.laguran.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Defaults to OFF when unset; a stored name that is not a RepeatMode constant makes valueOf
   * throw.
   */
  private Playlist.RepeatMode readRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode readShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }
  
  /**
   * Shuffles the local playlist first, then gives the service playlist the same order when sizes
   * allow, persists the mode under "PLAYLIST_MODE" and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean ok = false;
        if (playlist != null) {
          // The local order is copied when the service list is empty or the same length; for
          // example 10 local positions and 12 service items make the service shuffle on its own
          // instead.
          if ((playlist.shuffleOrder != null)
            && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
            || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
            // A new list keeps later changes to either order from reaching the other playlist.
            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            ok = true;
          }
        }
        if (!ok) {
          servicePlaylist.shuffle();
        }
      }
    }
    // The icon and preference follow the requested mode even with no playlist or service.
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }
  
  /**
   * Empty or null text shows nothing; otherwise the single cached toast is retitled and shown
   * again.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(Audio505333.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Cancels an info fetch still running so its callback does not post dialog work after
   * destruction.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Play resends the current index, 0 without a playlist. Previous and next go to the service when
   * it is playing this playlist; otherwise they only move the local selection and redraw rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The service gets this playlist again before the play intent so the index refers to it.
          startIntent.putExtra("com.cydevia.laguran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.cydevia.laguran.extra.PLAYER_TYPE", 0);
          startService(startIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio505333");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(prevIntent);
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
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  
  /**
   * Set and cleared by cacheConnection.
   */
  private boolean cacheBound = false;
  /**
   * Handled items return true; shuffle items set the mode but are still passed to super, and
   * repeat items need a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    // This entry shows the no_current_track toast whatever is playing.
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (id == R.id.refresh) {
      // The list position is saved before expanding so refreshPlaylistView can scroll back to it.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio505333");
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.share) {
      // Share text prefers the service's now-playing text plus a shareable URI, for example
      // listening_to with "Track" followed by a space and the item's URI; without an active
      // service it uses the playlist's current item.
      String shareText = "";
      if ((audioService != null) && (audioService.isActive())) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) &&
          (trackTitle.equals(getString(R.string.no_track)) == false)) {
          shareText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isUrlShareable())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + audioItem.uri;
        }
      } else if (playlist != null) {
        // -1 means no current track, which leaves the text empty and triggers the fallback below.
        if (playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          shareText = buildListeningText(audioItem);
        }
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, ResourceUtils.getDisplayName(this,
          fallbackColor));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
    } else {
      handled = false;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Checks the submenu entries matching the current shuffle and repeat modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu sub = shuffleMenu.getSubMenu();
      if (sub != null) {
        int shuffleItemId = R.id.shuffle_mode_on;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleItemId = R.id.shuffle_mode_off;
        }
        MenuItem subItem = sub.findItem(shuffleItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu sub = repeatMenu.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
          repeatItemId = R.id.repeat_mode_single;
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
          repeatItemId = R.id.repeat_mode_all;
        }
        MenuItem subItem = sub.findItem(repeatItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Below Android M writing settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        canWrite = false;
      }
    }
    return canWrite;
  }
  
  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasPhoneRadio() {
    boolean hasRadio = true;
    final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephony != null) {
      if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasRadio = false;
      }
    }
    return hasRadio;
  }
  
  /**
   * Only read-write media counts; read-only storage refuses to set a sound.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the button argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(Audio505333.this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }
  
  /**
   * Creates dialogs once per id: 2 is the track info view, kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState, and 3 is an indeterminate progress dialog whose
   * cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      }
      // Cancelling removes the dialog so onCreateDialog builds a fresh one next time.
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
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
  
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  
  /**
   * Carries the dialog flags, fetched text, spinner and refresh flags and status text into the
   * bundle that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadStatusUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Runs before each show: dialog 2 is filled from the trackInfo fields, and dialog 3 starts the
   * background fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each section's heading, divider and text are shown only when its field is non-empty, and
        // hidden otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title;
            // An empty title falls back to track_has_no_title.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              title = trackInfoTitle;
            } else {
              title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
          final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is restored in a posted runnable so it runs after the dialog has laid
              // out.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        break;
      case 3:
        // A null pendingItem removes the progress dialog through the handler instead of fetching.
        if (pendingItem != null) {
          final AudioItem audioItem = pendingItem;
          if (audioItem.type.isLiveStream()) {
            // Live-stream metadata is fetched only when the URI differs from lastBadStatusUrl.
            // Otherwise the info is shown without stream stats.
            if (isNewStatusUrl(audioItem.uri)) {
              // A fresh fetch uses RemoteInfoTask with a StreamMetadataListener, which calls back
              // into showStreamInfo.
              pendingItem = audioItem;
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new StreamMetadataListener(this, audioItem));
              pendingTask = remoteInfoTask;
              remoteInfoTask.execute(audioItem.uri);
            } else {
              showTrackInfo(audioItem, IcyMetadata.empty());
            }
          } else {
            // File tracks use a TrackInfoTask whose callback fills the info fields on the handler
            // thread and swaps dialog 3 for dialog 2.
            pendingItem = audioItem;
            TrackInfoTask.OnTrackInfoListener callback = new TrackInfoTask.OnTrackInfoListener() {
              @Override
              public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      // An empty tag title falls back to the item's own title.
                      trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      //noinspection deprecation
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // Asset tracks are opened from the APK, prefixed by the playlist folder when one is
            // set, for example "music" and "a.mp3" give "music/a.mp3".
            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              pendingTask = assetTask;
              try {
                String url = audioItem.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  url = folder + "/" + url;
                }
                assetTask.execute(getAssets().openFd(url));
              } catch (IOException ioException) {
                ioException.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio505333.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              // Non-asset tracks are read from their URI by StreamInfoTask.
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              pendingTask = streamTask;
              streamTask.execute(audioItem.uri);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }
  
  /**
   * Marks that a configuration change is retaining the instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * On return, an expandable playlist is refreshed according to the manager's last status:
   * EXPANDED expands again, SAVED reloads with a one-day maximum age; other states do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdsHelper.reset();
      PlaylistState playlistState = Audio505333_PlaylistManager.readStatus(this);
      if (playlistState == PlaylistState.EXPANDED) {
        expandPlaylist();
      } else if (playlistState == PlaylistState.SAVED) {
        loadPlaylist(1000L * 60 * 60 * 24);
      }
    }
  }
  
  /**
   * Builds the text wrapped by listening_to. For title "Song", no album, artist "Band" and year
   * "1999" it yields "Song (Band, 1999)", with a space and the URI added when the item allows
   * sharing it.
   */
  private String buildListeningText(AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = true;
        }
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = true;
        }
        if ((year != null) && (year.length() > 0)) {
          hasYear = true;
        }
        shareText = trackTitle;
        // The parenthesis appears only when at least one of album, artist or year is present, and
        // commas join only the parts present.
        if (hasAlbum || hasArtist || hasYear) {
          shareText = shareText + " (";
          if (hasAlbum) {
            shareText = shareText + album;
            if (hasArtist) {
              shareText = shareText + ", " + artist;
              if (hasYear) {
                shareText = shareText + ", " + year;
              }
            } else {
              if (hasYear) {
                shareText = shareText + ", " + year;
              }
            }
          } else {
            if (hasArtist) {
              shareText = shareText + artist;
              if (hasYear) {
                shareText = shareText + ", " + year;
              }
            } else {
              if (hasYear) {
                shareText = shareText + year;
              }
            }
          }
          shareText = shareText + ")";
        }
        if (audioItem.isUrlShareable()) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + audioItem.uri;
        }
      } else {
        // Without a title the URI alone is used, or an empty string when there is none.
        shareText = audioItem.uri;
        if (shareText != null) {
          if (shareText.length() > 0) {
            shareText = audioItem.uri;
          } else {
            shareText = "";
          }
        } else {
          shareText = "";
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }
  
  /**
   * Follows player broadcasts, but ignores every broadcast unless the service is playing this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        // The filter comes before the action check, so broadcasts for another playlist never touch
        // this play bar.
        if (!isPlayingThisPlaylist()) {
          return;
        }
        if (action != null) {
          if ("com.cydevia.laguran.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.cydevia.laguran.extra.STATE");
            intent.getIntExtra("com.cydevia.laguran.extra.PLAYER_TYPE", 0);
            // The state extra must name an AudioService.State constant for valueOf to succeed.
            AudioService.State state = AudioService.State.valueOf(stateStr);
            switch (state) {
              // Preparing shows the new title and pause button, resets blinking and zeroes the
              // position before the first progress arrives.
              case Preparing:
                if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                resetTimeBlink();
                if (seekBar != null) {
                  seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                break;
              case Playing:
                updatePlaybackUi();
                updatePlayPauseButtons(true);
                resetTimeBlink();
                break;
              case Paused:
                updatePlayPauseButtons(false);
                startTimeBlink();
                break;
              // Stopped zeroes the bar and blanks the title unless it already reads no_track.
              case Stopped:
                if (seekBar == null) {
                  seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                  seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                updatePlayPauseButtons(false);
                resetTimeBlink();
                if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                  setTrackTitle("");
                }
                break;
              default:
                break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else if ("com.cydevia.laguran.broadcast.POSITION_CHANGED".equals(action)) {
            // The position update applies only while a seek bar is cached.
            if (seekBar != null) {
              int pos = intent.getIntExtra("com.cydevia.laguran.extra.SEEK_POSITION", 0);
              seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormatter.format(pos));
            }
          } else if ("com.cydevia.laguran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.cydevia.laguran.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; non-empty text while stopped is blanked unless the
            // title already reads no_track.
            if ((text != null) && (text.length() != 0)) {
              if (audioService != null) {
                if (audioService.getState() == AudioService.State.Stopped) {
                  if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    text = "";
                  }
                }
              }
            } else {
              text = getString(R.string.no_track);
            }
            setTrackTitle(text);
          } else if ("com.cydevia.laguran.broadcast.TRACK_CHANGED".equals(action)) {
          } else if ("com.cydevia.laguran.broadcast.ERROR".equals(action)) {
            // Error messages replace the track title.
            String msg = intent.getStringExtra("com.cydevia.laguran.extra.ERROR_MESSAGE");
            if (msg != null) {
              setTrackTitle(msg);
            }
          }
        }
      }
    }
  }
  
  /**
   * The service's playlist counts as this one when isSame says so, which needs a service and a
   * local playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
  }
  
  private boolean isNewStatusUrl(String url) {
    // This returns true for any non-null URL other than the one stored in lastBadStatusUrl. A null
    // URL never counts as new.
    return (url != null) && (!url.equals(lastBadStatusUrl));
  }
}
