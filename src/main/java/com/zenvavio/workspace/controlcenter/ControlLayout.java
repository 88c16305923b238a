/*
 * Implements a touch-driven vertical slide panel: an offset from 0 to 1 maps to a downward
 * translation of the whole layout. Every move goes to the registered SlideListeners through
 * onSlide and every state change through onStateChanged. A touch that lands on the handle records
 * where it started, each move turns finger travel into an offset, and the release snaps the panel
 * through setSlideState.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding control panel. Its first child is the handle: dragging it moves the panel between
 * closed (only the handle shows, offset 0) and open (offset 1). On release the panel settles
 * open or closed, whichever is nearer.
 */
public class ControlLayout extends LinearLayout {
    private final List<SlideListener> slideListeners = new ArrayList<>();
    /**
     * The panel starts collapsed at offset 0, so the first layout pushes it down by the full slide
     * range.
     */
    private SlideState slideState = SlideState.COLLAPSED;
    private float slideOffset;
    private float downY;
    private float downOffset;

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlideListener(SlideListener listener) {
        slideListeners.add(listener);
    }

    public float getSlideOffset() {
        return slideOffset;
    }

    /** EXPANDED opens the panel and COLLAPSED closes it. */
    public void setSlideState(SlideState state) {
        // DRAGGING only records the state and notifies the listeners, leaving the offset to the
        // touch moves; for the other states the listeners get onSlide from moveTo before
        // onStateChanged.
        if (state != SlideState.DRAGGING) {
            moveTo(state == SlideState.EXPANDED ? 1.0f : 0.0f);
        }
        slideState = state;
        for (SlideListener listener : slideListeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The translation is reapplied after each layout because slideRange depends on the
        // measured heights; with height 800, a 100-pixel handle and offset 0, the panel moves 700
        // pixels down.
        setTranslationY((1.0f - slideOffset) * slideRange());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch below the handle is refused, so this view receives none of the rest of
                // that gesture.
                if (event.getY() > getChildAt(0).getBottom()) {
                    return false;
                }
                downY = event.getRawY();
                downOffset = slideOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (slideRange() > 0) {
                    // Only the first move of a gesture switches to DRAGGING, so the listeners see
                    // one DRAGGING per drag.
                    if (slideState != SlideState.DRAGGING) {
                        setSlideState(SlideState.DRAGGING);
                    }
                    // Upward travel raises the offset. With a range of 700 and the panel closed,
                    // moving up 350 pixels gives 0 + 350 / 700 = 0.5, and the result is then
                    // clamped to 0..1.
                    float offset = downOffset + (downY - event.getRawY()) / slideRange();
                    moveTo(Math.max(0.0f, Math.min(1.0f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The panel settles at whichever end is nearer; exactly 0.5 opens it.
                setSlideState(slideOffset >= 0.5f ? SlideState.EXPANDED : SlideState.COLLAPSED);
                return true;
            default:
                return true;
        }
    }

    private int slideRange() {
        // This is the distance the panel can travel; when it is zero or less, ACTION_MOVE ignores
        // the drag.
        return getHeight() - getChildAt(0).getHeight();
    }

    private void moveTo(float offset) {
        slideOffset = offset;
        setTranslationY((1.0f - offset) * slideRange());
        for (SlideListener listener : slideListeners) {
            listener.onSlide(offset);
        }
    }

    public enum SlideState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface SlideListener {
        void onSlide(float offset);

        void onStateChanged(SlideState state);
    }
}
