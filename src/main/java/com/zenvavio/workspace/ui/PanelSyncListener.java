/*
 * Refreshes the panel's controls from the system each time a drag starts: the volume bar, the
 * wifi, bluetooth and auto-rotate toggles, and the ringer button. onSlide does nothing, and every
 * state other than DRAGGING is ignored.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.widget.SeekBar;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.SystemControl;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * Sliding control panel listener: once the panel starts to move, brings its volume bar and
 * toggles in line with the system, as onFinishInflate does at start.
 */
final class PanelSyncListener implements ControlLayout.SlideListener {
    private LockView lockView;

    PanelSyncListener(LockView lockView) {
        this.lockView = lockView;
    }

    @Override
    public final void onSlide(float offset) {
    }

    @Override
    public final void onStateChanged(ControlLayout.SlideState state) {
        if (ControlLayout.SlideState.DRAGGING != state) {
            // ControlLayout sends DRAGGING once per gesture, at its first move, so the system is
            // read once per drag.
            return;
        }
        // The bar receives the raw music stream index, not a fraction.
        Context context = lockView.getContext();
        ((SeekBar) lockView.findViewById(R.id.seekbar_volumn))
                .setProgress(lockView.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((ToggleImageButton) lockView.findViewById(R.id.toggle_wifi))
                .setChecked(SystemControl.isWifiEnabled(context));
        ((ToggleImageButton) lockView.findViewById(R.id.toogle_bluetooth))
                .setChecked(SystemControl.isBluetoothEnabled());
        ((ToggleImageButton) lockView.findViewById(R.id.toogle_orientation))
                .setChecked(SystemControl.isAutoRotate(context));
        // The same API-level split as in onFinishInflate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ((ToggleImageButton) lockView.findViewById(R.id.mode_ring))
                    .setChecked(SystemControl.isRingerOn(context));
        } else {
            ((ThreeStateButton) lockView.findViewById(R.id.mode_ring))
                    .setMode(SystemControl.getRingerMode(context));
        }
    }
}
