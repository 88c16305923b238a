/*
 * Drives the UnlockView shimmer with a Runnable that reposts itself on the Handler of the thread
 * that created the controller, serving one view at a time.
 */
package com.zenvavio.workspace.helper;

import android.os.Handler;

import com.zenvavio.workspace.ui.UnlockView;

/**
 * Runs the shimmer of the slide-to-unlock text: moves it a step every frame, across the text in
 * two seconds, and again from the start.
 */
public class ShimmerController implements Runnable {
    private static final long FRAME_DELAY = 20L;
    /**
     * 20 / 2000 = 0.01 per frame, so 100 frames of 20 ms each carry the offset from 0 to 1.
     */
    private static final float STEP = FRAME_DELAY / 2000.0f;
    private final Handler handler = new Handler();
    private UnlockView view;
    private float offset;

    public void start(UnlockView view) {
        // Pending runs are removed first, so a restart never leaves two loops running at double
        // speed.
        release();
        this.view = view;
        offset = 0.0f;
        handler.post(this);
    }

    public void stop(UnlockView view) {
        release();
        view.setShimmerOffset(0.0f);
    }

    public void release() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Once the offset reaches 1, the next frame wraps it to 0.
        offset = offset >= 1.0f ? 0.0f : offset + STEP;
        view.setShimmerOffset(offset);
        handler.postDelayed(this, FRAME_DELAY);
    }
}
