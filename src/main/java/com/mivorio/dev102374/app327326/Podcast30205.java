/*
 * Shows one podcast's episode list and drives playback, downloads and track-info lookups for it.
 * The playlist comes from a playlist manager service (loaded from a file, or rebuilt by asking the
 * manager to expand it) or is built directly from resource arrays. Broadcasts from the manager,
 * the audio service and the cache service update shared fields such as playlist, audioService and
 * cacheService, which the click, menu and dialog handlers read. onStart binds both services and
 * registers four receivers, and onStop undoes all of it, so service callbacks and broadcasts only
 * arrive between those two calls. Track info runs from showDialog(DLG_PROGRESS) through
 * onPrepareDialog and a background loader, then to showTrackInfo and DLG_TRACKINFO.
 */
package com.mivorio.dev102374.app327326;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast30205 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ColorChangeListener, EpisodeAdapter.ItemActionListener, EpisodeAdapter.ContextMenuListener, EpisodeAdapter.ItemSelectListener {
    /**
     * File name given to the playlist manager for loading, saving and expanding. The LOAD, SAVE
     * and EXPAND intents must all use this same name, or a load would not find what a save or an
     * expand wrote.
     */
    protected static final String AUDIO_PLAYLIST_FILENAME = "Podcast30205_playlist.json";
    /**
     * Passed to cacheService.switchCache when the cache service connects. It is also compared with
     * the FILENAME extra of a LOADED broadcast, so only a load of this screen's cache file
     * triggers a resync and a list refresh.
     */
    protected static final String CACHED_FILES_FILENAME = "Podcast30205_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each put and its
     * matching get must use the same constant, or the value comes back as null, false or 0.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation, so a uri already marked bad is not fetched again after
     * a rotation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * Carries a deferred refresh animation across recreation. The menu item it needs is only
     * rebuilt later, in onCreateOptionsMenu.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Ids for the managed showDialog and removeDialog calls. Showing DLG_PROGRESS starts a lookup
     * in onPrepareDialog, and DLG_TRACKINFO displays the lookup's result.
     */
    static final int DLG_TRACKINFO = 2;
    static final int DLG_PROGRESS = 3;
    /**
     * Extra key for the list position when Podcast30205_Episode is opened. onItemSelected and the
     * go-to-current-track menu item both set it.
     */
    protected static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Request codes sent through requestStoragePermission and returned in
     * onRequestPermissionsResult. Each one maps to a RingtoneManager type in setTrackAsSound, so
     * the three must stay distinct. REQUEST_MODIFY_SETTINGS is the code onActivityResult checks
     * after the system write-settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    /**
     * Static, so every instance of this screen shares it. While it is false,
     * onCreateItemContextMenu adds no Download or Download-and-play entries.
     */
    private static boolean cacheDownloadEnabled = true;
    /**
     * Static helper that shouldShowInterstitial asks, with the key "none", whether an interstitial
     * is enabled.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it through ActivityIds. Share actions use it to name this
     * screen when no track text can be built.
     */
    int activityIndex = -1;
    /**
     * Remember a pending set-as-sound request while the user is away at a permission prompt or the
     * settings screen. A value of -1 in both means nothing is pending, and the decline, cancel and
     * completion paths reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackId = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Set in audioConnection.onServiceConnected and set back to null in onDestroy. It is null
     * until a bind completes, so each use first checks it.
     */
    private AudioService audioService;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;
    /**
     * Bind bookkeeping: audioBindPending is set before each bindService call, and onStop clears
     * both flags. Checking both flags keeps connectAudioService from binding twice, and lets
     * onStop unbind a bind that was started but never connected.
     */
    private boolean audioConnected = false;
    private boolean audioBindPending = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * The same pending/bound pair for the cache service, set in onStart and cleared in onStop or
     * when the service disconnects.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm) in
     * onContextItemSelected. All three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * shareAllowed gates the per-row Share entry and its group 4 handler. shareMenuEnabled decides
     * in onCreateOptionsMenu whether the action-bar share item is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The playlist on display. Manager broadcasts replace it, and the audio service's own object
     * replaces it when the two are the same playlist, so code that keeps a reference to an earlier
     * object can be holding a stale one.
     */
    private Playlist playlist;
    private CacheHelper cacheListing;
    /**
     * Last position reported to applyThemeColors other than -1.
     */
    private int lastScrollPosition;
    /**
     * Last status or error text shown in the track_title view. It is saved and restored so the
     * message survives recreation.
     */
    private String statusText;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * The newest CacheSyncTask. startCacheSync replaces it, and onStop cancels whichever task it
     * holds.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the thread that builds the activity,
     * which for an Android activity is the main thread. showTrackInfo and the track-info error
     * runnables post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips timeCurrentView between visible and invisible, starting with INVISIBLE
     * because blinkVisible starts false. A run does nothing while the view is null.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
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
    /*
     * Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A value of -1 from the service is treated as no position: the bar still
                    // receives -1, but the label shows "0:00" instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing. The loop therefore ends on its own after a pause or stop, and
                    // something must post it again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The inflated track-info layout. It is rebuilt every time DLG_TRACKINFO is created, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /*
     * Saved parameters for use while showing track info.
     */
    int trackInfoScrollY;
    /**
     * These strings feed onPrepareDialog. They are saved in the bundle so that a recreated dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It must be set before showDialog(DLG_PROGRESS),
     * because onPrepareDialog reads it, and it is cleared when the lookup ends. It is saved as a
     * Parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancelable trackInfoTask;
    /*
     * Save last bad HTML track info so we don't waste time
     * trying to download it again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist. It decides between loading from
     * a file and building in place, whether onStop saves the playlist, and whether onRestart
     * refreshes the banner.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once updateAdapter or onServiceConnected finds the
     * service ready. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists and when
     * the refresh item was removed, which is why startRefreshAnimation checks it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. The OK button and cancel both clear it. When it was
     * saved as true, onCreate loads the playlist file with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Builds share text for one item. With a title, it gives the title, then album, artist and
     * date in parentheses joined by ", ", then the url. Without a title it gives the url alone,
     * and for a null item an empty string. Example: title "Ep 5", album "Show", no artist,
     * unparseable date gives "Ep 5 (Show) <url>". The result always goes through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                // With no title, the url alone is used, or an empty string when the url is also
                // missing.
                nowPlayingText = item.url;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The date counts only if DateParser can parse it, so an unparseable date is left
                // out rather than shown raw.
                boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            // The parsed date is shown as an abbreviated date, formatted for the
                            // device's locale.
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        nowPlayingText += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    nowPlayingText += ")";
                }
                // In this branch the text starts with a non-empty title, so this test always
                // passes and a space always separates the text from the url.
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.url;
            }
        }
        // Wraps the built text in the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Show track annotation in a dialog box.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline depending on whether streamStatus
                        // is nonzero, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Removes any old dialog, so the showDialog below builds a fresh one that
                    // starts scrolled to the top.
                    prepareTrackInfoView();
                    showingTrackInfo = true;
                    showDialog(DLG_TRACKINFO);
                    // The analytics label depends on whether the item's url equals lastBadHtml.
                    if (isNotLastBadHtml(item.url)) {
                        Analytics.trackManagerEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackManagerEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Set playlist repeat mode and display toast.
     *
     * @param repeatMode    Repeat mode.
     * @param toastMessage  Toast message, or null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev102374.app327326.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel both call clickListener and are told apart by the which argument. Back or a
     * tap outside the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Returns false for a null url, so such items are treated as the last bad uri. Otherwise it
     * returns true unless the url equals lastBadHtml.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** The lookup has ended: its task and item are dropped, as in showTrackInfo. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Tags a file lacks come as null; they are kept as empty strings, like the ones showTrackInfo sets. */
    void updateTrackInfoFields() {
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
    }

    /**
     * New info starts scrolled to the top, in a dialog built afresh. Only a recreated dialog uses a saved offset.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
        // removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog
        // again and inflates a new trackInfoView.
        removeDialog(DLG_TRACKINFO);
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the method either
     * explains first (when the system says a rationale should be shown) or asks at once, and the
     * answer arrives in onRequestPermissionsResult. If it is already granted, the sound is set
     * right away and the pending state is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        permissionTrackId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, not the parameter, so it asks with
                                        // whatever request is pending when the user taps OK.
                                        ActivityCompat.requestPermissions(Podcast30205.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // A request code outside the three sound types sets nothing, but the pending state is
            // still cleared below.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackId = -1;
        }
    }

    /*
     * Carries the position and state of the player's playlist over to the given playlist
     * and hands it to the audio service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.isQueueEnabled();
                // The receivers assign playlist before calling this method, so there playlist and
                // newPlaylist are the same object. The index is then mapped only when the
                // service's playlist is not equal to it.
                if (!playerPlaylist.equals(playlist)) {
                    // A different playlist in the service means something else is playing, and
                    // returning here leaves the service untouched.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but item 3 is no longer its current
                    // item. The current item is then looked up by object, then by url, and if it
                    // is not found the result is -1, so isValidIndex skips setCurrentIndex.
                    if (index == -1 || !AudioItem.same(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType 2 is set on every hand-over from this screen and sent as the PLAYER_TYPE
            // extra. The value must stay the same in all these places.
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text so it can be saved, and looks up the view only once. playTrackAt and onStop
     * set trackTitleView to null, which forces a fresh lookup here.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Below Android 6.0 (API 23) write-settings access is not a runtime permission, so this
     * returns true. From 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canModify = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                canModify = false;
            }
        }
        return canModify;
    }

    /**
     * Records the request and, after the user confirms, opens the system write-settings screen for
     * this package. onActivityResult with REQUEST_MODIFY_SETTINGS then moves on to the storage
     * step. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        permissionTrackId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name is written out here and must match the app's
                                // id, or the screen opens for the wrong app.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev102374.app327326"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackId = -1;
                    }
                });
    }

    /**
     * Moves the playlist to index, hands the playlist to the service with caching on, and starts
     * the play action with the track index. A saved cache position above -1 is added as SEEK_TO so
     * the episode resumes. It binds when not connected. With no audioService nothing plays,
     * although the index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter, which matches the playlist index only while the
        // adapter holds the current playlist.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int pos = cacheService.getPosition(item.url);
                    // A negative position means none is saved, and 0 is still sent as a seek to
                    // the start.
                    if (pos >= 0) {
                        intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", pos);
                    }
                }
                startService(intent);
                // Forces the next setStatusText to look up the title view again.
                trackTitleView = null;
                if (!audioConnected) {
                    audioBindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid,
     * and that the item is not a live stream. For a ringtone it also checks that the device is a
     * phone. If all pass, it sends the item, folder and type to SetRingtoneService; each failure
     * shows its own toast.
     */
    private void setTrackAsSound(int itemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean canSetRingtone = false;
                        // A PHONE_TYPE_NONE device refuses only the ringtone type; notification
                        // and alarm sounds still go through. A null TelephonyManager is treated as
                        // a phone.
                        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            canSetRingtone = false;
                        } else {
                            canSetRingtone = true;
                        }
                        if (!canSetRingtone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String soundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this screen's id, order and settings, and stores it in the
     * manager's static slot. It then asks the manager to expand it from the four resource arrays
     * and save it under AUDIO_PLAYLIST_FILENAME. The refresh animation started here ends on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30205_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the playlist built in onCreate.
        builder.id = "Podcast30205/podcast_playlist_327326_102374_30205";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev102374.app327326.Podcast30205_Episode";
        // The playlist reaches the manager through its static setter, not through the intent.
        Podcast30205_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30205_track_files);
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30205_track_titles);
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30205_track_descriptions);
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30205_track_types);
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the playlist and, when bound,
     * the cache. It restores the listIndex scroll position saved by savePlaybackState. If
     * pendingRefresh is set, it starts track 0 when the service is stopped, or paused on another
     * playlist.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30205));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int lastScroll = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastScroll);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean currentIsUs = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this playlist, so nothing restarts and the
                // paused episode is kept. If it is paused on another playlist, track 0 of this one
                // starts.
                if (audioService.isStopped() || (audioService.isPaused() && !currentIsUs)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Returns the playlist's order, else the service's order, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Each call starts a new task. The field keeps only the newest one, which is the task onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, under listIndex for
     * updateAdapter. With a playlist it also saves the playback state name and the current index.
     * Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int posId = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posId == RecyclerView.NO_POSITION) {
                posId = 0;
            }

            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor ed = mPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", posId);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Puts a progress action view in the refresh item when the item exists. Otherwise it sets a
     * flag that onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager's static slot and asks the manager to save it
     * under the shared file name. The PLAYLIST_SAVED broadcast is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.action.SAVE", null, this, Podcast30205_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Podcast30205_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with the START action and player type 2. Both flags are checked, so repeated calls
     * produce a single bind; onServiceConnected finishes the setup.
     */
    private void connectAudioService() {
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Save the most recently selected playlist position.
     */
    @Override
    protected final void applyThemeColors(int position, int offset) {
        // A position of -1 keeps the earlier value.
        if (position != -1) {
            lastScrollPosition = position;
        }
    }

    /**
     * Builds the per-row menu. The group id encodes the action and the item id the row, and
     * onContextItemSelected decodes both. Remote, uncached items get download and stream entries;
     * other items get play controls. Track info and Share are added for every valid row, and when
     * no cache service is bound they are the only entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean downloadAllowed;
                // Remote, non-local items not yet in the cache take the download branch.
                // Everything else, including items already cached, takes the play branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.url)) {
                    if (cacheDownloadEnabled) {
                        downloadAllowed = true;
                        String fn = item.url;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(fn);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while the
                            // item is streaming.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                                downloadAllowed = false;
                            }
                        }
                        if (downloadAllowed) {
                            if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    String fn = item.url;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(fn);
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            downloading = true;
                        }
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    boolean streamAllowed = true;
                    fn = item.url;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(fn);
                        if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                            streamAllowed = false;
                        }
                    }
                    if (streamAllowed) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // ourPlaylist ends up true only when the service holds this playlist and this
                    // row is its current index.
                    boolean ourPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ourPlaylist && playlist.isCurrentIndex(position)) {
                        ourPlaylist = true;
                    } else {
                        ourPlaylist = false;
                    }
                    if (ourPlaylist && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the playing row, Rewind depends on the player's position; for other rows
                    // it depends on the saved cache position. Either must be above 0, so a track
                    // at its start shows no Rewind.
                    if (ourPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean canRewind = false;
                        if (cacheService.getPosition(item.url) > 0) {
                            canRewind = true;
                        }
                        if (canRewind) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean ourPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ourPlaylist && playlist.isCurrentIndex(position)) {
                        ourPlaylist = true;
                    } else {
                        ourPlaylist = false;
                    }
                    // In this branch the state comes from playlist.playbackState, which
                    // syncWithServicePlaylist copies from the service, rather than from the
                    // service directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Example: the current row is paused, so Play and Stop appear. Pause appears
                    // only in the Playing or Preparing state.
                    if (!ourPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (ourPlaylist) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean canRewind = false;
                        if (cacheService.getPosition(item.url) > 0) {
                            canRewind = true;
                        }
                        if (canRewind) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items already in the cache.
                    if (item != null && cacheService.isCached(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info (group 6) and Share (group 4) are added after the cache-dependent
            // entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isTopLevel() {
        return false;
    }

    /**
     * Opens the episode screen for the row after an ad. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * instance on the back stack. The playlist travels through the manager's static slot, and
     * negative positions are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast30205_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            Podcast30205_PlaylistManager.setPlaylist(playlist);
            AdBanner.runAfterAd(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast30205_activity_title);
    }

    /**
     * Asks the shared helper with the key "none".
     */
    @Override
    protected final boolean shouldShowInterstitial() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Callback for ServiceConnection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.get(). The casts require the
            // binder to be an AudioServiceBinder and the reference to be an AudioService.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            audioConnected = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                startCacheSync();

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioConnected = false;
        }
    };

    /**
     * Callback for ServiceConnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The switch comes before startCacheSync, so the sync checks this screen's cache
            // entries.
            cacheService.switchCache(CACHED_FILES_FILENAME);
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListing = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheHelper) null);
            }
        }
    };

    /**
     * Handles cache broadcasts. A status change refreshes the list. DOWNLOADED or ALREADY_IN_CACHE
     * for a url in this playlist starts playback if AUTOPLAY is set. DELETED for one of these urls
     * shows a toast. LOADED for this screen's cache file triggers a resync. ERROR shows its
     * message, and CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if (fn != null && fn.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(fn);
                    }
                    if (index != -1) {
                        // The fallback intent of context group 11 sends AUTOPLAY as true, and the
                        // one of group 12 sends it as false.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Starts playback at the downloaded track's index in this playlist,
                            // then binds if needed so the screen follows the service.
                            Intent i = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, Podcast30205.this, AudioService.class);
                            i.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", index);
                            i.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
                            startService(i);
                            connectAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast30205.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
                if (fn != null && fn.equals(CACHED_FILES_FILENAME)) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast30205.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. A state change refreshes the list. A
     * position change moves the seek bar and the time label. An error shows its message through
     * setStatusText. Now-playing and track changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 0);
                    // Update current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev102374.app327326.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone result actions, but takes no action for either of
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev102374.app327326.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the previous
     * order, sync it with the service, and refresh the list. They hand it to the service when the
     * service has no playlist or the same one. LOADED also saves it, and EXPANDED stops the
     * refresh animation. NOT_LOADED triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean oursPlaying = false;
                if (audioService != null) {
                    // Computed before playlist is replaced, so it compares against the old
                    // playlist. A service with no playlist counts as playing this one.
                    oursPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist keeps the old playlist's order,
                // or the service's order, or SEQUENTIAL.
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist managerPlaylist = Podcast30205_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Repeat is reset to OFF on every load, whatever setRepeatMode stored in
                    // preferences.
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = order;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // Writes the adopted playlist back under AUDIO_PLAYLIST_FILENAME.
                    savePlaylist();
                    // oursPlaying can only be true when audioService was non-null, which keeps the
                    // calls below from running on a null service.
                    if (oursPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the playlist was not loaded, it is rebuilt by
                // expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oursPlaying = false;
                if (audioService != null) {
                    oursPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist managerPlaylist = Podcast30205_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = order;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (oursPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistErrorType constant.
                    PlaylistErrorType error = PlaylistErrorType.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the player
     * and with the downloaded files, and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread and reads playlist, cacheService and audioService from the
         * activity. Without a playlist or a cache service it does nothing and reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;
            if (playlist != null && cacheService != null) {
                // When canReadCache is false, no file is checked, so every entry marked downloaded
                // is marked not downloaded.
                boolean keepExisting = AudioPrefs.canReadCache();
                // Only when this is true are QUEUED entries sent to download again.
                boolean downloadOnSync = AudioPrefs.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean oursPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the current track is AudioItem.empty(),
                    // and isCurrent is computed against that placeholder.
                    AudioItem currentTrack = oursPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fn = item.url;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (cacheService.contains(fn)) {
                                CacheItem cacheItem = cacheService.getItem(fn);
                                // Check for files that have been deleted externally.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepExisting) {
                                        // The file is only looked at when existing files are kept.
                                        if (cacheService != null && fn != null && fn.length() > 0) {
                                            String filePath = cacheService.getFilePath(fn);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(fn, false);
                                        stateChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a QUEUED entry with external storage available is
                                // downloaded without autoplay if it is remote and not a live
                                // stream. A PLAYING or STREAMING entry that is not the service's
                                // current item of this playlist is set to STOPPED.
                                if (downloadOnSync && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!oursPlaying || !isCurrent) {
                                        cacheService.setStatus(fn, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The current row then gets STREAMING, PLAYING or PAUSED from the
                            // service. Each of these counts as a change, so every sync while this
                            // playlist plays or is paused refreshes the list.
                            if (oursPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fn, CacheItem.CacheState.STREAMING);
                                        stateChanged = true;
                                    } else {
                                        cacheService.setStatus(fn, CacheItem.CacheState.PLAYING);
                                        stateChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fn, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fn = item.url;
                            if (cacheService.contains(fn)) {
                                CacheItem cacheItem = cacheService.getItem(fn);
                                // Check for files that have been deleted externally.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepExisting) {
                                        // The file is only looked at when existing files are kept.
                                        if (cacheService != null && fn != null && fn.length() > 0) {
                                            String filePath = cacheService.getFilePath(fn);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(fn, false);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never refreshes the list.
            boolean stateChanged = (Boolean) result;
            if (!isCancelled() && stateChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On return from the system write-settings screen, the method moves on to the storage
     * permission step if writing is now allowed and a request is pending; otherwise it clears the
     * request. canWriteSettings decides this, and resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackId != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackId);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands over the playlist and starts at its current index.
     * Pause and Stop send those actions. Previous and next go to the service when it holds this
     * playlist; otherwise they only move the playlist's selection and refresh the list. The repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent only when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getString(R.string.Podcast30205_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast30205");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                boolean shuffled = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL;
                if (shuffled) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // setRepeatMode keeps the current mode in the playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action, and the item id is the row position set by
     * onCreateItemContextMenu. Groups 1-3 set a sound after the permission steps, 4 shares, 6
     * shows track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes. Unknown groups and an item id of -1 go to super; the rest
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first. Without it the user is sent to
                        // the settings screen, and the storage step follows in onActivityResult.
                        boolean ok = canWriteSettings();
                        if (ok) {
                            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        boolean ok = canWriteSettings();
                        if (ok) {
                            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        boolean ok = canWriteSettings();
                        if (ok) {
                            requestStoragePermission(REQUEST_PERMISSION_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String nowPlayingStr = buildNowPlayingText(track);
                                if (nowPlayingStr.length() == 0) {
                                    // Falls back to this screen's name, found by activityIndex.
                                    nowPlayingStr = getString(R.string.listening_to, ActivityIds.getNameForId(this, activityIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingStr);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            // showDialog(DLG_PROGRESS) leads to onPrepareDialog, which starts the
                            // lookup for pendingTrackItem, so the item must be set before this
                            // call.
                            showDialog(DLG_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with an intent carrying the url
                                // and AUTOPLAY.
                                cacheService.download(track.url, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Podcast30205_activity_title);
                            Analytics.trackEvent("Podcast", "Play", "Podcast30205");
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(itemId);
                    eventName();
                    getString(R.string.Podcast30205_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast30205");
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    eventName();
                    getString(R.string.Podcast30205_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast30205");
                    break;
                }
                case 16: {
                    boolean ourPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ourPlaylist && playlist.isCurrentIndex(itemId)) {
                        ourPlaylist = true;
                    } else {
                        ourPlaylist = false;
                    }
                    if (ourPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                }
                case 17: {
                    boolean ourPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ourPlaylist && playlist.isCurrentIndex(itemId)) {
                        ourPlaylist = true;
                    } else {
                        ourPlaylist = false;
                    }
                    if (ourPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                }
                case 18: {
                    boolean ourPlaylist = false;
                    boolean reset = false;
                    if (audioService != null && playlist != null) {
                        ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (ourPlaylist && playlist.isCurrentIndex(itemId)) {
                            ourPlaylist = true;
                        } else {
                            ourPlaylist = false;
                        }
                        if (ourPlaylist) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            // Rewinding the playing row seeks the player to 0 and clears the saved
                            // position. For other rows only the saved position is cleared, keyed
                            // by playlist.getFileName.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getFileName(itemId), 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getFileName(itemId), 0);
                                reset = true;
                            }
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.url);
                            } else {
                                intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    rc = super.onContextItemSelected(item);
                    return rc;
            }
            rc = true;
        } else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    /**
     * Sets up the list, restores the saved fields, and then gets the playlist one of three ways.
     * If the manager is busy, the screen takes the manager's playlist. If the playlist is
     * expandable, the manager loads the file, and the result arrives through the receiver
     * registered in onStart. Otherwise the playlist is built from resource arrays here. It then
     * sets up the banner, the volume stream and the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        setUpActionBar(R.string.Podcast30205_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (activityIndex == -1) {
            activityIndex = ActivityIds.getActivityIndex(this);
        }
        boolean gotTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Podcast30205.SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(Podcast30205.LAST_BAD_7_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(Podcast30205.GETTING_TRACK_INFO_KEY);
            // True if a lookup was in progress or the dialog was open when the state was saved.
            gotTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(Podcast30205.TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(Podcast30205.TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(Podcast30205.TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(Podcast30205.TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(Podcast30205.TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(Podcast30205.TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(Podcast30205.TRACKINFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        pendingRefresh = false;

        // Unless the manager is loading or expanding the playlist, an expandable one is loaded from its file
        // in the background. A fixed one is built here from the resource arrays.
        if (!Podcast30205_PlaylistManager.isLoading(this)) {
            boolean canExpand = false;

            canExpand = Playlist.isExpandable(this, R.array.Podcast30205_track_types, R.array.Podcast30205_track_files);
            playlistExpandable = canExpand;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is sent instead when track info was
                // being shown or fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || gotTrackInfo) {
                    maxAge = 0;
                }
                // The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
                // playlistReceiver, which onStart registers after onCreate.
                intent = new Intent("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.action.LOAD", null, this, Podcast30205_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30205/podcast_playlist_327326_102374_30205";
                builder = builder.fromResources(this, R.array.Podcast30205_track_files, R.array.Podcast30205_track_titles, R.array.Podcast30205_track_descriptions, R.array.Podcast30205_track_types);
                builder.loadMode = Playlist.LoadMode.MANUAL;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev102374.app327326.Podcast30205_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Without saved state the expandable flags are computed here; with saved state the
            // restored values are kept.
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Podcast30205_track_types, R.array.Podcast30205_track_files);
                playlistExpandable = canExpand;
                needRefreshAction = playlistExpandable;
            }
            // The list shows the playlist the manager holds, since its result can arrive between
            // the old screen's receiver and this one's and be missed.
            playlist = Podcast30205_PlaylistManager.getPlaylist();
            updateAdapter();
            if (Podcast30205_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets up the ad banner in the content ad layout.
        LinearLayout lay = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.setupBanner(this, lay);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog. For the track-info dialog, both
     * OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * lookup, clears its fields and removes the dialog, but only while trackInfoTask is set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DLG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share item as an action and gives it an icon when shareMenuEnabled is set. The
     * refresh item is kept only when needRefreshAction is set, and then a deferred animation is
     * replayed. Finishing goes through super.createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and sets audioService to null, so callbacks that arrive late see no
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text and current url when the service
     * has a current track, otherwise from the playlist's current item, and otherwise from this
     * screen's name. Refresh saves the scroll position and expands the playlist. The shuffle items
     * change only the playlist's order. The repeat items call setRepeatMode without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                rc = true;
                break;
            }
            case R.id.share: {
                String nowPlayingStr = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String str = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                        nowPlayingStr = getString(R.string.listening_to, str);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (nowPlayingStr.length() > 0) {
                            nowPlayingStr += " ";
                        }
                        nowPlayingStr += current.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem track = playlist.getCurrentItem();
                            nowPlayingStr = buildNowPlayingText(track);
                        }
                    }
                }
                if (nowPlayingStr.length() == 0) {
                    nowPlayingStr = getString(R.string.listening_to, ActivityIds.getNameForId(this, activityIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingStr);
                startActivity(intent);
                rc = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                rc = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getString(R.string.Podcast30205_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30205");
                Analytics.trackManagerEvent("Podcast", "Refresh", null);
                rc = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    rc = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    rc = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // Opens the episode screen only when the service holds this playlist and an
                    // index is selected; otherwise a toast says there is no current track.
                    if (ourPlaylist && index != -1) {
                        intent = new Intent(this, Podcast30205_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(Podcast30205.EXTRA_TRACK_INDEX, index);
                        Podcast30205_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                rc = true;
                break;
            }
            default: {
            }
        }
        // Items not handled here, and shuffle or repeat items when there is no playlist, go to
        // super.
        return rc ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state that updateAdapter later restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Update the track info dialog right before it is displayed.
     * Hides the artist, album, year, SHOUTcast info, and description
     * areas if they have no text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACKINFO: {
                // The views are filled only while showingTrackInfo is true. After recreation, the
                // restored flag and strings refill the rebuilt view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so it runs after the dialog's views are laid out;
                                        // before layout the content height is not known and the
                                        // scroll would stay at the top.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Runs on every showDialog(DLG_PROGRESS). A live stream's status is fetched by url
            // unless that url is lastBadHtml, in which case empty info is shown at once. An asset
            // is read through openFd under the playlist folder, and any other item is loaded
            // remotely by url. Callback objects built with this activity receive the results.
            case DLG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadHtml(item.url)) {
                            pendingTrackItem = item;
                            // A failed fetch marks this uri as bad for later requests.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Podcast30205TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataListener infoTaskListener = new Podcast30205MetadataListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(infoTaskListener);
                            trackInfoTask = task;
                            try {
                                String fn = item.url;
                                String folder = playlist.folder;
                                // Example: folder "audio" and url "ep1.mp3" give "audio/ep1.mp3";
                                // with a null or empty folder the url is used alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fn : fn;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then clears the lookup and posts an
                                // error runnable.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast30205ErrorTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataLoader task = new RemoteMetadataLoader(infoTaskListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // The dialog is removed, and the failure told, through a post so that the
                    // removal runs after the current show has finished.
                    if (handler != null) {
                        // With no item to look up, an error runnable is posted through the
                        // handler.
                        handler.post(new Podcast30205UnableTrackInfoTask(this));
                    }
                    Analytics.trackManagerEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                // Nothing to do.
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (ourPlaylist && index != -1) {
                    enabled = true;
                }
                item.setVisible(enabled);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, the sound is set for the stored track id; a denial does nothing. The pending
     * request is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionTrackId = -1;
    }

    /**
     * Refreshes the banner only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that an instance is being retained; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state in case we're recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(Podcast30205.GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(Podcast30205.LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(Podcast30205.SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(Podcast30205.TRACKINFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(Podcast30205.TRACKINFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(Podcast30205.TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(Podcast30205.TRACKINFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(Podcast30205.TRACKINFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(Podcast30205.TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(Podcast30205.TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);


        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the play mode, binds both services, and registers four receivers. The null checks keep
     * each receiver from being registered twice. onStop undoes every bind and registration, so
     * broadcasts are handled only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        connectAudioService();
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            // Uses the same pending-flag guard as connectAudioService; cacheConnection finishes
            // the setup.
            bindService(new Intent("com.mivorio.dev102374.app327326.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED");
            filter2.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter2);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev102374.app327326.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it. It then cancels the
     * sync, unbinds the audio service, detaches the cache from the adapter before unbinding the
     * cache service, unregisters the receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before the screen leaves view, unless the manager is
        // saving or expanding it.
        if (playlistExpandable && !Podcast30205_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound as well, since bindService was already called
        // for it.
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheHelper) null);
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Overridden with an empty body, so nothing extra runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
