/*
 * Wraps one MediaPlayer for AudioService and mirrors the player's lifecycle in a private state.
 * The state is moved by each call that goes through and by the player's prepared, completion and
 * error callbacks. Most calls check canPerform first and are dropped without effect when the state
 * forbids them, so callers need no checks of their own. The expected order is setDataSource,
 * prepareAsync, then start, pause and seekTo; release ends the player.
 */
package com.mivorio.dev102374.app327326;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so that only the calls the state allows reach
 * the player; any other call is ignored.
 */
public class PlayerAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum Operation {
        SET_DATA_SOURCE, PREPARE, START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION
    }

    private enum State {
        Idle, Initialized, Preparing, Prepared, Started, Paused, Completed, Error, End
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    /**
     * No method returns the state to Idle, so a data source can be set only once per adapter.
     */
    private State state = State.Idle;

    PlayerAdapter(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        // The adapter takes the callbacks itself so that its state is updated before AudioService
        // is told.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public boolean canPerform(Operation operation) {
        switch (operation) {
            case SET_DATA_SOURCE:
                return state == State.Idle;
            case PREPARE:
                return state == State.Initialized;
            case START:
                // Completed is accepted, so playing again after the end works without preparing
                // again.
                return state == State.Prepared || state == State.Paused || state == State.Completed;
            case PAUSE:
                return state == State.Started;
            case SEEK_TO:
            case GET_DURATION:
                return state == State.Prepared || state == State.Started || state == State.Paused
                        || state == State.Completed;
            default: // GET_POSITION
                // Allowed in every state but Error and End, including Idle and Preparing.
                return state != State.Error && state != State.End;
        }
    }

    /** Prepared, playing, paused or played to the end: position and duration are valid. */
    public boolean isPrepared() {
        return canPerform(Operation.SEEK_TO);
    }

    public void setDataSource(String path) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(path);
            // The state moves only after setDataSource returns, so an IOException leaves it Idle
            // for another try.
            state = State.Initialized;
        }
    }

    public void setDataSource(AssetFileDescriptor fd) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            state = State.Initialized;
        }
    }

    public void prepareAsync() {
        if (canPerform(Operation.PREPARE)) {
            // Set before the call, so a second prepareAsync is refused until onPrepared moves the
            // state on.
            state = State.Preparing;
            mediaPlayer.prepareAsync();
        }
    }

    public void start() {
        if (canPerform(Operation.START)) {
            mediaPlayer.start();
            state = State.Started;
        }
    }

    public void pause() {
        if (canPerform(Operation.PAUSE)) {
            mediaPlayer.pause();
            state = State.Paused;
        }
    }

    public void seekTo(int millis) {
        if (canPerform(Operation.SEEK_TO)) {
            // Seeking keeps the current state.
            mediaPlayer.seekTo(millis);
        }
    }

    public void setVolume(float volume) {
        // Allowed in any live state, Idle included.
        if (state != State.Error && state != State.End) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** The position in milliseconds, or -1 when the player has none. */
    public int getCurrentPosition() {
        return canPerform(Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or 0 while it is not known. */
    public int getDuration() {
        // A negative duration reported by the player becomes 0.
        return canPerform(Operation.GET_DURATION) ? Math.max(mediaPlayer.getDuration(), 0) : 0;
    }

    public void release() {
        // Guarded so that a second release does nothing.
        if (state != State.End) {
            mediaPlayer.release();
            state = State.End;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the service is told, so the service can call start from its onPrepared.
        state = State.Prepared;
        service.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.Completed;
        service.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.Error;
        // The service's answer is passed back to MediaPlayer; the state stays Error, which blocks
        // every call except release.
        return service.onError(mp, what, extra);
    }
}
