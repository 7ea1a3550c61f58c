package com.mivorio.dev102374.app327326;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist}. Screens start it with the {@code audio.action.*} intents, bind it
 * for its state and share their Playlist with it; it reports through the {@code broadcast.*} intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /** State of the player; its name() travels in the STATE extra of the state broadcasts. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** What the service may do with the sound while another app holds the audio focus. */
    public enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /** Asks for the audio focus: requestFocus(stream) is true once the focus on that stream is granted. */
    final class AudioFocusHelper {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(AudioService.this, streamType, getFocusGain())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(AudioService.this);
        }
    }

    static final String PREFIX = "com.mivorio.dev102374.app327326.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final float DUCK_VOLUME = 0.2f;

    PlaybackState state = PlaybackState.Stopped;
    PlayerAdapter player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** The kind of screen that plays (2 podcasts, 3 radio), sent back in PLAYER_TYPE. */
    int playerType;
    /** Index of the loaded track in the playlist, -1 before the first. */
    int currentIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    private boolean autoPlay;
    private boolean useCache;
    private boolean resumeOnFocusGain;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    private AudioCacheService cacheService;
    private final RepeatingTask positionTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            int position = getCurrentPosition();
            broadcastPosition(position);
            onProgress(getNowPlayingText(), position);
        }
    });
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        positionTask.intervalMillis = 1000;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioFocusHelper = new AudioFocusHelper(audioManager);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        setUseCache(false);
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** The audio focus asked for: AudioManager.AUDIOFOCUS_GAIN, or a transient gain for short sounds. */
    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** Priority of the playback notification (NotificationCompat.PRIORITY_*). */
    int getPriority() {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * PLAY: plays the TRACK_INDEX track of the playlist (its current one when the index is missing or out of the
     * list), from SEEK_TO ms when given. The track already loaded is resumed, not loaded again.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        if (!playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1))
                && !playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (player != null && AudioItem.same(playlist.getCurrentItem(), currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
        } else {
            playCurrentTrack(Math.max(seekTo, 0));
        }
    }

    /** Loads the playlist's current track into a new player and prepares it; onPrepared starts it. */
    private void playCurrentTrack(int seekTo) {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        releasePlayer();
        boolean changed = currentIndex != playlist.getCurrentIndex() || !item.isSameAs(currentItem);
        currentIndex = playlist.getCurrentIndex();
        currentItem = item;
        if (changed) {
            Intent trackChanged = broadcast("TRACK_CHANGED");
            trackChanged.putExtra(EXTRA_TRACK_INDEX, currentIndex);
            sendBroadcast(trackChanged);
            onTrackChanged(item.title);
        }
        startPosition = seekTo;
        player = new PlayerAdapter(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? item.url : playlist.folder + "/" + item.url);
                player.setDataSource(fd);
                fd.close();
                streaming = false;
            } else if (item.isRemote() && isCachedFile(item.url)) {
                player.setDataSource(cacheService.getFilePath(item.url));
                streaming = false;
            } else {
                player.setDataSource(item.url);
                streaming = item.isRemote();
            }
            setState(PlaybackState.Preparing);
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(text);
            updateNotification(getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private boolean isCachedFile(String url) {
        return useCache && cacheService != null && cacheService.isCached(url)
                && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared or paused player at the volume the audio focus allows, from the start position. */
    void startPlayer() {
        requestAudioFocus();
        if (player != null) {
            player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1f);
            if (startPosition > 0) {
                player.seekTo(startPosition);
                startPosition = 0;
            }
            player.start();
            onPlayStarted();
        }
    }

    /** Asks for the audio focus unless the service holds it. */
    void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlayCompleted();
        // Radio lists (AUTOMATIC), lists handed over with autoPlay and repeating lists go on.
        boolean goOn = playlist != null && (autoPlay || playlist.loadMode == Playlist.LoadMode.AUTOMATIC
                || playlist.repeatMode != Playlist.RepeatMode.OFF);
        if (goOn && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            playCurrentTrack(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /** Reports the current track as failed and stops. */
    private void fail() {
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_message, getNowPlayingText()));
        sendBroadcast(error);
        stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (player != null) {
                player.setVolume(1f);
            }
            if (resumeOnFocusGain) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = AudioFocus.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            audioFocus = AudioFocus.NoFocusNoDuck;
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    /**
     * Pauses a playing track.
     *
     * @param stayPaused false when the track is to go on once the audio focus comes back
     */
    void pause(boolean stayPaused) {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            resumeOnFocusGain = !stayPaused;
            setState(PlaybackState.Paused);
            broadcastPosition(getCurrentPosition());
            onPlayPaused();
        }
    }

    private void resume() {
        resumeOnFocusGain = false;
        if (state == PlaybackState.Paused) {
            setState(PlaybackState.Playing);
            startPlayer();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /** Resumes a paused track; a CURRENT_ITEM extra limits it to that track. */
    void resumeIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
        if (item == null || item.isSameAs(currentItem)) {
            resume();
        }
    }

    /** Next track in the playlist's order. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
            playCurrentTrack(0);
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            playCurrentTrack(0);
        }
    }

    /** Back to the start of the track. */
    void rewind() {
        seekTo(0);
    }

    /** Plays the playlist's track whose location is the intent's data. */
    void loadUrl(Intent intent) {
        if (playlist != null && playlist.setCurrentIndex(playlist.indexOf(intent.getDataString()))) {
            playCurrentTrack(0);
        }
    }

    void stop() {
        releasePlayer();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocusNoDuck;
        setState(PlaybackState.Stopped);
        onPlayStopped();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, keeps the playlist's copy and, while it uses the cache, the cache state of its item in step,
     * and broadcasts STATE_CHANGED.
     */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (useCache && cacheService != null && newState != PlaybackState.Preparing && !TextUtils.isEmpty(currentItem.url)) {
            cacheService.setStatus(currentItem.url, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        if (newState == PlaybackState.Playing) {
            positionTask.start();
        } else {
            positionTask.stop();
        }
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(changed);
    }

    private void broadcastPosition(int position) {
        Intent changed = broadcast("POSITION_CHANGED");
        changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        changed.putExtra(PREFIX + "extra.FILE", currentItem.url);
        sendBroadcast(changed);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the text in the ongoing notification that keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setPriority(getPriority());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    // Extension points for subclasses; the service itself needs none of them.
    protected void onPlayStarted() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayCompleted() {
    }

    protected void onTrackChanged(String trackName) {
    }

    protected void onProgress(String trackName, long position) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the screen's list; the next PLAY picks its track by index in it. It asks for autoPlay anew. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        autoPlay = false;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return whether a track is loaded (preparing, playing or paused) */
    public boolean hasCurrentTrack() {
        return player != null;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /** @return whether the loaded track comes over the network */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** @return whether the loaded track is an asset, a local file or a file from the cache */
    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    /** @return the last loaded track, the empty item before the first */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the title of the loaded track (its location when untitled), or the no-track text */
    public String getNowPlayingText() {
        if (player == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** @return the position in ms, -1 when no track is loaded */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, 0 while unknown */
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /** Seeks the loaded track; a track still preparing starts there. */
    public void seekTo(int millis) {
        if (player != null && player.canPerform(PlayerAdapter.Operation.SEEK_TO)) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == PlaybackState.Preparing) {
            startPosition = millis;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** Play remote tracks from the AudioCacheService's files when it holds them. */
    public void setUseCache(boolean useCache) {
        if (useCache && !this.useCache) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        } else if (!useCache && this.useCache) {
            unbindService(cacheConnection);
            cacheService = null;
        }
        this.useCache = useCache;
    }

    /** Go on with the next track at the end of one, also in a list that does not (LoadMode.MANUAL). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
