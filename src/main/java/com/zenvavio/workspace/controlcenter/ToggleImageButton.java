/*
 * Implements a two-state image button: its checked flag drives the drawable state, and each click
 * flips the flag and reports the new value.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with a checked state: a click flips it and tells the ToggleListener. The
 * state shows through the drawable state "checked" of its background.
 */
public class ToggleImageButton extends ImageButton {
    /**
     * This state is added when the button is checked, so a state-list background picks its checked
     * item.
     */
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private boolean checked;
    private ToggleListener toggleListener;

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Refreshing the drawable state makes onCreateDrawableState run again with the new flag.
        refreshDrawableState();
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        if (toggleListener != null) {
            // The listener receives the value after the flip, and it runs before the view's own
            // click listener.
            toggleListener.onToggleChanged(this, checked);
        }
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that the merged checked state fits in the array the
        // superclass returns.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    public interface ToggleListener {
        void onToggleChanged(ToggleImageButton button, boolean checked);
    }
}
