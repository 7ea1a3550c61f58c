/*
 * Shows a list of radio stations and drives their playback through a bound audio service, which it
 * controls by sending it start-service intents. The list is either built directly from resource
 * arrays or loaded and expanded by a playlist manager service, whose results arrive as broadcasts.
 * Receivers registered in onStart and unregistered in onStop feed the service's state, position,
 * now-playing text and playlist results back into the control bar and the list. A track-info
 * lookup runs behind a progress dialog: onPrepareDialog starts a background loader, and
 * showTrackInfo fills the fields that the result dialog reads. Setting a track as ringtone,
 * notification or alarm sound goes through a write-settings step and then a storage-permission
 * step, with pendingPermissionType and pendingTrackIndex carrying the request between them.
 */
package com.mivorio.dev102374.app327326;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio182292 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ColorChangeListener, EpisodeAdapter.ContextMenuListener, EpisodeAdapter.ItemSelectListener, EpisodeAdapter.ItemActionListener {

    /**
     * Playlist file name used by the playlist manager. The same name goes into the LOAD intent in
     * onCreate, the EXPAND intent in expandPlaylist and the SAVE intent in savePlaylistToFile, so
     * all three work on one file.
     */
    private static final String PLAYLIST_FILE = "Radio182292_playlist.json";
    /**
     * Cache index name handed to the cache service through switchCache as soon as cacheConnection
     * is bound, so that service answers for this screen's tracks.
     */
    private static final String CACHE_INDEX_FILE = "Radio182292_cache.dat";

    /**
     * Preferences file for the shuffle and repeat choices, stored under PLAYLIST_MODE and
     * REPEAT_MODE. The list scroll position and player state use getPreferences instead, a
     * separate per-activity store.
     */
    private static final String PREFS_NAME = "com.mivorio.dev102374.app327326.AudioActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key renamed on one
     * side only silently loses that value across recreation, because the getters then return null,
     * false or the given default.
     */
    private final static String ARG_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshAnimating, so a refresh spinner that was requested before the options menu
     * existed is still shown after recreation.
     */
    private final static String ARG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String ARG_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO
     * shows the spinner and starts the lookup in onPrepareDialog. DIALOG_TRACK_INFO shows the
     * result that showTrackInfo prepared.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sentinel for themeIndex; onCreate looks up the activity index only while the field still
     * holds this value.
     */
    private final static int THEME_UNSET = -1;

    // Ringtone types passed to SetRingtoneService
    private final static int RINGTONE = 1;
    /**
     * These type values go into the RINGTONE_TYPE extra and differ from the request codes 1, 2 and
     * 3 used by the context-menu groups and the permission requests. Request code 3, for example,
     * is turned into ALARM (4) by requestStoragePermission or onRequestPermissionsResult before it
     * reaches setAsRingtoneOrSound.
     */
    private final static int NOTIFICATION = 2;
    private final static int ALARM = 4;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private final static int WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Used to look up the screen's display name for the fallback share text.
     */
    int themeIndex = THEME_UNSET;

    /**
     * Static, so every instance of this screen consults the same helper when deciding on an
     * interstitial.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Both fields are set together by the permission request methods and reset together to -1,
     * which means no request is waiting. onActivityResult resumes only when both differ from -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from the podcast preferences in every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * Inflated when the track-info dialog is built. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the one still on
     * screen.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarTheme, which runs at the end of onCreate and again
     * from applyThemeColors.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Each flag gates one context-menu entry in onCreateItemContextMenu and also the matching case
     * in onContextItemSelected. While a flag is false, the entry is neither added nor acted on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;
    /**
     * Flipped on every blinkTimer tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the track-info error paths
     * post their UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the label.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * A null receiver means it is not registered; onStart registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; audioCacheService may still be null before the connection arrives,
     * and each caller checks it.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a sync cannot outlive the visible screen.
     */
    private Radio182292.CacheSyncTask cacheSyncTask;

    /**
     * Like audioServiceReceiver, null means unregistered; onStart and onStop keep registration and
     * the field in step.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info support
    int trackInfoScrollY;
    /**
     * Track-info values are filled by showTrackInfo and read by onPrepareDialog. They are saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When non-null it is saved as a parcelable, and onCreate
     * treats its presence as a track-info dialog being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; it is cancelled by onDestroy or by cancelling the progress dialog.
     */
    Cancelable trackInfoTask;
    /**
     * Read from the background thread by isNewTrackInfoUrl callers. Saved and restored with the
     * instance state.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * True while the result dialog is meant to be open; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    // Status
    private boolean playlistExpandable;
    /**
     * True only after a fresh create, that is, with no saved state. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * clears it, so automatic playback happens at most once.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Content
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Pending-animation flag. It is true when a refresh spinner was requested while
     * refreshMenuItem did not exist yet, and onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance,
     * and the playlist-manager broadcasts may replace it with the manager's.
     */
    private Playlist playlist;

    private CacheHelper cacheHelper;

    // Default seek bar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; progressUpdater and stopBlinking rely on that lookup having
     * happened.
     */
    private TextView timeCurrentView;

    // Custom bottom area
    private TextView trackTitleView;
    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons, so a missing view is
     * retried later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            AudioServiceBinder binder = (AudioServiceBinder) service;
            // The binder hands over the service through a reference whose get() may yield null,
            // which is why every later use checks audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this list makes the time label start blinking straight away after
            // rebinding.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Get the playlist from the service
                    // (needed to stay in sync, e.g., to use the same shuffle order)
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }
                // Only a fresh launch auto-plays the first station here; refreshPlaylistView makes
                // the same check if the playlist arrives after the service.
                if (needsInitialLoad) {
                    // Start playing.
                    playTrackAt(0);
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.switchCache(CACHE_INDEX_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the connection also drops cacheHelper.
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar (if present) and in the time label.
     * It reposts itself with a 1000 ms delay only while the service reports playing, so after a
     * pause or stop the loop ends on its next run. A position of -1 means no position and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isTopLevel() {
        return false;
    }

    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getString(R.string.Radio182292_activity_title);
            Analytics.trackEvent("Radio", "Play", "Radio182292");
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio182292_activity_title);
    }

    @Override
    protected final boolean shouldShowInterstitial() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar(R.string.Radio182292_activity_title);

        // Swap in the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id declared in radio_controls instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks leave any button already assigned in place and look up only missing
        // ones; each found button routes clicks to onClick.
        if (playButton == null) {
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = ((RecyclerView) findViewById(R.id.recycler));
        // Fixed size lets the list skip re-measuring itself when adapter contents change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == THEME_UNSET) {
            themeIndex = ActivityIds.getActivityIndex(this);
        }

        // Records whether either track-info dialog was open before recreation; it forces a fresh
        // playlist load below.
        boolean trackInfoDialogRestored = false;

        // Restore state if recreating
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastBadTrackInfoUrl = savedInstanceState.getString(ARG_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
            // Dialog is actually restored in onPrepareDialog()
            trackInfoDialogRestored = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);

            // Puts the last status text back on the title label before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore progress indicator state
            refreshAnimating = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }
        // Must be set before the playlist is built, because refreshPlaylistView and
        // onServiceConnected read it to decide on automatic playback.
        needsInitialLoad = savedInstanceState == null;

        // When the manager is not already working, the playlist either comes from the manager
        // (expandable case) or is built synchronously from resources.
        if (!Radio182292_PlaylistManager.isLoading(this)) {
            // Load the playlist if necessary.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio182292_track_types,
                    R.array.Radio182292_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                long maxAgeMilliSecs;
                // With a track-info dialog being restored the maximum age is 0, which by the rule
                // below counts any saved contents as too old. Otherwise it is 24 * 60 * 60 * 1000
                // = 86,400,000 ms, one day.
                if (showingTrackInfo || trackInfoDialogRestored) {
                    maxAgeMilliSecs = 0;
                } else {
                    // Refresh contents if they are older than one day
                    maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                }

                // The manager loads the file asynchronously and answers with a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
                Intent intent = new Intent("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.LOAD",
                        null, this, Radio182292_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                startService(intent);
            } else {
                // Get playlist information from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio182292/radio_playlist_327326_102374_182292";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio182292_track_files,
                        R.array.Radio182292_track_titles,
                        R.array.Radio182292_track_descriptions,
                        R.array.Radio182292_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

                // Add shuffle and repeat options
                resourceBuilder.playbackOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = getClass().getName();

                // Build playlist and refresh the playlist ui
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Already loading
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio182292_track_types,
                        R.array.Radio182292_track_files);
            }
            if (Radio182292_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume buttons to change streaming volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdBanner.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the foreground color from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int themeId) {
        // Apply custom theme color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set foreground colors
        applyToolbarTheme(themeId);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, by hasTelephony's rule.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Ringtone-type actions need write-settings access first and storage
                        // access second. With settings already writable, group 3 at position 5
                        // goes straight to requestStoragePermission(3, 5); otherwise the settings
                        // screen is shown and onActivityResult resumes the same request.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                // Falls back to a generic listening-to text naming this screen
                                // when the built text is empty.
                                String trackInfo = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, ActivityIds.getNameForId(this, themeIndex))
                                        : nowPlaying;

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only the item is recorded here. Showing the progress dialog makes
                            // onPrepareDialog start the actual lookup.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads apply only to remote, non-live items. A bound cache service is called
                // directly; otherwise an intent starts the cache service with AUTOPLAY true, so
                // the track plays once downloaded.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Radio182292_activity_title);
                            Analytics.trackEvent("Radio", "Play", "Radio182292");
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                                // This break leaves the switch after the direct call, so the
                                // intent fallback runs only when the cache service is not bound.
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getString(R.string.Radio182292_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio182292");
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service plays this screen's list and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track, playback seeks to 0 and the stored cache position is
                // reset. For another track only the stored position is reset, and only when the
                // cache service is bound. The list is redrawn only when one of these happened.
                case 18: // Play from the beginning
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getFileName(position), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getFileName(position), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // As with downloads, a direct call on the bound cache service breaks
                            // out, and the DELETE intent is used only otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.url);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev102374.app327326.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    // Returns the superclass result directly, skipping the result = true below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                final int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenu.setShowAsAction(showAlways);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(showAlways);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Persist track info if it is showing
        if (pendingTrackItem != null) {
            bundle.putParcelable(ARG_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(ARG_LAST_BAD_7_HTML, lastBadTrackInfoUrl);
        bundle.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(ARG_START_PROGRESS_WHEN_READY, refreshAnimating);
        bundle.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(ARG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Radio182292_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio182292");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Use prev track if we are currently playing the playlist
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Give the user an immediate ui update for the change
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Use next track if we are playing the playlist
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    // Give the user an immediate ui update for the change
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Mark the activity so we can tell if onDestroy followed a configuration switch.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService to control media player
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so that playTrackAt and a repeated onStart see a
            // bind as already underway.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register dynamic broadcast receiver for player updates
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register dynamic broadcast receiver for ringtone updates
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev102374.app327326.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Launch file operations now that we have permission to write settings
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio182292_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        // The blink timer would otherwise keep ticking, and holding this screen, after destroy.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow user to cancel
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the lookup, forgets the item and discards
                        // the dialog; with no task running, cancel only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ActivityIds.getNameForId(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // Refresh the playlist
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Radio182292_activity_title);
                Analytics.trackEvent("Radio", "Refresh", "Radio182292");
                Analytics.trackManagerEvent("Radio", "Refresh", null);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                // Returning false lets the superclass also see these items, because of result ||
                // super below.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one the mode still
                // goes to the service and preferences, and the superclass also gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.goto_current_track:
                // Scrolls to the station the service plays from this list
                if (isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Each section below follows one rule: a non-empty value shows its heading, divider
            // and text; an empty or null value hides all three with GONE so no blank gap remains.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                titleHeading = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                titleHeading = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Live stream description
                titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Podcast description
                titleHeading = trackInfoView.findViewById(R.id.description_heading);
                titleLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the new description has
                            // been laid out.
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
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream details unless this URL is the last one that failed, in
            // which case an empty result is shown at once. Other items read file metadata, from an
            // asset descriptor for bundled files or from the URL otherwise. A null item posts an
            // error message instead.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.url)) {
                        // Get new information from the stream
                        pendingTrackItem = item;
                        // Also records a location whose 7.html failed, so it isn't fetched again
                        RemoteTrackInfoTask.PlaylistCallback resultListener = new Radio182292TrackInfoCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // Last time we tried to fetch track info we got back a bad result
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The loaders call back on the main thread
                    MetadataListener resultListener = new Radio182292MetadataListener(this, item);
                    if (item.isAsset()) {
                        // Local asset file
                        MetadataLoader task = new MetadataLoader(resultListener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.url;
                            // Asset paths get the playlist folder as prefix: folder "music" and
                            // item "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String baseFolder = playlist.folder;
                            String assetPath = baseFolder != null && !"".equals(baseFolder)
                                    ? baseFolder + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            // A failed open clears the lookup state before posting the error, so
                            // no stale pending item is saved or restored.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio182292ErrorTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataLoader task = new RemoteMetadataLoader(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio182292UnableTrackInfoTask(this));
                }

                Analytics.trackManagerEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The label is looked up on first use; if the layout has no such view, the text is silently
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the label is missing, so saved state still carries the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ends the lookup: the task and its item are dropped, as showTrackInfo does.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the built track info dialog, so the next showDialog builds its view afresh.
     */
    void notifyTrackInfoChanged() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the lookup state at once; the dialog work is posted to the main-thread handler, so it
     * always runs there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfoSource) {
        // Cleanup remaining resources
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no stream info.
                    if (trackInfoSource != null && trackInfoSource != ShoutcastInfo.empty()) {
                        // The title becomes the station title, a blank line, then the stream's
                        // song title if it has one. The stream section lists online or offline
                        // (streamStatus not 0 means online), listener counts, peak, maximum and
                        // bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfoSource.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfoSource.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = (trackInfoSource.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfoSource.currentListeners, trackInfoSource.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfoSource.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfoSource.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfoSource.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so no values from an earlier item remain;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The old dialog is removed first, so showDialog builds a new view and
                    // onPrepareDialog fills it from the fields just set.
                    notifyTrackInfoChanged();
                    showDialog(DIALOG_TRACK_INFO);

                    if (isNewTrackInfoUrl(trackItem.url)) {
                        Analytics.trackManagerEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackManagerEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Moves the service's playlist over to the newly loaded playlist, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isQueueEnabled();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        // An index that is not valid in the new list, such as -1, leaves the new
                        // list's cursor unchanged.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Make sure the new playlist has the same state as the last one
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFile(String filename) {
        // True only with a bound cache service, a non-empty name and a file actually on disk at
        // the path the cache service reports.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the label exists and then forces it visible, so a pause that ends mid-blink
     * never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service plays this list. The title is written only when the label
     * reference was dropped (by onStop or playTrackAt), so a status label that is already set is
     * not overwritten. While playing, the progress loop starts after one second.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.formatMillis(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Update visibility of the audio control buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this list; exactly one of play and pause is
        // visible whenever both views exist.
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the title, then any artist, album and year in parentheses joined by ", ", then the
     * URL for remote items, all inside the listening_to string. For example, title "Jazz", artist
     * "A", year "1999" on a remote item gives "Jazz (A, 1999) " followed by the URL. With no title
     * the URL alone is used, and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String location = item.url;
                if (location != null && location.length() > 0) {
                    nowPlaying = item.url;
                }
            } else {
                nowPlaying = item.title;

                // Append Artist, Album and Year if they are present
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Add the link if available
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Updates both this playlist and the service's (which may be the same object), stores the
     * order's name in preferences, and shows the message if one is given.
     */
    private void setPlaybackOrder(
            Playlist.PlaybackOrder playbackOrder, String playbackOrderEnabledMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }

        // Save preferences
        SharedPreferences.Editor editor;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (playbackOrderEnabledMessage != null && playbackOrderEnabledMessage.length() > 0) {
            showToast(playbackOrderEnabledMessage);
        }
    }

    /**
     * The service receives the mode through its setter, while this playlist's field is set
     * directly. The mode name is stored the same way as the playback order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeEnabledMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save preferences
        SharedPreferences.Editor editor;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatModeEnabledMessage != null && repeatModeEnabledMessage.length() > 0) {
            showToast(repeatModeEnabledMessage);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Reuse a single toast so repeated messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The first call creates the adapter with this screen as its color, menu, selection and action
     * listener; later calls only swap in the playlist. It then scrolls to the row saved by
     * savePlaybackPosition.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new EpisodeAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio182292));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            // Play the first track
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean usingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||: playback starts when the service is stopped, or
                // when it is paused on another list. needsInitialLoad is cleared in any case once
                // a playlist and service are both present.
                if (audioService.isStopped() || audioService.isPaused() && !usingThisPlaylist) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then needs both an adapter row and the service. It hands the list
     * to the service and starts the track by intent; without the service only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title to update
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the type values 1, 2 and 4; any other value, such as the request code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Records the pending request first, because the dialog listeners and
     * onRequestPermissionsResult read it later. The request code doubles as the permission request
     * code. When storage access is already granted, the action runs at once and the pending
     * request is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio182292.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission has already been granted, so move forward
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package, and onActivityResult continues
     * under WRITE_SETTINGS; Cancel, any other button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev102374.app327326"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no per-app write-settings grant, so settings are treated as
        // writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * One click listener serves both buttons; the which argument tells them apart.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Explain to the user why the permission is needed.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Refuses without mounted external storage, without a playlist or valid row, for live streams,
     * and for ringtones without telephony. Otherwise it starts the ringtone service with the item,
     * the playlist folder and the type; its outcome returns as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // Check whether external storage is available
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds an empty playlist shell with the same id and settings as the resource branch of
     * onCreate. That shell is handed to the manager through its static setter before the service
     * starts, since the intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING
     * lets the manager store the result itself.
     */
    private void expandPlaylist() {
        // Reload from the metadata or file using the loader
        Intent loadIntent = new Intent("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio182292_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio182292/radio_playlist_327326_102374_182292";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;

        // Keep shuffle mode
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();

        Radio182292_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID", R.array.Radio182292_track_files);
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio182292_track_titles);
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio182292_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio182292_track_types);
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state and current index; commit writes synchronously before the method returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            // Save list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    // Save play state and position
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, because
     * the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.SAVE",
                null, this, Radio182292_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio182292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Prefers this playlist's order, then the service's, and falls back to sequential.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * True when this list is the same playlist as the service's, whether the service is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With the menu item present the spinner view is applied now; otherwise refreshAnimating asks
     * onCreateOptionsMenu to apply it once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    private boolean isNewTrackInfoUrl(String url) {
        // Not yet tried, or a previous attempt to get 7.html failed for another address
        return url != null && !url.equals(lastBadTrackInfoUrl);
    }

    /**
     * -1 derives the foreground color from the toolbar theme attribute, keeping the previous color
     * when there is none. The accent color defaults to the foreground color. The result tints the
     * play, pause and stop icons and colors the title and time labels.
     */
    private void applyToolbarTheme(int themeColor) {
        // Apply themed colors
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, toolbarThemeResId));
            }
        } else {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this,
                    toolbarThemeResId), this.themeColor);
        }

        ImageView tmp = (ImageView) findViewById(R.id.play);
        if (tmp != null) {
            tmp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        tmp = (ImageView) findViewById(R.id.pause);
        if (tmp != null) {
            tmp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text color for track titles
        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView =
                (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        tmp = (ImageView) findViewById(R.id.stop);
        if (tmp != null) {
            tmp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache index with the playlist in the background. Downloaded entries lose that
     * mark when caching is off or their file is gone, queued entries are requested again, and
     * stale playing or streaming marks are stopped. The current track gets the service's live
     * state. The loop checks isCancelled, so onStop's cancel ends it early, and onPostExecute
     * redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio182292 activity;

        @Override
        protected final Boolean doInBackground(Object... voids) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching = AudioPrefs.canReadCache();
                boolean preCaching = AudioPrefs.isExternalStorageAvailable();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Now update the playlist with the last cached information for each track
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Cache settings and files first
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // Check if the track still exists
                                if (cacheItem.downloaded && !(caching && activity.isCachedFile(filename))) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Re-downloads happen only when external storage is available and
                                // only for remote, non-live items.
                                if (preCaching && state == CacheItem.CacheState.QUEUED) {
                                    // The track is queued for download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Then the active track
                            if (isPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Now update the playlist with the last cached information for each track
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.url;

                            // Check the cache index for a local copy
                            if (activity.audioCacheService.contains(filename)
                                    && activity.audioCacheService.getItem(filename).downloaded
                                    && !(caching && activity.isCachedFile(filename))) {
                                activity.audioCacheService.setDownloaded(filename, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged index skips the redraw.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev102374.app327326.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this one,
     * NOT_LOADED triggers an expansion from resources, and an expansion error stops the spinner.
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the service was already following the old playlist
                boolean onCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();

                // Get the playlist from the manager
                Playlist managerPlaylist = Radio182292_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The manager's list takes repeat off and keeps the current shuffle order. It
                    // is synced to the service, shown, and saved to its file.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Now update the list
                    refreshPlaylistView();

                    // Save the playlist for later
                    savePlaylistToFile();

                    // A service that followed the old list is moved to the new one even when
                    // syncServicePlaylist left it alone.
                    if (onCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember whether the service was already following the old playlist
                boolean onCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();

                // Get the playlist from the manager
                Playlist managerPlaylist = Radio182292_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // Same handling as a load, but without saving, because the expand request
                    // already asked the manager to save. The spinner stops whether or not a
                    // playlist arrived.
                    syncServicePlaylist(playlist);

                    // Now update the list
                    refreshPlaylistView();

                    if (onCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistErrorType constant; only
                // ERROR_EXPANDING changes the screen.
                String statusCode =
                        intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistErrorType status = PlaylistErrorType.valueOf(statusCode);

                    // Check if there was an operation in progress
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's list, so a different list
     * playing leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the state arguments
                    String stateName = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 0);

                    // Set the player state
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Start seek bar and time tracker
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Update the playlist indicator
                    RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A non-empty text is blanked instead
                    // when the player is stopped and the label is not already no_track.
                    String streamTitle = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.NOW_PLAYING_TEXT");
                    if (streamTitle != null && streamTitle.length() != 0) {
                        // Don't update the label if the media player is stopped
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            streamTitle = "";
                        }
                    } else {
                        streamTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(streamTitle);
                } else if ("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update on a track change
                } else if ("com.mivorio.dev102374.app327326.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

}
