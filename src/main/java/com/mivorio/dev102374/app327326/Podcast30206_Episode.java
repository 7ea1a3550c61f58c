/*
 * Shows one podcast episode from a playlist and controls its playback and download. Playback is
 * asked for by sending intents to AudioService. Downloads and per-episode status and position go
 * through AudioCacheService. The screen learns results from broadcasts sent by the audio service,
 * the cache service and a file downloader. The playlist, currentTrack and the two service
 * references are shared by every method and stay null or -1 until onStart and the service
 * connections fill them, so each use checks them first. onStart loads the playlist, binds both
 * services and registers the receivers. onStop saves the cache and undoes all of that, so each
 * visible period starts from scratch.
 */
package com.mivorio.dev102374.app327326;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for a single episode. Most view fields are looked up lazily and may stay null if the
 * layout lacks the id. The service fields become null again in onStop.
 */
public class Podcast30206_Episode extends MivorioActivity {
    /**
     * Shared by every instance and never changed here. When false, the download items are left out
     * of the context menu and hidden in the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper shared by all instances. shouldShowInterstitial asks it with the key "none".
     */
    private static MivorioActivity.ActivityHelper interstitialHelper = new MivorioActivity.ActivityHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheBound turns true only in the connection callback. cacheBindRequested turns true when
     * bindService is called, so onStart never binds twice while a connection is pending. onStop
     * clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The next visibility blinkRunnable gives the current-time text. It flips on each run.
     */
    private boolean blinkVisible;
    private int controlsColor;
    private Playlist playlist;
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Same pairing as the cache flags. audioBindRequested is also set by startAudioIntent, and
     * onStop clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * -1 until onCreate resolves it from the class name. showTrack uses it to name the analytics
     * category.
     */
    int activityId;
    /**
     * Index of the displayed episode in the playlist, or -1 when none is shown. Only showTrack
     * changes it, and only for an index whose item exists. onSaveInstanceState stores it under
     * "Track".
     */
    private int currentTrack;
    private boolean shareEnabled;
    /**
     * Starts as STREAM from the constructor. onStart replaces it with the preference value each
     * time, and the play button and the plain play context item pass it to startPlayback.
     */
    private PlayMode playMode;
    /**
     * Created in the constructor, so its runnables run on the thread that built the activity. Used
     * for the delayed status restore after a cached file is deleted.
     */
    private final Handler handler;
    /**
     * Tint for the buttons and time and status texts. applyAccentColor replaces it, except when -1
     * is passed and the theme has no toolbar_theme attribute.
     */
    private int themeColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Drives blinkRunnable while playback is paused. startBlink and stopBlink control it.
     */
    private RepeatingTask blinker;
    /**
     * Built in the constructor. syncProgress posts it on the seek bar, and it re-posts itself
     * every 1000 ms while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Prefers the cache's status for the file and uses the fallback when the cache is unbound or
     * reports NONE. For example, a track the cache marks DOWNLOADED shows DOWNLOADED while
     * playing. With the cache unbound, the lookup yields NONE, so the PLAYING fallback is shown.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = this.audioCacheService != null ?
                this.audioCacheService.getStatus(filename) :
                CacheItem.CacheState.NONE;

        return status == CacheItem.CacheState.NONE ? fallback : status;
    }

    /**
     * startService comes first so the audio service keeps running after this screen unbinds. If
     * not yet bound, it binds and leaves the UI sync to onServiceConnected. If already bound, no
     * connection callback will come, so the seek bar and buttons are synced here.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);

        if(!this.audioBound) {
            this.audioBindRequested = true;
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        } else {
            syncProgress();
        }
    }

    /**
     * Skips an id already in the menu, so an item added by the superclass or an earlier branch
     * never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    /**
     * Chooses how to start the shown track. Local files and assets play at once. A remote,
     * non-live track plays if cached, streams if the mode is STREAM, and otherwise is queued for
     * download. Nothing happens unless playlist.setCurrentIndex accepts currentTrack. A track that
     * is live, or that is none of local, asset or remote, matches no branch and sends no intent.
     */
    private void startPlayback(PlayMode playBehavior) {
        if((this.playlist != null) && this.playlist.setCurrentIndex(currentTrack)) {
            // The service gets this playlist before the intent arrives, so TRACK_INDEX refers to
            // these items. playerType 2 is the value AudioServiceReceiver requires before it
            // updates this screen.
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }

            AudioItem track = this.playlist.getItem(currentTrack);

            if(track != null) {
                if(!track.isLocalFile() && !track.isAsset()) {
                    if(!track.isLiveStream() && track.isRemote()) {
                        if(this.audioCacheService != null) {
                            if(this.audioCacheService.isCached(track.url)) {
                                // Every PLAY intent here carries the track index, player type 2
                                // and the seek bar position in milliseconds. The same position is
                                // stored in the cache so the episode resumes there when shown
                                // again.
                                Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", this.currentTrack);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", pos);
                                this.audioCacheService.setPosition(track.url, pos);
                                // The label stays STREAMING only when the service is already
                                // streaming this very URL. Otherwise the cached copy is reported
                                // as PLAYING.
                                if((this.audioService != null) && (showTrackIsCurrent(this.audioService.getCurrentItem().url))
                                        && this.audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                startAudioIntent(intent);
                            } else if(playBehavior == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", this.currentTrack);
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", pos);
                                this.audioCacheService.setPosition(track.url, pos);

                                if((this.audioService != null) && (showTrackIsCurrent(this.audioService.getCurrentItem().url))
                                        && this.audioService.isPlayingLocalFile()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }

                                startAudioIntent(intent);
                            } else if(this.canDownload(track.url)) {
                                String filename = track.url;

                                // An empty or null URL starts nothing and shows nothing.
                                if((filename != null) && filename.length() > 0) {
                                    if(AudioPrefs.isExternalStorageAvailable()) {
                                        // The position is saved before the download starts so
                                        // playback after the download can resume from it.
                                        this.audioCacheService.setPosition(track.url, getSeekPosition());
                                        boolean result = this.audioCacheService.download(filename, false, true);
                                        if(!result) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // A remote track needs the cache service to decide between playing,
                            // streaming and downloading. If the cache is unbound, the user only
                            // gets a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local file or asset: played directly, with no cache check. The position is
                    // stored only if the cache is bound.
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", this.currentTrack);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
                    int pos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", pos);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setPosition(track.url, pos);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioIntent(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the click on the whole buttons row at the
     * matching listener. A tap anywhere in the row then pauses while playing and plays otherwise.
     * Views not found yet are looked up on each call.
     */
    private void updateButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when no download is queued, running or finished and the cache is not playing the file.
     * Any other state allows one, such as NONE, STREAMING or PAUSED. Always false while the cache
     * service is unbound.
     */
    private boolean canDownload(String path) {
        if(this.audioCacheService != null) {
            CacheItem.CacheState status = this.audioCacheService.getStatus(path);
            return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                    (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
        }

        return false;
    }

    @Override
    protected void applyThemeColors(int primaryColor, int accentColor) {
        // A primary color of -1 leaves controlsColor and both header backgrounds unchanged. The
        // accent step below runs in every case.
        if(primaryColor != -1) {
            this.controlsColor = primaryColor;

            LinearLayout l = findViewById(R.id.music_controls);

            if (l != null) {
                l.setBackgroundColor(this.controlsColor);
            }

            l = findViewById(R.id.episode_header);

            if (l != null) {
                l.setBackgroundColor(this.controlsColor);
            }
        }

        applyAccentColor(accentColor);
    }

    /**
     * -1 takes the toolbar theme's foreground color. When the theme has no
     * toolbar_theme attribute, themeColor keeps its current value.
     */
    private void applyAccentColor(int accentColor) {
        if(accentColor == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if(id != 0) {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, id));
            }
        } else {
            this.themeColor = accentColor;
        }

        // SRC_IN replaces the icon's colors with themeColor while keeping its shape. Both buttons
        // and the five text views receive the same color.
        ImageView view = findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = findViewById(R.id.status_text);

        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = findViewById(R.id.track_text);

        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = findViewById(R.id.date_text);

        if (text != null) {
            text.setTextColor(this.themeColor);
        }
    }

    /**
     * True only while the file is QUEUED or DOWNLOADING. Always false while the cache is unbound.
     */
    private boolean isDownloading(String path) {
        boolean result = false;

        if(this.audioCacheService != null) {
            CacheItem.CacheState status = this.audioCacheService.getStatus(path);
            result = (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    /**
     * Fills every episode view for the item at index and makes it current. When the playlist is
     * null or getItem gives null, currentTrack and the views stay as they were.
     */
    private void showTrack(int index) {
        if(this.playlist != null) {
            //Confirm we have a track at this index
            AudioItem item = this.playlist.getItem(index);

            if(item != null) {
                this.currentTrack = index;

                String title = item.title;
                String episodeDate = "";
                String description = item.description;

                // A parsable date becomes a relative span measured against now with minute
                // resolution and abbreviated units, such as a short form of "3 days ago". An
                // unparsable date is shown as the raw string. An empty or null date hides the date
                // view.
                if((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();

                    if(date != null) {
                        episodeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        episodeDate = item.date;
                    }
                }

                TextView text = findViewById(R.id.title_text);
                if(text != null) {
                    text.setText(title);
                }

                text = findViewById(R.id.track_text);
                // The position text is 1-based. Index 0 in a playlist of 12 passes 1 and 12 to the
                // x_of_y format.
                if((this.currentTrack != -1) && (this.playlist != null)) {
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, this.playlist.size());
                    if(text != null) {
                        text.setText(trackText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = findViewById(R.id.date_text);
                if((episodeDate != null) && (episodeDate.length() > 0)) {
                    if(text != null) {
                        text.setText(episodeDate);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // A null description shows the no_description string. An empty one is shown as
                // empty text.
                text = findViewById(R.id.description_text);

                if(text != null) {
                    if(description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                // The artist heading, its divider line and the artist text are shown or hidden
                // together.
                text = findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                if(("".length() > 0) && (artistText != null)) {
                    if(text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    artistText.setText("");
                    artistText.setVisibility(View.VISIBLE);
                } else {
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The cache status and saved position are applied first. The service-state branch
                // further down can then overwrite both when the service is bound.
                updateCacheStatus(item.url);
                updateProgressFromCache(item.url);

                // The duration is in seconds and the seek bar works in milliseconds, so 1800 s
                // gives a max of 1,800,000. syncProgress later replaces this with the player's own
                // duration. A duration of 0 or less leaves the old total and max in place.
                if(item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if(getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                this.updatePlayMenuItem();
                this.updateDownloadMenuItems();

                // Same state handling as the STATE_CHANGED broadcast. Playing resumes progress
                // updates and stops the blink. Paused blinks the time. Stopped zeroes the bar.
                // Preparing shows "buffering" only for a remote track the cache does not hold.
                if(this.audioService != null) {
                    updateButtons(this.audioService.isPlaying());
                    AudioService.PlaybackState state = this.audioService.getPlaybackState();

                    if(state == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if(state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if(state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if(state == AudioService.PlaybackState.Preparing){
                        stopBlink();

                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(this.currentTrack);

                            if (track != null) {
                                if (track.isRemote() && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(track.url)))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                    }
                }

                // Logs one event per shown track, with the episode title as label. The category
                // names the activity resolved from activityId.
                String activityTitle = getString(R.string.Podcast30206_activity_title);
                String category = "Podcast (" + ActivityIds.getNameForId(this, this.activityId) + ")";
                String action = "Show Track";

                Analytics.trackEvent(category, action, title);
            }
        }
    }

    /**
     * True only for a non-empty name equal to the shown track's URL. Because getCurrentUrl gives
     * "" when nothing is shown, the length check keeps an empty name from matching.
     */
    private boolean showTrackIsCurrent(String filename) {
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUrl()));
    }

    /**
     * Writes free text, such as download progress or errors, into the status view. setStatusText
     * is the counterpart for cache states.
     */
    private void setStatusMessage(String message) {
        if(this.statusText == null) {
            this.statusText = findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private void updateCacheStatus(String filename) {
        if(this.audioCacheService != null) {
            CacheItem.CacheState status = this.audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Restores the last saved position for the file. A position of 0 or less leaves the bar and
     * time text as they are.
     */
    private void updateProgressFromCache(String filename) {
        if(this.audioCacheService != null) {
            int pos = this.audioCacheService.getPosition(filename);

            if(pos > 0) {
                if(getSeekBar() != null) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    /**
     * Looks the seek bar up once and keeps it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    private void setTotalTime(String text) {
        if(this.timeTotalText == null) {
            this.timeTotalText = findViewById(R.id.time_total);
        }

        if(this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(this.timeCurrentText == null) {
            this.timeCurrentText = findViewById(R.id.time_current);
        }

        if(this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * True when the service holds this screen's playlist, on any track.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.currentIndex == this.currentTrack;
    }

    /**
     * Pauses only when the service is on the shown track. Any other state sends nothing. PAUSED is
     * recorded in the cache before the PAUSE intent. Button and blink changes arrive later through
     * the STATE_CHANGED broadcast.
     */
    private void pausePlayback() {
        if((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                (this.audioService.currentIndex == this.currentTrack)) {

            if(this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the bar is missing, which starts playback from
     * the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Returns "" when there is no playlist or no track shown.
     */
    private String getCurrentUrl() {
        final AudioItem item = this.playlist != null ? this.playlist.getItem(currentTrack) : null;
        return item != null ? item.url : "";
    }

    /**
     * Plays with the preferred mode loaded in onStart and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            String activityTitle = getString(R.string.Podcast30206_activity_title);
            String category = "Podcast Episode";
            String action = "Play";
            String label = "Podcast30206";
            Analytics.trackEvent(category, action, label);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The go-to-current item should show when the service holds this playlist but the playlist's
     * current index differs from the shown track. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updatePlayMenuItem() {
        if(this.gotoCurrentMenuItem != null) {
            boolean visible = this.gotoCurrentMenuItem.isVisible();
            boolean testVisible = (this.audioService != null) && (this.currentTrack != -1) &&
                    (this.isPlaylistActive()) && ((this.playlist == null) ||
                    (this.playlist.getCurrentIndex() != this.currentTrack)) ? true : false;

            if(visible != testVisible) {
                this.gotoCurrentMenuItem.setVisible(testVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download-related items. Download shows for a remote, uncached track
     * that canDownload accepts. Cancel shows only while the status is exactly DOWNLOADING. Delete
     * shows for a remote, cached track. With the cache unbound or no playlist, all three are
     * hidden. Invalidating once at the end makes onPrepareOptionsMenu run, which applies its own
     * rules to the same items.
     */
    private void updateDownloadMenuItems() {
        boolean needToInvalidate = false;

        if((this.audioCacheService != null) && (this.playlist != null)) {
            String currentFileName = getCurrentUrl();

            AudioItem track = this.playlist.getItem(this.currentTrack);

            boolean allowDownload = (track != null) && track.isRemote() && (!this.audioCacheService.isCached(currentFileName));

            if(this.downloadMenuItem != null) {
                boolean visible = this.downloadMenuItem.isVisible();
                boolean testVisible = allowDownload && this.canDownload(currentFileName);

                if(visible != testVisible) {
                    this.downloadMenuItem.setVisible(testVisible);
                    needToInvalidate = true;
                }
            }

            if(this.cancelDownloadMenuItem != null) {
                boolean visible = this.cancelDownloadMenuItem.isVisible();
                boolean testVisible = allowDownload && ((this.audioCacheService != null) &&
                        (this.audioCacheService.getStatus(currentFileName) == CacheItem.CacheState.DOWNLOADING));

                if(visible != testVisible) {
                    this.cancelDownloadMenuItem.setVisible(testVisible);
                    needToInvalidate = true;
                }
            }

            if(this.deleteMenuItem != null) {
                boolean visible = this.deleteMenuItem.isVisible();
                boolean testVisible = (track != null) && track.isRemote() && (this.audioCacheService.isCached(getCurrentUrl()));

                if(visible != testVisible) {
                    this.deleteMenuItem.setVisible(testVisible);
                    needToInvalidate = true;
                }
            }
        } else {
            if(this.downloadMenuItem != null) {
                if(this.downloadMenuItem.isVisible()) {
                    this.downloadMenuItem.setVisible(false);
                    needToInvalidate = true;
                }
            }

            if(this.cancelDownloadMenuItem != null) {
                if(this.cancelDownloadMenuItem.isVisible()) {
                    this.cancelDownloadMenuItem.setVisible(false);
                    needToInvalidate = true;
                }
            }

            if(this.deleteMenuItem != null) {
                if(this.deleteMenuItem.isVisible()) {
                    this.deleteMenuItem.setVisible(false);
                    needToInvalidate = true;
                }
            }
        }

        if(needToInvalidate) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Zeroes the bar and time text. The total time and the bar's max are left alone.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar, times and buttons in line with the service. The bar is looked up again
     * on every call. With no seek bar or no bound service, nothing changes.
     */
    private void syncProgress() {
        this.seekBar = findViewById(R.id.seekbar);

        if((this.seekBar != null) && (this.audioService != null)) {
            boolean isCurrent = ((this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                    (this.audioService.currentIndex == this.currentTrack);

            // Live values are used only when the player is prepared and on the shown track. The
            // bar's max becomes the player's duration in milliseconds.
            if(this.audioService.isPrepared() && isCurrent) {
                this.seekBar.setMax(this.audioService.getDuration());
                int pos = this.audioService.getCurrentPosition();
                if(pos > 0) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();

                if(duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-per-second refresh only while playing. A paused player shows a
                // fixed position.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Otherwise the cache's saved position for the shown track is used. Without the
                // cache or the track, the bar goes to 0 and the time text stays unchanged.
                AudioItem current = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;
                int pos = -1;

                if((this.audioCacheService != null) && (current != null)) {
                    pos = this.audioCacheService.getPosition(current.url);

                    if(pos > 0) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // Handles drags by the user only. Progress set from code is ignored. The service seeks
            // only when it is on the shown track. The cache always stores the new position, so a
            // later play starts there through getSeekPosition.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && Podcast30206_Episode.this.audioService != null) {
                        boolean isCurrent = ((Podcast30206_Episode.this.playlist != null) && Podcast30206_Episode.this.playlist.isSamePlaylist(Podcast30206_Episode.this.audioService.getPlaylist())) &&
                                (Podcast30206_Episode.this.audioService.currentIndex == Podcast30206_Episode.this.currentTrack);

                        if(isCurrent) {
                            Podcast30206_Episode.this.audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if(Podcast30206_Episode.this.audioCacheService != null) {
                            Podcast30206_Episode.this.audioCacheService.setPosition(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //Not required
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //Not required
                }
            });

            // isCurrent is computed above, so buttons show pause only when the service plays this
            // very track.
            if((this.audioService.isPlaying()) && isCurrent) {
                updateButtons(true);
            } else {
                updateButtons(false);
            }
        }
    }

    /**
     * Starts the paused-time blink. There is no blinker check beyond null.
     */
    private void startBlink() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the time view to be known. Otherwise the blinker keeps running. After stopping, the
     * time is forced visible so it never stays hidden on an off phase.
     */
    private void stopBlink() {
        if((this.blinker != null) && (this.timeCurrentText != null)) {
            this.blinker.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY show an empty status. Any other state shows its display text.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if(this.statusText == null) {
            this.statusText = findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if((status != CacheItem.CacheState.STOPPED) && (status != CacheItem.CacheState.READY)) {
                this.statusText.setText(status.getDisplayText(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Each run shows or hides the current time and flips blinkVisible, so successive runs blink
     * it. Nothing happens before setCurrentTime has found the view.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if(timeCurrentText != null) {
                if(blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Applies audio service broadcasts to this screen. State changes apply only when they match
     * this player type and the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev102374.app327326.extra.CURRENT_ITEM");

                // An update applies only with player type 2, a current item in the extras, the
                // playlist's current index on the shown track, and that item the same as the
                // broadcast one.
                boolean shouldUpdate = (playerType == 2) &&
                        (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrack) &&
                        currentItem.isSameAs(playlist.getCurrentItem());

                if(shouldUpdate) {
                    // The state extra must be the exact name of a PlaybackState constant. Enum
                    // valueOf throws on null or unknown names.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateButtons(playbackState == AudioService.PlaybackState.Playing);

                    if(playbackState == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if(playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if(playbackState == AudioService.PlaybackState.Preparing){
                        stopBlink();

                        if(playlist != null) {
                            AudioItem track = playlist.getItem(currentTrack);

                            if (track != null) {
                                if (track.isRemote() && ((audioCacheService == null) || (!audioCacheService.isCached(track.url)))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                    }

                    // The go-to-current item is refreshed only when playback starts.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updatePlayMenuItem();
                    }
                } else {
                    resetProgress();
                    updateButtons(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds for a file. Only the shown track's position
                // updates the bar, and it is also saved to the cache.
                String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILE");
                if(showTrackIsCurrent(filename)) {
                    int pos = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setPosition(filename, pos);
                    }
                }
            } else if("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Not required
            } else if("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED".equals(action)) {
                // Shows the service's new track only when it differs from the displayed one. The
                // -1 default applies when the extra is missing.
                int trackIndex = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", -1);
                if(trackIndex != currentTrack) {
                    showTrack(trackIndex);
                }
            } else if("com.mivorio.dev102374.app327326.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if(audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows the file downloader's progress, cancellation and errors for the shown track.
     * Broadcasts for other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev102374.app327326.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev102374.app327326.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows done-of-total and the bar's max and
                    // progress both go through toKilobytes. The bar hides once progress reaches
                    // max. An unknown total of 0 gives only a byte count and leaves the bar alone.
                    if(totalBytes > 0) {
                        String message = TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);

                        if(downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    setStatusText(CacheItem.CacheState.CANCELLED);

                    if(downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }

                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");

                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    // A non-empty message from the downloader is shown inside the error_message
                    // format. Otherwise the plain ERROR state text is used.
                    String message = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                    if((message != null) && (message.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    if(downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }

                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Follows the cache service for the shown track. It refreshes menus, hides the download bar
     * and starts playback after a download when asked.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
                // Only the loading of this screen's own cache file refreshes the menu. The file
                // name matches the one given to switchCache and saveCache.
                if((filename != null) && (filename.equals("Podcast30206_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");

                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    if(downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }

                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();

                    // AUTOPLAY picks between playing the new download at once and only marking it
                    // DOWNLOADED. The extra defaults to false.
                    boolean shouldPlay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);

                    if(shouldPlay) {
                        Intent serviceIntent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);

                        if((from_Uri != null) && (audioCacheService != null) && (playlist != null)) {
                            // The position is -1 when the audio service is not on this track. In
                            // that case only the status is stored and the saved position is kept.
                            int pos = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;

                            if(pos != -1) {
                                audioCacheService.setPositionStatus(from_Uri, pos, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(from_Uri, CacheItem.CacheState.PLAYING);
                            }
                        }

                        // This PLAY intent has no SEEK_TO extra, unlike those built by
                        // startPlayback.
                        serviceIntent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", Podcast30206_Episode.this.currentTrack);
                        serviceIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);

                        startAudioIntent(serviceIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        if((from_Uri != null) && (audioCacheService != null) && (playlist != null)) {
                            int pos = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;

                            if(pos != -1) {
                                audioCacheService.setPositionStatus(from_Uri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(from_Uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    // The "deleted" text is shown first and replaced 4500 ms later by the real
                    // state. For example, a paused service then shows PAUSED, and an idle one
                    // shows whatever the cache now reports.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if(handler != null) {
                        // The delayed task reads the fields when it runs, so a service unbound in
                        // between falls back to the cache status.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if(audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                } else {
                                    if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast30206_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");

                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR".equals(action)) {
                String from_Uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");

                if((from_Uri != null) && (from_Uri.length() > 0) && (from_Uri.equals(getCurrentUrl()))) {
                    String message = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                    if((message != null) && (message.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILE");

                if((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUrl()))) {
                    String status = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATUS");

                    if(status != null) {
                        // The status extra must be a CacheState constant name. A null extra is
                        // skipped, and other names make valueOf throw.
                        CacheItem.CacheState statusEnum = CacheItem.CacheState.valueOf(status);
                        setStatusText(statusEnum);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Links this screen to the audio service and settles whose playlist the service uses.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. If it yields null, the
            // screen stays unbound and nothing else runs.
            AudioServiceBinder binder = (AudioServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            if(audioService != null) {
                audioBound = true;
                // Episodes the cache holds play from its files.
                audioService.setUseCache(true);
                syncProgress();

                // Playlist rules. An empty service takes this playlist. The same playlist makes
                // this screen use the service's instance, so its current index follows the player.
                // A different playlist is replaced only when it is not preparing, playing or
                // paused, so other playback keeps going.
                Playlist active = audioService.getPlaylist();

                if(playlist != null) {
                    if((active == null) || (active.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if(playlist.isSamePlaylist(active)) {
                        playlist = active;
                    } else if(active.playbackState != AudioService.PlaybackState.Preparing &&
                            active.playbackState != AudioService.PlaybackState.Playing &&
                            active.playbackState != AudioService.PlaybackState.Paused){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                    // Restarts the paused blink when the service is paused on this very item.
                    // onStop ends the blink when the screen goes away.
                    if((audioService != null) && (playlist.getCurrentIndex() == currentTrack) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
                            startBlink();
                        }
                    }
                } else {
                    // Without its own playlist, the screen adopts the service's playlist of player
                    // type 2 when it belongs to this activity. It matches by class name or by id
                    // inside the class name, then shows the service's current track.
                    active = audioService.getPlaylist();

                    if((active != null) && (active.size() > 0)) {
                        int playerType = audioService.getPlayerType();

                        if (playerType == 2) {
                            String className = Podcast30206_Episode.this.getClass().getName();

                            if ((className.equals(active.activityClassName)) || (className.contains(active.id))) {
                                Podcast30206_Episode.this.playlist = active;
                                showTrack(Podcast30206_Episode.this.playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // An unexpected disconnect clears the reference. audioBindRequested stays set, so
            // onStart will not bind again until onStop resets it.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache binder has the same shape as the audio one. cacheBound is set even when
            // the reference yields null.
            AudioServiceBinder binder = (AudioServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null) {
                // This screen's cache file is selected before any status or position lookup, so
                // the lookups read episodes from this podcast.
                audioCacheService.switchCache("Podcast30206_cache.dat");

                if(playlist != null) {
                    AudioItem track = playlist.getItem(Podcast30206_Episode.this.currentTrack);

                    if(track != null) {
                        updateCacheStatus(track.url);

                        boolean trackIsPlaying = false;

                        // When the service is on this track, its live position wins through
                        // syncProgress. Only otherwise is the saved cache position restored.
                        if(audioService != null) {
                            trackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (audioService.currentIndex == Podcast30206_Episode.this.currentTrack);
                            if(!trackIsPlaying) {
                                updateProgressFromCache(track.url);
                            }
                        } else {
                            updateProgressFromCache(track.url);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast30206_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        // The activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    protected boolean shouldShowInterstitial() {
        // The helper decides whether an interstitial is shown, using the key "none".
        return interstitialHelper.isEnabled(this, "none");
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Fields are set here, before onCreate. The listeners, blinker and progress runnable exist
     * before any view is bound to them.
     */
    public Podcast30206_Episode() {
        activityId = -1;
        currentTrack = -1;
        playMode = PlayMode.STREAM;
        // Initial tint until applyAccentColor runs in onCreate.
        themeColor = -536870913;

        this.handler = new Handler();
        shareEnabled = true;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();

        this.blinker = new RepeatingTask(this.blinkRunnable);

        // Updates the bar only when the service is playing or paused on the shown track. It
        // re-posts itself only while playing, so a pause ends the chain after one last update.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // seekBar is cleared in onStop, so a pending run after the screen stops does
                // nothing.
                if((seekBar != null) && (audioService != null) &&
                        ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.currentIndex == currentTrack);

                    if (isCurrent) {
                        int pos = audioService.getCurrentPosition();

                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Unknown ids go to the superclass and its result is returned. Every handled id returns
        // true.
        boolean result = true;
        String category = "Podcast Episode";
        String action;
        String label;

        // Context menu item ids are the ones added in onCreateContextMenu
        switch(item.getItemId()) {
            // Plays with the preferred mode. Id 14 below forces streaming instead.
            case 15: {
                startPlayback(this.playMode);
                getString(R.string.Podcast30206_activity_title);
                action = "Play";
                label = "Podcast30206";
                Analytics.trackEvent(category, action, label);
                break;
            }
            // Download only. A bound cache is called directly. Otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the cache service.
            case 12:
            {
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                break;
            }
            // Cancelling needs the bound cache. With it unbound, nothing happens.
            case 13:
            {
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUrl());
                }

                break;
            }
            case 16: {
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }

                break;
            }
            // Stop is sent whenever the service holds this playlist, even on another track.
            case 17: {
                if(isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                break;
            }
            // Rewinds the service and clears the saved position of the playlist's current item,
            // which is the one the service plays. The shown bar resets only when that item is the
            // shown track.
            case 18: {
                if(isPlaylistActive()) {
                    audioService.seekTo(0);

                    if(audioCacheService != null) {
                        if(playlist != null) {
                            AudioItem track = playlist.getCurrentItem();

                            if(track != null) {
                                audioCacheService.setPosition(track.url, 0);
                            }
                        }
                    }

                    if((getSeekBar() != null) && (isCurrentTrackActive())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            }
            // Deletes the cached file directly, or through a DELETE intent while the cache is
            // unbound. The result arrives as a DELETED broadcast.
            case 19:
            {
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
                    this.startService(intent);
                }

                break;
            }
            case 14: {
                startPlayback(PlayMode.STREAM);
                getString(R.string.Podcast30206_activity_title);
                action = "Play";
                label = "Podcast30206";
                Analytics.trackEvent(category, action, label);
                break;
            }
            // Download and then play. It uses the same third argument, or the AUTOPLAY extra set
            // to true, and logs a Play event.
            case 11:
            {
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                getString(R.string.Podcast30206_activity_title);
                action = "Play";
                label = "Podcast30206";
                Analytics.trackEvent(category, action, label);
                break;
            }
            default: result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setUpActionBar(R.string.Podcast30206_activity_title);

        // Long-pressing either button or the buttons row opens the episode context menu.
        this.playButton = findViewById(R.id.play);

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }

        this.pauseButton = findViewById(R.id.pause);

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        this.buttonsView = findViewById(R.id.buttons);

        if(this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // -1 means not yet resolved, so the id is looked up once from this podcast's class name.
        if(this.activityId == -1) {
            this.activityId = ActivityIds.getIdForClass(this, "com.mivorio.dev102374.app327326.Podcast30206");
        }

        // The restored track index is kept in currentTrack. onStart shows it once the playlist has
        // been loaded.
        if(savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");

            if(this.playlist != null) {
                if(currentTrack != -1) {
                    showTrack(currentTrack);
                }
            }
        }

        if((this.playlist != null) && this.currentTrack == -1) {
            Intent intent = getIntent();

            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast30206_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdBanner.setupBanner(this, layout);
        // The volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the accent follow the toolbar theme's foreground color.
        this.applyAccentColor(-1);
    }

    /**
     * Items are added only when both the cache service and the playlist are present. A remote,
     * uncached track gets the download, cancel, stream, pause and stop items. Any other track gets
     * play, pause and stop. Rewind and delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if((this.audioCacheService != null) && (this.playlist != null)) {
                AudioItem track = this.playlist.getItem(this.currentTrack);
                boolean allowDownload = (track != null) && (track.isRemote()) &&
                        (!this.audioCacheService.isCached(getCurrentUrl()));

                if (allowDownload) {
                    // Download items need the static switch on and a state canDownload accepts.
                    // Cancel appears while the file is queued or downloading.
                    if (downloadEnabled && canDownload(getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean allowStream = false;
                    String filename = getCurrentUrl();

                    //Is there no ongoing event associated with this track?
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState status = this.audioCacheService.getStatus(filename);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused. A QUEUED file still allows it.
                        allowStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) &&
                                (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) &&
                                (status != CacheItem.CacheState.PAUSED);
                    }

                    if (allowStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if(this.audioService != null) {
                        if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only when the shown bar has moved past 0 ms.
                if((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file, local or remote.
                if(this.audioCacheService.isCached(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so later visibility updates can change them without rebuilding the
        // menu.
        this.gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        if(this.shareEnabled) {
            android.view.MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the share item is removed rather than hidden.
            menu.removeItem(R.id.share);
        }

        // The inflater and menu go to the superclass, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused activity takes the new intent and the manager's current playlist. A missing
        // TRACK_INDEX keeps the shown track.
        if(intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast30206_PlaylistManager.getCurrentPlaylist();

            if(playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if(index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                break;
            }
            case R.id.download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                break;
            }
            case R.id.cancel_download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUrl());
                }

                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    int trackIndex = this.playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, which is reported with a toast.
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same as rewind in the context menu.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();

                            if (track != null) {
                                audioCacheService.setPosition(track.url, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && (this.isCurrentTrackActive())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.delete: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
                    this.startService(intent);
                }
                break;
            }
            case R.id.share:
            {
                // The share line is "title (artist, album, date) url", with only the parts
                // present. For example, artist "Host", no album and a parsable date give "Title
                // (Host, date) url". An unparsable date is left out. Without a playlist, the
                // activity title is shared instead.
                String shareText = "";
                String title = getTitle().toString();

                if(playlist != null) {
                    AudioItem track = playlist.getItem(this.currentTrack);

                    if(track != null) {
                        String name = track.title;
                        String subtitle = track.artist;
                        String detail = track.album;
                        String dateText = track.date;

                        boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                        boolean hasDetail = (detail != null) && (detail.length() > 0);
                        boolean hasDate = (dateText != null) && (dateText.length() > 0);

                        if(hasSubtitle || hasDetail || hasDate) {
                            name += " (";

                            if(hasSubtitle) {
                                name += subtitle;

                                if(hasDetail) {
                                    name += ", " + detail;
                                }

                                if(hasDate) {
                                    Date date = DateParser.parse(dateText);

                                    if(date != null) {
                                        name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDetail) {
                                name += detail;

                                if(hasDate) {
                                    Date date = DateParser.parse(dateText);

                                    if(date != null) {
                                        name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(dateText);

                                if(date != null) {
                                    name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            name += ")";
                        }

                        shareText = name + " " + track.url;
                    }
                } else {
                    shareText = title;
                }

                // A plain-text send intent wrapped in the listening_to string.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareText));
                startActivity(intent);

                break;
            }
            default: result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Menu visibility is recomputed on every display. Go-to-current shows when the service holds
     * this playlist and its current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        if(this.gotoCurrentMenuItem != null) {
            if((this.playlist != null) && (this.audioService != null)) {
                boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackIndex = this.playlist.getCurrentIndex();

                if(active && trackIndex != -1 && trackIndex != this.currentTrack) {
                    this.gotoCurrentMenuItem.setVisible(true);
                } else {
                    this.gotoCurrentMenuItem.setVisible(false);
                }
            } else {
                this.gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Download items also need the static switch. Here, cancel uses isDownloading, which
        // covers QUEUED as well as DOWNLOADING.
        if (downloadEnabled && (this.audioCacheService != null) && (this.playlist != null)) {
            String currentFileName = getCurrentUrl();

            AudioItem track = this.playlist.getItem(this.currentTrack);

            boolean allowDownload = (track != null) && track.isRemote() && (!this.audioCacheService.isCached(currentFileName));

            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(allowDownload && this.canDownload(currentFileName));
            }

            if (this.cancelDownloadMenuItem != null) {
                this.cancelDownloadMenuItem.setVisible(allowDownload && isDownloading(currentFileName));
            }

            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible((track != null) && track.isRemote() && this.audioCacheService.isCached(getCurrentUrl()));
            }
        } else {
            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(false);
            }

            if (this.cancelDownloadMenuItem != null) {
                this.cancelDownloadMenuItem.setVisible(false);
            }

            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The index is read back in onCreate. -1 is stored when nothing is shown.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the manager the first time, or after it was never set.
        if(this.playlist == null) {
            this.playlist = Podcast30206_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast30206_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            // A known track is re-shown, for example after a restart. Otherwise the launching
            // intent's TRACK_INDEX is used when given.
            if(currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();

                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if(index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a preference change takes effect when the user returns.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor pending. The START action carries player type 2.
        // BIND_AUTO_CREATE creates the service if needed.
        if(!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev102374.app327326.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are null after onStop, so each start registers a fresh set. The same is done
        // for all three.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev102374.app327326.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            // DOWNLOADED is in this filter, but FileDownloaderReceiver acts only on PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();

            if (this.fileDownloaderReceiver != null) {
                registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if(this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Before the audio service connects, this only re-finds the seek bar. onServiceConnected
        // runs the full sync.
        syncProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache state to this podcast's file, directly or through a SAVE_CACHE intent
        // when unbound.
        if(audioCacheService != null) {
            audioCacheService.saveCache("Podcast30206_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", "Podcast30206_cache.dat");
            startService(intent);
        }

        // Clearing the requested flag lets the next onStart bind again. The started service itself
        // keeps running. A bind still waiting for its connection is undone too.
        if(this.audioBound || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.audioCacheReceiver != null) {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // The paused-time blink stops with the screen; onServiceConnected starts it again after a
        // restart while the service is still paused on this track.
        stopBlink();

        // The cached view references are dropped, so the next lookups find the views again.
        this.statusText = null;
        this.seekBar = null;
    }
}
