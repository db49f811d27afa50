/*
 * Plays a video inside a RelativeLayout container and reports finish, progress in 25% steps,
 * errors and pause permission through a VideoEventListener. setupVideo computes a size that fits
 * the display in portrait orientation, rebuilds the TouchVideoView through fitToDisplay and
 * resetVideoView, and then sets the source. play() starts playback and posts progressPoller, which
 * reposts itself every second until finishPlayback removes it. The flags active, finishNotified
 * and suppressFinishCallback decide when onPlaybackFinished fires. videoView exists only after
 * fitToDisplay has run, so setupVideo must come before play.
 */
package com.oblario.brandboost.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import com.oblario.brandboost.util.BrandBoostLog;

public final class VideoOverlay implements TouchVideoView.TapListener {

    private static final String LOG_TAG =
            "com.oblario.brandboost__" + VideoOverlay.class.getSimpleName();

    private final Context context;
    private final RelativeLayout container;
    private TouchVideoView videoView;
    VideoEventListener listener;
    private int videoWidth;
    private int videoHeight;
    /**
     * Stays at -1 until setupVideo and becomes -2 after an error; the poller computes progress
     * only while this is positive, which also avoids dividing by zero.
     */
    private int durationMs = -1;
    /**
     * Highest percentage reported so far; starting at -1 lets the first 0% step be reported.
     */
    private int lastProgress = -1;

    private int layoutWidth = 100;
    private int layoutHeight = 100;

    private boolean finishNotified = false;
    private boolean active = false;
    /**
     * Set when playback is halted by stop(true), so updateFinished does not call
     * onPlaybackFinished; startPlayback clears it.
     */
    private boolean suppressFinishCallback = false;

    public VideoOverlay(Context context, RelativeLayout container,
                        VideoEventListener listener) {
        this.listener = listener;
        this.context = context;
        this.container = container;
    }

    private void resetVideoView() {
        BrandBoostLog.debug(LOG_TAG, "Resetting video overlay.");
        container.removeAllViews();
        // Each reset creates a new view, so the completion and error listeners below are attached
        // again, and any previously loaded source is dropped.
        videoView = new TouchVideoView(context, this);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                layoutWidth, layoutHeight);
        lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(videoView, lParams);

        if (active) { // mimick a finished video
            // If the discarded view was still active, this fires onPlaybackFinished, unless it was
            // already notified or suppressed.
            updateFinished(true);
        }
        setActive(false);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                BrandBoostLog.debug(LOG_TAG, "Video completion callback triggered");
                // stop(false) leaves suppressFinishCallback unset, so a natural completion does
                // reach onPlaybackFinished.
                stop(false);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                BrandBoostLog.error(LOG_TAG,
                        "Video onError triggered: " + what + ", " + extra);
                if (listener != null) {
                    listener.onPlaybackError(what);
                }

                // The halt suppresses the finish callback, so an error is reported only through
                // onPlaybackError, and -2 stops progress reporting; returning true marks the error
                // as handled, so the completion listener is not also invoked.
                stop(true);
                durationMs = -2;
                return true;
            }
        });

    }

    @Override
    public void onTap() {
        // video was tapped on and we're playing - pause
        if (listener != null && listener.isPauseAllowed()) {
            pausePlayback();
        }
    }

    public void setupVideo(String filename, int videoWidth, int videoHeight, int durationSeconds) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // This rebuilds videoView, so the source must be set afterwards on the new view.
        fitToDisplay();
        // The poller compares the duration against millisecond positions.
        durationMs = durationSeconds * 1000;
        BrandBoostLog.debug(LOG_TAG, "Setup: " + filename);
        // The match ignores case; any other string is passed as a file path.
        if (filename.toUpperCase().startsWith("HTTP://")) {
            videoView.setVideoURI(Uri.parse(filename));
        } else {
            videoView.setVideoPath(filename);
        }
    }

    public void fitToDisplay() {
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // The sides are swapped so the width is always the shorter screen side.
        if (screenWidth > screenHeight) {
            // swap dimensions...
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;

        }

        float factor = (float) videoWidth / (float) videoHeight;
        int width = screenWidth;
        int height = (int) ((float) width / factor);
        // Example: a 1080x1920 screen and a 480x960 video give a factor of 0.5 and a height of
        // 2160, which is over 1920, so the size becomes 960x1920.
        if (height > screenHeight) {
            height = screenHeight;
            width = (int) ((float) height * factor);

        }

        layoutWidth = width;
        layoutHeight = height;

        resetVideoView();
    }

    public void play() {
        startPlayback(false);
    }

    public void startPlayback(boolean resume) {
        if (resume) {
            BrandBoostLog.debug(LOG_TAG, "resuming video playback");
        } else {
            BrandBoostLog.debug(LOG_TAG, "starting video playback");

            // This branch runs only on a fresh start; with resume set to true, only the state
            // flags and the poller are re-armed, and the caller restarts the view.
            videoView.setLayoutSize(layoutWidth, layoutHeight);
            // Removing any pending poller first keeps a single polling chain before the post
            // below.
            videoView.removeCallbacks(progressPoller);
            MediaController controller = new MediaController(context);
            videoView.setMediaController(controller);
            // A controller is attached but kept hidden.
            controller.setVisibility(View.INVISIBLE);
            videoView.start();
        }

        setActive(true);
        // Clearing finishNotified lets the next finish trigger a new notification.
        updateFinished(false);
        suppressFinishCallback = false;
        videoView.post(progressPoller);
    }

    public void requestStop() {
        stop(true);
    }

    public void stop(boolean halt) {
        finishPlayback(halt, true);
    }

    /**
     * With updateFinishedState false, as in pausePlayback, finishNotified is left alone and no
     * finish callback fires.
     */
    private void finishPlayback(boolean halt, boolean updateFinishedState) {

        if (halt) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            if (updateFinishedState) {
                suppressFinishCallback = true;
            }
        }

        setActive(false);

        if (updateFinishedState) {
            updateFinished(true);
        }
        videoView.removeCallbacks(progressPoller);
    }


    public void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            // After pause(), isPlaying() is false, so this only marks the overlay inactive and
            // stops the poller, without calling stopPlayback.
            finishPlayback(true, false);
        }
    }

    public void resumePlayback() {
        if (!videoView.isPlaying()) {
            // The poller is re-armed first; resume() then seeks to the saved position and starts.
            startPlayback(true);
            videoView.resume();
        }
    }


    public boolean isActive() {
        return active;
    }

    private void updateFinished(boolean finished) {
        // Acts only on a change of state, so repeated finish calls notify at most once.
        if (this.finishNotified != finished) {
            this.finishNotified = finished;
            if (this.finishNotified && this.listener != null && !suppressFinishCallback) {
                listener.onPlaybackFinished();
            }
        }
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {

            if (durationMs > 0) {

                int position = videoView.getCurrentPosition();

                if (position > 0) {
                    BrandBoostLog.debug(LOG_TAG, "Video playback progress = " + position
                            + "(Duration: " + durationMs + "ms)");

                    // progress reported in 25% steps
                    int percent = (position * 4) / durationMs;
                    percent *= 25;

                    // Only increases are reported, so each step is sent once.
                    if (percent > lastProgress) {
                        lastProgress = percent;
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                    }
                }
            }

            // Reposting keeps polling even when there is no duration.
            videoView.postDelayed(progressPoller, 1000);
        }
    };

    public static interface VideoEventListener {

        public void onPlaybackFinished();

        public void onProgress(int percentComplete);

        public void onPlaybackError(int errorCode);

        public boolean isPauseAllowed();

    }
}
