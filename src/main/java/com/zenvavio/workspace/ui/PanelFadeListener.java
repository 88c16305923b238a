/*
 * Reacts to the sliding panel on behalf of a LockView, reading and writing that view's fields
 * directly. onSlide fades the content, syncs the play button and the controlExpanded flag and
 * drives the wallpaper overlay. onStateChanged hides the camera, list and slider when a drag
 * starts and shows them again when the panel closes.
 */
package com.zenvavio.workspace.ui;

import android.view.View;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * Sliding control panel listener: fades or hides the lock screen content
 * while the panel moves and refreshes the play button once it is fully open.
 */
final class PanelFadeListener implements ControlLayout.SlideListener {
    private LockView lockView;

    PanelFadeListener(LockView lockView) {
        this.lockView = lockView;
    }

    @Override
    public final void onSlide(float offset) {
        // In lock-activity mode the notification list and slider fade out as the panel opens.
        // Otherwise onStateChanged hides them outright.
        if (lockView.lockActivityMode) {
            // Alpha runs opposite to the offset: a half-open panel (0.5) leaves both views at half
            // opacity, and a fully open panel makes them transparent.
            lockView.findViewById(R.id.notify_listview).setAlpha(1.0f - offset);
            lockView.findViewById(R.id.unlock_view).setAlpha(1.0f - offset);
        }
        // The play button is re-synced with the actual playback state once the panel is fully
        // open.
        if (offset >= 1.0f) {
            if (lockView.musicPlayButton != null) {
                lockView.musicPlayButton.setChecked(lockView.audioManager.isMusicActive());
            }
            // This is true only at exactly 1, which ControlLayout reaches through its clamp or
            // through EXPANDED.
            lockView.controlExpanded = true;
        } else {
            lockView.controlExpanded = false;
        }
        // slideIdle is set again only after the panel returns fully closed. Only then, and on the
        // main page, does the blurred overlay follow the panel offset.
        if (lockView.slidingLayout.getSlideOffset() <= 0.0f) {
            // This listener only sets slideIdle and never clears it.
            lockView.slideIdle = true;
        }
        if (lockView.currentPage == 1 && lockView.slideIdle) {
            lockView.setViewAlpha(lockView.wallpaperView, offset);
        }
    }

    @Override
    public final void onStateChanged(ControlLayout.SlideState state) {
        if (ControlLayout.SlideState.DRAGGING == state) {
            // The camera hides in both modes. EXPANDED changes no visibility, so the views stay as
            // the drag left them until COLLAPSED arrives.
            lockView.findViewById(R.id.camera_layout).setVisibility(View.INVISIBLE);
            if (!lockView.lockActivityMode) {
                lockView.findViewById(R.id.notify_listview).setVisibility(View.INVISIBLE);
                lockView.findViewById(R.id.unlock_view).setVisibility(View.INVISIBLE);
            }
        } else if (ControlLayout.SlideState.COLLAPSED == state) {
            lockView.findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
            if (!lockView.lockActivityMode) {
                lockView.findViewById(R.id.notify_listview).setVisibility(View.VISIBLE);
                lockView.findViewById(R.id.unlock_view).setVisibility(View.VISIBLE);
            }
        }
    }
}
