/*
 * Declares the callbacks through which a LockView reaches its host; UnlockCallback is a separate
 * one-method callback.
 */
package com.zenvavio.workspace.callback;

/**
 * Host of a LockView: told when the lock is released, when a call hides or shows it and when
 * the brightness bar moves.
 */
public interface LockListener {
    void onUnlock();

    void setCallVisibility(int visibility);

    void setBrightness(int brightness);

    interface UnlockCallback {
        void onUnlocked();
    }
}
