/*
 * Hosts the lock screen as an activity: it inflates the LockView, registers itself as that view's
 * LockListener and acts on its callbacks. It finishes on unlock, shows or hides the view during
 * calls and applies the brightness bar to this window only.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.zenvavio.workspace.callback.LockListener;
import com.zenvavio.workspace.password.phone8.lock.R;
import com.zenvavio.workspace.ui.LockView;

/**
 * Shows the lock screen and hosts its LockView.
 */
public class ScreenLockActivity extends Activity implements LockListener {
    private LockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent, so the layout's root becomes the content view
        // itself, and the cast requires that root to be a LockView.
        lockView = (LockView) getLayoutInflater().inflate(R.layout.lock_screen, null);
        lockView.setLockListener(this);
        setContentView(lockView);
    }

    @Override
    public void onUnlock() {
        finish();
    }

    @Override
    public void setCallVisibility(int visibility) {
        lockView.setVisibility(visibility);
    }

    @Override
    public void setBrightness(int brightness) {
        // The window takes 0..1, the brightness bar runs 0..255.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Float division keeps the fraction, so a bar value of 128 gives 128 / 255.0 ≈ 0.50 and
        // 255 gives 1.0.
        params.screenBrightness = brightness / 255.0f;
        getWindow().setAttributes(params);
    }
}
