/*
 * A VideoView that ignores the parent's measure specs and always measures to the size given to
 * setLayoutSize (100x100 until then). It passes touches to a TapListener at most once in each
 * 3-second window. pause() records the playback position, and resume() seeks back to it and
 * restarts.
 */
package com.oblario.brandboost.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView with a fixed measured size that reports taps to a listener and
 * restores its position on resume.
 */
public final class TouchVideoView extends VideoView {

    /**
     * Playback position in milliseconds, captured by pause() and used by resume().
     */
    private int savedPosition;

    private TapListener tapListener;

    private int layoutWidth = 100;
    private int layoutHeight = 100;
    /**
     * Set by the first touch event of any action type and cleared 3000 ms later by the posted
     * runnable. Both run on the view's UI thread.
     */
    private boolean touchLocked = false;

    public TouchVideoView(Context context, TapListener tapListener) {
        super(context);
        this.tapListener = tapListener;

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ignore further taps for 3 seconds after one is reported
                if (!touchLocked) {
                    touchLocked = true;
                    TouchVideoView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchLocked = false;
                        }
                    }, 3000);

                    if (TouchVideoView.this.tapListener != null) {
                        TouchVideoView.this.tapListener.onTap();
                    }

                }
                // Every touch event is consumed, including the ones ignored while locked.
                return true;
            }
        });
        setClickable(true);

    }


    public void setLayoutSize(int width, int height) {

        layoutWidth = width;
        layoutHeight = height;

        // requestLayout makes onMeasure run again with the new size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    @Override
    public void pause() {
        savedPosition = getCurrentPosition();
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        // The saved position is applied only after super.resume(); start() then restarts from that
        // point.
        seekTo(savedPosition);
        super.start();
    }

    public static interface TapListener {
        public void onTap();
    }
}
