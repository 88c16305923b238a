/*
 * Implements a ringer button that cycles through AudioManager's three ringer modes on each click.
 * Each click applies the new mode to the system and passes it to the ModeListener.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The ringer button below API 24: a click steps the ringer mode normal (2) -> vibrate (1) ->
 * silent (0) -> normal, applies it and tells the ModeListener, which shows its icon.
 */
public class ThreeStateButton extends ImageButton {
    /**
     * The button starts at normal until setMode supplies the real mode.
     */
    private int mode = AudioManager.RINGER_MODE_NORMAL;
    private ModeListener modeListener;

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setMode(int mode) {
        // setMode alone never changes the system ringer; only performClick applies the new mode.
        this.mode = mode;
        if (modeListener != null) {
            modeListener.setRingMode(mode);
        }
    }

    @Override
    public boolean performClick() {
        // Normal (2) steps to vibrate (1), then to silent (0), and silent wraps back to 2.
        setMode(mode == AudioManager.RINGER_MODE_SILENT ? AudioManager.RINGER_MODE_NORMAL : mode - 1);
        SystemControl.setRingerMode(getContext(), mode);
        return super.performClick();
    }

    public interface ModeListener {
        void setRingMode(int mode);
    }
}
