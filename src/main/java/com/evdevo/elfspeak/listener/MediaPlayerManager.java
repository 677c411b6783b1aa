/*
 * Wraps one MediaPlayer and one MediaRecorder. play releases any current player, prepares the new
 * one synchronously, starts it and posts a main-looper task that reports duration and position
 * every 500 ms; pause, stop, completion or error remove the task and resume reposts it. Completion
 * and error first run the internal cleanup and then the listeners set through the setters. status
 * is static, so every instance shares it. Recording writes 3GPP AMR-NB audio to the path given to
 * setRecordPath, which must be set before startRecording or clearRecords.
 */
package com.evdevo.elfspeak.listener;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evdevo.elfspeak.util.DirectoryUtil;

import java.io.IOException;

/**
 * Plays one audio file at a time, reporting its progress on the main looper, and records from the
 * microphone into the record path.
 */
public class MediaPlayerManager {
    /**
     * -1 when nothing plays, 1 while playing, 2 while paused.
     */
    public static int status = -1;
    private static final int PROGRESS_INTERVAL = 500;
    private final String logTag = "xxxxxx";
    /**
     * Bound to the main looper, so progress reports run there whichever thread calls play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaRecorder recorder;
    private String recordPath;
    private ProgressListener progressListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;

    public interface ProgressListener {
        void onProgress(int total, int position);
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (progressListener != null) {
                // player is read without a check, which relies on the task being posted only after
                // a successful start and removed before release.
                progressListener.onProgress(player.getDuration(), player.getCurrentPosition());
            }
            // The task reschedules itself, so a single post keeps reporting until removeCallbacks
            // runs.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public void setOnProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Read when playback ends, so it applies to the playback under way too.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Plays the file from the start, replacing what played before.
     */
    public void play(String path) {
        // The previous player and its progress task are released first, so two files never play at
        // once and old reports stop.
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Cleanup runs before the listener, so status is already -1 when the listener is
                // called; the player is not released here.
                endPlayback();
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                endPlayback();
                // With no error listener this returns false, and MediaPlayer then also calls the
                // completion listener.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(logTag, "play: " + path, e);
            stop();
            return;
        }
        player.start();
        // Set only after start succeeds, so pause and resume act only on a started player.
        status = 1;
        handler.post(progressTask);
    }

    public void pause() {
        // Pausing while nothing plays does nothing; resume likewise needs status 2.
        if (status == 1) {
            player.pause();
            status = 2;
            handler.removeCallbacks(progressTask);
        }
    }

    public void resume() {
        if (status == 2) {
            player.start();
            status = 1;
            handler.post(progressTask);
        }
    }

    public void stop() {
        // Works with or without a player: the task is removed and status reset either way.
        endPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void endPlayback() {
        handler.removeCallbacks(progressTask);
        status = -1;
    }

    public void setRecordPath(String path) {
        recordPath = path;
    }

    public void startRecording() {
        // Any recording under way is stopped and finalised first, so each start begins a fresh
        // recorder.
        stopRecording();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(recordPath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e(logTag, "startRecording: " + recordPath, e);
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops any recording and deletes what was recorded at the record path.
     */
    public void clearRecords() {
        stopRecording();
        // Only a regular file at the record path is deleted; a missing file is ignored.
        DirectoryUtil.deleteFile(recordPath);
    }
}
