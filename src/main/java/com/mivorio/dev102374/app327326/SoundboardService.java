/*
 * Runs soundboard audio playback as a service, building on AudioService for the player, the state
 * and the notification. onStartCommand matches the action string of each incoming intent and calls
 * the matching playback method. The action getters return those same strings, so both sides must
 * stay identical. Playing a sound while one is already playing rewinds to the start before
 * playback continues, and audio focus is requested as a transient gain. The playback event hooks
 * are left empty.
 */
package com.mivorio.dev102374.app327326;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService {
    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    final void startPlayback(Intent intent) {
        // Rewinding happens only in the Playing state with a player that reports seek support; in
        // every case the parent startPlayback still runs.
        if (state == PlaybackState.Playing && player != null && player.canPerform(PlayerAdapter.Operation.SEEK_TO)) {
            // already playing: rewind to the start
            player.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    final void requestAudioFocus() {
        // Focus is only ever raised to Focused here, never lowered, and only when audioFocusHelper is
        // non-null and grants it for STREAM_MUSIC.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state and the notification are updated before startPlayer(), so the notification
        // shows the now-playing text followed by the playing label in parentheses.
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() +
                " (" +
                getString(R.string.audio_notification_playing) +
                ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app327326.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev102374.app327326.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * This must match the PLAY string tested in onStartCommand.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev102374.app327326.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev102374.app327326.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev102374.app327326.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev102374.app327326.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev102374.app327326.soundboard.action.REWIND";
    }

    @Override
    final int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    protected final void onPlayPaused() {

    }

    @Override
    protected final void onPlayCompleted() {

    }

    @Override
    protected final void onTrackChanged(String trackName) {
    }

    @Override
    protected final void onProgress(String trackName, long position) {
    }
}
